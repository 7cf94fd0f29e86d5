/*
 * Calls EgretGLSurfaceView's renderer callbacks and lifecycle methods straight from the test
 * thread under Robolectric, with a recording EngineBridge, and checks the ordered engine calls and
 * the frame counts. Pause, resume and destroy reach the engine through queueEvent on the GL
 * thread, so the tests that use them wait for that thread before checking.
 */
package org.egret.runtime.core;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EgretGLSurfaceViewTest {

    /** Records every call the view makes; drawFrame reports paused once the budget is spent. */
    private static class RecordingEngine implements EngineBridge {
        /**
         * Copy-on-write because calls from the GL thread add to the list while the test thread
         * reads it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile int frames;
        volatile int frameBudget = 3;

        @Override
        public void onSurfaceSizeChanged(int width, int height, int orientation, float density) {
            calls.add("size " + width + "x" + height + " " + orientation + " " + density);
        }

        @Override
        public boolean drawFrame() {
            // Pre-increments, so with a budget of 3 the calls return false, false, true, and one
            // full draw loop counts exactly 3 frames.
            return ++frames >= frameBudget;
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onContextLost() {
            calls.add("contextLost");
        }

        @Override
        public void onTouch(int action, int[] pointerIds, float[] xPositions, float[] yPositions, double timestamp) {
            calls.add("touch " + action + " " + Arrays.toString(pointerIds) + " " + Arrays.toString(xPositions)
                    + " " + Arrays.toString(yPositions) + " " + timestamp);
        }
    }

    private RecordingEngine engine;
    private EgretGLSurfaceView view;

    @Before
    public void setUp() {
        engine = new RecordingEngine();
        view = new EgretGLSurfaceView(engine, RuntimeEnvironment.getApplication(), false);
    }

    /** Waits until every event queued to the GL thread before this call has run. */
    private void waitForGlThread() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Queued work runs in order, so once this runnable counts down, everything queued before
        // it has reached the engine; the wait is capped at five seconds.
        view.queueEvent(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void surfaceChangeHandsTheEngineSizeOrientationAndDensity() {
        // With the land-xhdpi qualifier the orientation is ORIENTATION_LANDSCAPE (2) and the
        // density 2.0.
        view.onSurfaceChanged(null, 800, 480);

        assertEquals(List.of("size 800x480 2 2.0"), engine.calls);
    }

    @Test
    public void drawLoopStartsWithTheSurfaceAndRunsUntilTheEngineReportsPaused() {
        // Before the surface exists, onDrawFrame draws nothing.
        view.onDrawFrame(null);
        assertEquals(0, engine.frames);

        view.onSurfaceCreated(null, null);
        // One onDrawFrame keeps calling drawFrame until it reports paused, so a single call yields
        // the whole budget of 3.
        view.onDrawFrame(null);
        assertEquals(3, engine.frames);
    }

    @Test
    public void pauseAndResumeReachTheEngineOnTheGlThreadAndPauseStopsDrawing() throws Exception {
        view.onSurfaceCreated(null, null);

        view.onPause();
        // The pause is queued to the GL thread, so this wait has to come before the checks; once
        // paused, onDrawFrame draws nothing.
        waitForGlThread();
        view.onDrawFrame(null);
        assertEquals(List.of("pause"), engine.calls);
        assertEquals(0, engine.frames);

        view.onResume();
        waitForGlThread();
        view.onDrawFrame(null);
        assertEquals(List.of("pause", "resume"), engine.calls);
        assertEquals(3, engine.frames);
    }

    @Test
    public void destroyTellsContextLostOnceAndNoEngineCallFollows() throws Exception {
        view.onSurfaceCreated(null, null);

        view.destroy();
        // A second destroy must not report contextLost again.
        view.destroy();
        waitForGlThread();
        // After destroy, lifecycle, size and draw calls must all be dropped; the wait lets any
        // queued pause or resume run before the check.
        view.onResume();
        view.onPause();
        waitForGlThread();
        view.onSurfaceChanged(null, 800, 480);
        view.onDrawFrame(null);

        assertEquals(List.of("contextLost"), engine.calls);
        assertEquals(0, engine.frames);
    }

    @Test
    public void touchHandsOverTheChangedPointerOnDownAndUpAndEveryPointerOnMove() {
        int[] inputEvents = new int[1];
        // A one-element array lets the lambda count; each touch event must reach the listener.
        view.setInputListener(() -> inputEvents[0]++);

        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2));
        // Pointer-up for the pointer at index 1: the engine gets action 1 (up) with only that
        // pointer, id 9 at (11, 21).
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));

        // The 12345 ms event time arrives as 12.345 seconds; down and up carry only the changed
        // pointer, while move carries both.
        assertEquals(List.of(
                "touch 0 [7] [10.0] [20.0] 12.345",
                "touch 2 [7, 9] [10.0, 11.0] [20.0, 21.0] 12.345",
                "touch 1 [9] [11.0] [21.0] 12.345"), engine.calls);
        assertEquals(3, inputEvents[0]);
    }

    /** Pointers with ids 7, 9, ... at (10, 20), (11, 21), ..., at event time 12345 ms. */
    private static MotionEvent event(int action, int pointerCount) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 7, 9, ... differ from the pointer indexes 0, 1, ..., so the expected output
            // shows that ids are forwarded.
            properties[i].id = 7 + 2 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + i;
            coords[i].y = 20 + i;
        }
        return MotionEvent.obtain(0, 12345, action, pointerCount, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
