/* Stand-in for the native engine, which is not here: it draws nothing, only records what the view hands it. */
package org.egret.runtime.engine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.egret.runtime.core.EngineBridge;

/**
 * Records each call as a line of text and counts frames. drawFrame reports drawing paused once the
 * engine is paused or the frame budget is spent.
 */
public class StandInEngine implements EngineBridge {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger frames = new AtomicInteger();
    private final int frameBudget;
    private volatile boolean paused;

    public StandInEngine(int frameBudget) {
        this.frameBudget = frameBudget;
    }

    public List<String> getCalls() {
        return calls;
    }

    public int getFrames() {
        return frames.get();
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height, int orientation, float density) {
        calls.add("surface " + width + "x" + height + ", orientation " + orientation + ", density " + density);
    }

    @Override
    public boolean drawFrame() {
        return paused || frames.incrementAndGet() >= frameBudget;
    }

    @Override
    public void onPause() {
        paused = true;
        calls.add("pause");
    }

    @Override
    public void onResume() {
        paused = false;
        calls.add("resume");
    }

    @Override
    public void onContextLost() {
        calls.add("context lost");
    }

    @Override
    public void onTouch(int action, int[] pointerIds, float[] xPositions, float[] yPositions, double timestamp) {
        calls.add("touch " + action + " " + Arrays.toString(pointerIds) + " " + Arrays.toString(xPositions) + " "
                + Arrays.toString(yPositions) + " at " + timestamp + " s");
    }
}
