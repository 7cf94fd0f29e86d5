/*
 * A GLSurfaceView that serves as its own renderer: it creates a GLES 2.0 context and forwards
 * surface sizes, frame draws, pause and resume, context loss and touches to an EngineBridge.
 * UI-thread lifecycle calls (onPause, onResume, destroy) set flags under stateLock and queue work
 * onto the GL thread, and onDrawFrame checks those flags before drawing. Once called, onDrawFrame
 * keeps drawing in a loop on the GL thread, sleeping to hold the interval set by setFrameRate. The
 * loop ends when the bridge reports drawing paused, a redraw is requested, or the view is paused
 * or loses its surface. After the context is released, draw, size, pause and resume calls no
 * longer reach the bridge.
 */
package org.egret.runtime.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.egret.runtime.component.display.DisplayUtil;
import org.egret.runtime.component.input.InputEventListener;

public class EgretGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private final EngineBridge renderHandler;
    private final float density;
    /**
     * Guards paused, destroyed and surfaceLost, which the UI thread and the GL thread both touch;
     * glPaused and contextReleased are changed only by code that runs on the GL thread.
     */
    private final Object stateLock = new Object();

    private boolean paused = false;
    private boolean glPaused = false;
    private boolean destroyed = false;
    private boolean contextReleased = false;
    private boolean surfaceLost = false;

    /**
     * Set only while super.surfaceRedrawNeeded runs, so the draw loop returns and the frame that
     * call waits for can complete.
     */
    private final AtomicBoolean redrawRequested = new AtomicBoolean();
    private long lastFrameNanos;
    /**
     * One frame at 60 fps; setFrameRate can change it.
     */
    private long frameIntervalNanos = 16666666;

    private InputEventListener inputListener;

    public EgretGLSurfaceView(EngineBridge renderHandler, Context context, boolean transparent) {
        super(context);

        // Sent to the engine with every surface size change.
        this.density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        this.renderHandler = renderHandler;

        configure(transparent);
    }

    private void configure(boolean transparent) {
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
        // RGBA with 8 bits per channel, a 16-bit depth buffer and an 8-bit stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        2, // GLES 2.0
                        EGL10.EGL_NONE
                });
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // Notifies the bridge of context loss before the EGL context is destroyed; the
                // guard in releaseContext makes this a no-op if destroy already did it.
                releaseContext();

                if (!egl.eglDestroyContext(display, context)) {
                    Log.e("EgretNative", "GLView.eglDestroyContext failed");
                }
            }
        });

        if (transparent) {
            // A translucent format plus z-order on top lets content behind the view show through
            // transparent pixels.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);
        }

        paused = false;
        // Starts true so onDrawFrame draws nothing until onSurfaceCreated clears it.
        surfaceLost = true;
        lastFrameNanos = System.nanoTime();

        // GLSurfaceView requires the config chooser and context factory to be set before
        // setRenderer.
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void destroy() {
        synchronized (stateLock) {
            // Setting paused as well makes the draw loop exit, and destroyed turns later onPause
            // and onResume calls into no-ops.
            destroyed = true;
            paused = true;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseContext();
            }
        });
    }

    public void setInputListener(InputEventListener listener) {
        inputListener = listener;
    }

    @Override
    public void onResume() {
        synchronized (stateLock) {
            if (destroyed) {
                return;
            }
        }

        super.onResume();

        setRenderMode(RENDERMODE_CONTINUOUSLY);

        // Bridge resume runs on the GL thread, and resumeRender clears glPaused only after it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                resumeRender();
            }
        });

        synchronized (stateLock) {
            paused = false;
        }
    }

    @Override
    public void onPause() {
        synchronized (stateLock) {
            if (destroyed) {
                return;
            }

            paused = true;
        }

        // Stops continuous onDrawFrame calls; the queued pauseRender then sets glPaused on the GL
        // thread.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        queueEvent(new Runnable() {
            @Override
            public void run() {
                pauseRender();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (stateLock) {
            // Held true during super.surfaceDestroyed so a running draw loop sees it after its
            // next frame and returns, letting the GL thread handle the surface loss.
            surfaceLost = true;
        }

        super.surfaceDestroyed(holder);

        synchronized (stateLock) {
            surfaceLost = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dispatchTouch(event);

        if (inputListener != null) {
            inputListener.onInputEvent();
        }

        // Every touch is consumed, even actions dispatchTouch ignores.
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (stateLock) {
            surfaceLost = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        notifySurfaceSize(width, height);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        redrawRequested.set(true);

        super.surfaceRedrawNeeded(holder);

        redrawRequested.set(false);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Read without the lock because only GL-thread code changes these two flags.
        if (contextReleased || glPaused) {
            return;
        }

        synchronized (stateLock) {
            if (paused || surfaceLost || destroyed) {
                return;
            }
        }

        // True when the bridge asks to stop drawing or the context has been released.
        boolean drawingPaused = drawFrame();

        // Keeps rendering on this thread, pacing frames to the configured interval
        for (;;) {
            if (redrawRequested.get()) {
                return;
            }

            // At 30 fps the interval is 33,333,333 ns; if 10,000,000 ns have passed, the sleep is
            // 23,333,333 / 1,000,000 = 23 ms after integer truncation.
            long elapsedNanos = System.nanoTime() - lastFrameNanos;
            if (elapsedNanos < frameIntervalNanos) {
                try {
                    Thread.sleep((frameIntervalNanos - elapsedNanos) / 1000000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            lastFrameNanos = System.nanoTime();

            // The flag comes from the previous drawFrame() call, so the pacing sleep above still
            // runs once after the final frame.
            if (drawingPaused) {
                return;
            }

            drawingPaused = drawFrame();

            synchronized (stateLock) {
                // destroyed is not checked here because destroy also sets paused.
                if (paused || surfaceLost) {
                    return;
                }
            }
        }
    }

    void setFrameRate(int frameRate) {
        // Clamped to 1..60, so 0 becomes 1 (a 1-second interval) and 120 becomes 60.
        if (frameRate < 1) {
            frameRate = 1;
        } else if (frameRate > 60) {
            frameRate = 60;
        }

        // For 30: (1.0 / 30) * 1e9 = 33,333,333.3, cast down to 33,333,333 ns.
        frameIntervalNanos = (long) ((1.0 / frameRate) * 1000000000);
    }

    private void notifySurfaceSize(int width, int height) {
        if (!contextReleased) {
            int orientation = DisplayUtil.getOrientation(getContext());
            renderHandler.onSurfaceSizeChanged(width, height, orientation, density);
        }
    }

    private boolean drawFrame() {
        // Short-circuits so the bridge is never asked to draw after the context is released.
        return contextReleased || renderHandler.drawFrame();
    }

    private void pauseRender() {
        // Set before the bridge pauses so onDrawFrame stops drawing first.
        glPaused = true;

        if (!contextReleased) {
            renderHandler.onPause();
        }
    }

    private void resumeRender() {
        if (!contextReleased) {
            renderHandler.onResume();
        }

        glPaused = false;
    }

    private void releaseContext() {
        // Makes context loss reach the bridge once, whether it comes from destroy or from the
        // context factory.
        if (!contextReleased) {
            contextReleased = true;
            renderHandler.onContextLost();
        }
    }

    private void dispatchTouch(MotionEvent event) {
        final int action = event.getActionMasked();
        final int pointerCount = event.getPointerCount();
        if (pointerCount < 0) {
            return;
        }

        int[] pointerIds;
        float[] xPositions;
        float[] yPositions;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Down and up actions carry only the pointer whose state changed, found by
                // getActionIndex.
                pointerIds = new int[1];
                xPositions = new float[1];
                yPositions = new float[1];

                final int actionPointerIndex = event.getActionIndex();
                pointerIds[0] = event.getPointerId(actionPointerIndex);
                xPositions[0] = event.getX(actionPointerIndex);
                yPositions[0] = event.getY(actionPointerIndex);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                // Move and cancel report every active pointer.
                pointerIds = new int[pointerCount];
                xPositions = new float[pointerCount];
                yPositions = new float[pointerCount];

                for (int index = 0; index < pointerCount; ++index) {
                    pointerIds[index] = event.getPointerId(index);
                    xPositions[index] = event.getX(index);
                    yPositions[index] = event.getY(index);
                }
                break;

            default:
                return;
        }

        // Pointer down/up map onto down/up (5 -> 0, 6 -> 1)
        int actionType = action % 5;
        // Event time in milliseconds becomes seconds, e.g. 12345 ms becomes 12.345.
        double timestamp = event.getEventTime() / 1000.0;
        renderHandler.onTouch(actionType, pointerIds, xPositions, yPositions, timestamp);
    }
}
