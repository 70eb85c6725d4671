/*
 * Runs the GL wallpaper's draw logic with no GL context, moving its clock 50 ms ahead each frame.
 * It checks the state machine, the sensor's dead band, the battery clamp and the angle helpers,
 * and what the texture loader returns for a resource that is not an image. Setup loads both the
 * config and the user settings, then sizes the screen to 720 x 1280 with a 25 px status bar at 80
 * percent battery.
 */
package com.teltario.livewallpaper.gl;

import static org.junit.Assert.assertEquals;

import com.teltario.livewallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.RecordingGL;

/**
 * The GL wallpaper's rules: the water's states, the sensor's dead band, the battery clamp, the
 * angle arithmetic and a texture that cannot be decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class GLWaterDrawTest {

    static final int INITIAL = 0, PEACE = 1, LEFT = 2, RIGHT = 3, OSCILLATE = 4;

    /**
     * Built with a null argument; the tests only call run and the mScreen callbacks.
     */
    GLWaterDraw draw = new GLWaterDraw(null);
    long time = 1000;

    @Before
    public void setUp() {
        ConfigLoader.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        ConfigLoader.getInstance().loadSettings(RuntimeEnvironment.getApplication());
        draw.mScreen.onSurfaceChanged(720, 1280, 0, 25);
        draw.mScreen.onBatteryChanged(80);
    }

    int state() {
        return ReflectionHelpers.getField(draw, "mCurState");
    }

    int runUntilStateChanges(int max) {
        int from = state();
        int n = 0;
        while (state() == from && n < max) {
            draw.run(time += 50);
            n++;
        }
        return n;
    }

    @Test
    public void riseOscillateSettleAndTiltDrift() {
        // Unlike the Canvas physics test, no tilt is sent before the rise.
        assertEquals(INITIAL, state());
        runUntilStateChanges(1000);
        assertEquals(OSCILLATE, state());
        assertEquals(100, runUntilStateChanges(1000), 1);
        assertEquals(PEACE, state());

        // A 2 degree tilt falls inside the dead band and leaves the state at PEACE, while 30
        // degrees starts LEFT.
        draw.mScreen.onSensorOrientationChanged(2);
        assertEquals(PEACE, state());
        draw.mScreen.onSensorOrientationChanged(30);
        assertEquals(LEFT, state());
        runUntilStateChanges(1000);
        assertEquals(OSCILLATE, state());
        draw.mScreen.onSensorOrientationChanged(0);
        assertEquals(RIGHT, state());

        // A rotation restarts the rise and also sets the sensor orientation to the rotation, 90.
        draw.mScreen.onScreenRotationChanged(90);
        assertEquals(INITIAL, state());
        assertEquals(90, draw.mScreen.mSensorOrientation);
    }

    @Test
    public void batteryLevelIsClampedToFiveAndNinetySix() {
        // This clamp tops out at 96, one lower than the Canvas wallpaper's 97; the bottom is 5 in
        // both.
        draw.mScreen.onBatteryChanged(100);
        assertEquals(96, draw.mScreen.mBatteryLife);
        draw.mScreen.onBatteryChanged(0);
        assertEquals(5, draw.mScreen.mBatteryLife);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textureThatCannotBeDecodedGivesNoName() {
        // RecordingGL records calls instead of drawing, and R.xml.glwallpaper is an XML resource
        // rather than a bitmap; the decode therefore fails, and the loader must return 0 as the
        // texture name.
        GL10 gl = (GL10) RecordingGL.create();
        assertEquals(0, MyGLUtils.LoadTexture(gl, RuntimeEnvironment.getApplication(), R.xml.glwallpaper, true));
    }

    @Test
    public void angleRules() {
        // Same expectations as the Canvas physics test, except for the cases with 0 in
        // normalizedDegree and 2 in getAppropriateIncValue.
        assertEquals(270, MyFloatMath.normalizedDegree(-90), 0);
        assertEquals(360, MyFloatMath.normalizedDegree(720), 0);
        assertEquals(20, MyFloatMath.getCircleDegreeDiffer(10, 350), 0);
        assertEquals(-20, MyFloatMath.getCircleDegreeDiffer(350, 10), 0);
        assertEquals(180, MyFloatMath.getCircleDegreeDiffer(180, 0), 0);
        assertEquals(3, MyFloatMath.getAppropriateIncValue(10, 3, 0.5f, 0.5f), 0);
        assertEquals(0.5f, MyFloatMath.getAppropriateIncValue(0, 3, 0.5f, 0.5f), 0);
        assertEquals(-0.5f, MyFloatMath.getAppropriateIncValue(-0.2f, 3, 0.5f, 0.5f), 0);
        assertEquals(-3, MyFloatMath.getAppropriateIncValue(-10, 3, 0.5f, 0.5f), 0);
    }
}
