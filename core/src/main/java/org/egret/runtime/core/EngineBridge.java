package org.egret.runtime.core;

/**
 * The native engine that EgretGLSurfaceView drives. Every call is made on the GL thread. The
 * caller hands the engine in.
 */
public interface EngineBridge {

    /**
     * Width and height are the surface size from onSurfaceChanged, orientation is a Configuration
     * constant, and density is the display density.
     */
    void onSurfaceSizeChanged(int width, int height, int orientation, float density);

    /**
     * Draws one frame and returns whether drawing is paused, which ends the draw loop.
     */
    boolean drawFrame();

    void onPause();

    void onResume();

    void onContextLost();

    /**
     * The action is 0 down, 1 up, 2 move or 3 cancel, and the timestamp is in seconds.
     */
    void onTouch(int action, int[] pointerIds, float[] xPositions, float[] yPositions, double timestamp);
}
