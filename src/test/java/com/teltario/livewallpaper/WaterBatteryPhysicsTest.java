/*
 * Drives the Canvas wallpaper's physics object one frame at a time on a test-owned clock. It
 * checks the state machine, the battery clamp and the angle helpers. Setup loads the config, gives
 * the physics a horizon size and sizes the screen to 720 x 1280 with a 25 px status bar at 80
 * percent battery. Each frame moves the clock 50 ms ahead, and state() reads the private mCurState
 * field through reflection.
 */
package com.teltario.livewallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Canvas wallpaper's rules: the water's states, the battery clamp and the angle arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterBatteryPhysicsTest {

    /**
     * These values must match what the physics object stores in its private mCurState, which
     * state() reads.
     */
    static final int INITIAL = 0, PEACE = 1, LEFT = 2, RIGHT = 3, OSCILLATE = 4;

    WaterBatteryPhysics physics = new WaterBatteryPhysics();
    /**
     * Start time in milliseconds; each frame in runUntilStateChanges adds 50, so within a test the
     * time only grows.
     */
    long time = 1000;

    @Before
    public void setUp() {
        ConfigLoader.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        physics.setHorizonSize(2272, 80);
        physics.mScreen.onSurfaceChanged(720, 1280, 0, 25);
        physics.mScreen.onBatteryChanged(80);
    }

    int state() {
        return ReflectionHelpers.getField(physics, "mCurState");
    }

    /** Runs frames until the state changes, at most max of them; returns how many ran. */
    int runUntilStateChanges(int max) {
        int from = state();
        int n = 0;
        // The max bound keeps a state that never changes from looping forever; in that case the
        // caller gets max back and the state is unchanged.
        while (state() == from && n < max) {
            physics.run(time += 50);
            n++;
        }
        return n;
    }

    @Test
    public void riseOscillateSettleAndTiltDrift() {
        physics.mScreen.onSensorOrientationChanged(30);
        assertEquals(INITIAL, state());
        runUntilStateChanges(1000);
        assertEquals(OSCILLATE, state());
        // The oscillation lasts about 100 frames of 50 ms each, so about five seconds; the delta
        // of 1 allows one frame either way.
        assertEquals(100, runUntilStateChanges(1000), 1);
        assertEquals(PEACE, state());
        // Ten more frames with no new tilt must not move the state out of PEACE.
        runUntilStateChanges(10);
        assertEquals(PEACE, state());

        // A tilt sent during the rise left the state at INITIAL, as checked above; the same 30
        // degrees sent once the water has settled switches it to LEFT.
        physics.mScreen.onSensorOrientationChanged(30);
        assertEquals(LEFT, state());
        runUntilStateChanges(1000);
        assertEquals(OSCILLATE, state());
        // Tilting back to 0 during the oscillation switches to RIGHT at once, without waiting for
        // the oscillation to end.
        physics.mScreen.onSensorOrientationChanged(0);
        assertEquals(RIGHT, state());

        physics.mScreen.onScreenRotationChanged(90);
        assertEquals(INITIAL, state());
    }

    @Test
    public void batteryLevelIsClampedToFiveAndNinetySeven() {
        // The clamp turns 100 into 97 and 0 into 5, and a level inside the range such as 60 passes
        // through unchanged.
        physics.mScreen.onBatteryChanged(100);
        assertEquals(97, physics.mScreen.mBatteryLife);
        physics.mScreen.onBatteryChanged(0);
        assertEquals(5, physics.mScreen.mBatteryLife);
        physics.mScreen.onBatteryChanged(60);
        assertEquals(60, physics.mScreen.mBatteryLife);
    }

    @Test
    public void angleRules() {
        // Angles are normalised into (0, 360]: -90 becomes 270, and both 0 and 720 become 360
        // rather than 0.
        assertEquals(270, MyFloatMath.normalizedDegree(-90), 0);
        assertEquals(360, MyFloatMath.normalizedDegree(720), 0);
        assertEquals(360, MyFloatMath.normalizedDegree(0), 0);
        // The difference goes the short way round the circle and keeps its sign: 10 against 350
        // gives +20, 350 against 10 gives -20, and a half turn gives +180.
        assertEquals(20, MyFloatMath.getCircleDegreeDiffer(10, 350), 0);
        assertEquals(-20, MyFloatMath.getCircleDegreeDiffer(350, 10), 0);
        assertEquals(180, MyFloatMath.getCircleDegreeDiffer(180, 0), 0);
        // These results fit halving the value and then clamping its size between 0.5 and 3 while
        // keeping its sign: 10 gives 3, 2 gives 1, -0.2 gives -0.5, -10 gives -3, and 0 gives
        // +0.5.
        assertEquals(3, MyFloatMath.getAppropriateIncValue(10, 3, 0.5f, 0.5f), 0);
        assertEquals(1, MyFloatMath.getAppropriateIncValue(2, 3, 0.5f, 0.5f), 0);
        assertEquals(0.5f, MyFloatMath.getAppropriateIncValue(0, 3, 0.5f, 0.5f), 0);
        assertEquals(-0.5f, MyFloatMath.getAppropriateIncValue(-0.2f, 3, 0.5f, 0.5f), 0);
        assertEquals(-3, MyFloatMath.getAppropriateIncValue(-10, 3, 0.5f, 0.5f), 0);
    }
}
