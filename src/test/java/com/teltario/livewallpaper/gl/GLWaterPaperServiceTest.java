/*
 * Runs the real GL wallpaper service at 720 x 1280 on a GL that records its calls and an EGL that
 * counts live contexts and surfaces, and checks behaviour from what was recorded. The host groups
 * the drawn sprites by frame. lastFrame takes the newest frame, and sprite finds the first sprite
 * with a given texture, using the draw's texture fields to tell the water surface, the ice and the
 * bubbles apart. The recorded calls are cleared before each test and often again partway through,
 * so counts and frames cover only what came after the clear.
 */
package com.teltario.livewallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.StandInEgl;
import javax.microedition.khronos.opengles.RecordingGL;

import wallpaperhost.HostedWallpaper;
import wallpaperhost.WindowManagerStandIn;

/**
 * The GL wallpaper's jobs, read off the GL calls its engine makes. A sprite is {texture, worldX,
 * worldY, angle, x, y}; GL's y runs up from the bottom of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GLWaterPaperServiceTest {

    static final int W = 720, H = 1280;
    /**
     * The rise runs its frames at once; on the host's still clock each one moves the loop's own
     * clock a millisecond ahead, so the next frame comes that much later.
     */
    static final int SETTLE = 500;

    HostedWallpaper wallpaper;

    @Before
    public void clearCalls() {
        RecordingGL.CALLS.clear();
    }

    @After
    public void stop() {
        if (wallpaper != null) {
            wallpaper.stop();
        }
    }

    void start(int level, boolean charging) {
        HostedWallpaper.battery(level, charging);
        wallpaper = new HostedWallpaper(GLWaterPaperService.class, W, H);
    }

    /**
     * Throws if no frame has been recorded since the last clear, because get(-1) is out of range.
     */
    static List<float[]> lastFrame() {
        List<List<float[]>> frames = HostedWallpaper.glFrames();
        return frames.get(frames.size() - 1);
    }

    static float[] sprite(int texture) {
        for (float[] s : lastFrame()) {
            if (s[0] == texture) {
                return s;
            }
        }
        // A missing texture fails the test with that texture's number, rather than with a null
        // pointer later on.
        throw new AssertionError("no sprite with texture " + texture);
    }

    /** Water surface height above the bottom, as GL draws it. */
    static float surfaceY() {
        // Index 2 is worldY, measured up from the bottom; at 80 percent the settled value is 1280
        // - 289 = 991.
        return sprite(GLWaterDraw.sSurfaceBelowTexture)[2];
    }

    static boolean isBubble(float[] s) {
        // Treats any texture number above the upper surface texture as a bubble.
        return s[0] > GLWaterDraw.sSurfaceAboveTexture;
    }

    /** Charge bubbles are placed by their world point, the others by their local one. */
    static int chargeBubbles() {
        int n = 0;
        for (float[] s : lastFrame()) {
            // A local x and y of both 0 marks a sprite that is placed by its world point, which is
            // how charge bubbles are told apart from touch and random ones.
            n += (isBubble(s) && s[4] == 0 && s[5] == 0) ? 1 : 0;
        }
        return n;
    }

    static int bubblesNear(float x, float y) {
        int n = 0;
        for (float[] s : lastFrame()) {
            // Turns the GL y back into a screen y (H - y) and centres the window 30 px above the
            // touch; both axes must be within 50 px. For a touch at (200, 900), a bubble at local
            // (200, 410) matches exactly.
            n += (isBubble(s) && Math.abs(s[4] - x) < 50 && Math.abs(H - s[5] - y + 30) < 50) ? 1 : 0;
        }
        return n;
    }

    static int count(String call) {
        int n = 0;
        for (RecordingGL.Call c : RecordingGL.CALLS) {
            n += c.name.equals(call) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void waterRisesFromTheBottomAndSettlesAtTheBatteryLevel() {
        start(80, false);
        // At start the surface is less than 30 px from the bottom; after 100 frames it is at 1280
        // - 289 = 991, within 10.
        assertTrue(surfaceY() < 30);
        HostedWallpaper.frames(100);
        assertEquals(H - 289, surfaceY(), 10);
    }

    @Test
    public void chargingBubblesStreamOnlyWhileCharging() {
        start(80, true);
        HostedWallpaper.frames(1500);
        assertTrue(chargeBubbles() > 0);

        HostedWallpaper.battery(80, false);
        HostedWallpaper.frames(6000);
        assertEquals(0, chargeBubbles());
    }

    @Test
    public void randomBubblesRiseOnceTheWaterHasSettled() {
        start(80, false);
        HostedWallpaper.frames(2000);
        // Clearing after the first 2000 frames leaves glFrames holding only the later 2000, so any
        // bubble found there appeared after the water settled.
        RecordingGL.CALLS.clear();
        HostedWallpaper.frames(2000);
        boolean seen = false;
        for (List<float[]> frame : HostedWallpaper.glFrames()) {
            for (float[] s : frame) {
                seen |= isBubble(s);
            }
        }
        assertTrue(seen);
    }

    @Test
    public void fingersMakeBubblesUntilLifted() {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        wallpaper.touch(MotionEvent.ACTION_DOWN, 200, 900);
        HostedWallpaper.frames(50);
        assertTrue(bubblesNear(200, 900) > 0);

        wallpaper.touch(MotionEvent.ACTION_MOVE, 200, 900, 500, 1100);
        HostedWallpaper.frames(100);
        assertTrue(bubblesNear(500, 1100) > 0);

        wallpaper.touch(MotionEvent.ACTION_UP, 200, 900);
        HostedWallpaper.frames(1000);
        assertEquals(0, bubblesNear(200, 900) + bubblesNear(500, 1100));
    }

    @Test
    public void tiltTurnsTheSurfaceAndDriftsTheIce() {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        // Index 3 is the surface angle, 0 while the water is level and about 30 after the tilt;
        // index 4 is the ice's local x, which must move more than 30 px to the left.
        assertEquals(0, sprite(GLWaterDraw.sSurfaceBelowTexture)[3], 0);
        float ice = sprite(GLWaterDraw.sIceTexture)[4];

        HostedWallpaper.tilt(30);
        HostedWallpaper.frames(1500);
        assertEquals(30, sprite(GLWaterDraw.sSurfaceBelowTexture)[3], 0.5);
        assertTrue(sprite(GLWaterDraw.sIceTexture)[4] < ice - 30);
    }

    @Test
    public void displayRotationRestartsTheRise() throws Exception {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        RecordingGL.CALLS.clear();
        WindowManagerStandIn.rotate(Surface.ROTATION_90);
        HostedWallpaper.frames(SETTLE);
        // The first frame after the rotation has its third sprite less than 30 px up, so the rise
        // started again; by the last frame the water has settled again.
        assertTrue(HostedWallpaper.glFrames().get(0).get(2)[2] < 30);
        assertEquals(H - 289, surfaceY(), 10);
    }

    @Test
    public void pageScrollMovesTheIce() {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        wallpaper.scroll(0.5f);
        HostedWallpaper.frames(100);
        float ice = sprite(GLWaterDraw.sIceTexture)[4];
        wallpaper.scroll(0.75f);
        HostedWallpaper.frames(100);
        // Scrolling another quarter moves the ice's local x by 50 px, within 1.
        assertEquals(ice + 50, sprite(GLWaterDraw.sIceTexture)[4], 1);
    }

    @Test
    public void visibilityAndSurfaceChangesPauseResizeAndResume() {
        // These are baselines for live EGL objects, so stopping must bring both counts back to
        // them whatever earlier tests left behind.
        int contexts = StandInEgl.sLiveContexts, surfaces = StandInEgl.sLiveSurfaces;
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        wallpaper.engine.onVisibilityChanged(false);
        RecordingGL.CALLS.clear();
        wallpaper.engine.onSurfaceChanged(wallpaper.holder, PixelFormat.RGBA_8888, W, H);
        HostedWallpaper.frames(500);
        // No glClear while hidden, even after a surface change and 500 frames.
        assertEquals(0, count("glClear"));

        wallpaper.engine.onVisibilityChanged(true);
        // Becoming visible draws exactly one frame at once.
        assertEquals(1, count("glClear"));

        wallpaper.engine.onSurfaceChanged(wallpaper.holder, PixelFormat.RGBA_8888, H, W);
        HostedWallpaper.frames(100);
        // After the switch to 1280 x 720, the surface sprite's worldX is centred on the new width:
        // 1280 / 2 = 640.
        assertEquals(H / 2, sprite(GLWaterDraw.sSurfaceBelowTexture)[1], 1);

        wallpaper.stop();
        wallpaper = null;
        assertEquals(contexts, StandInEgl.sLiveContexts);
        assertEquals(surfaces, StandInEgl.sLiveSurfaces);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        RecordingGL.CALLS.clear();
        HostedWallpaper.frames(500);
        // Once stopped, 500 frames add no GL calls at all.
        assertEquals(0, RecordingGL.CALLS.size());
    }

    @Test
    public void debugPropertiesFixFramePeriodBatteryChargingAndFrameRate() {
        ShadowSystemProperties.override("debug.little.fix_secframe", "200");
        ShadowSystemProperties.override("debug.little.battery_life", "30");
        ShadowSystemProperties.override("debug.little.force_charge", "true");
        ShadowSystemProperties.override("debug.little.framerate", "true");
        start(80, false);
        HostedWallpaper.frames(1500);
        // The forced 30 percent puts the surface at 1280 - 874 = 406, the first log line under the
        // service's tag mentions FPS, and the next frame is due in 200 ms.
        assertEquals(H - 874, surfaceY(), 10);
        assertTrue(chargeBubbles() > 0);
        assertTrue(ShadowLog.getLogsForTag(GLWaterPaperService.TAG).get(0).msg.contains("FPS"));
        wallpaper.engine.onVisibilityChanged(true);
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertEquals(200, next);
    }

    @Test
    public void rotateSettingOffKeepsTheWaterLevelAndAppliesAtOnce() {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        // The setting is committed while the wallpaper runs and takes effect without a restart:
        // with rotation off, a tilt leaves the angle at 0 and the ice where it was; with it back
        // on, the next 35 degree tilt shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MyWaterSettings.KEY_ENABLE_ROTATION, false).commit();
        float ice = sprite(GLWaterDraw.sIceTexture)[4];
        HostedWallpaper.tilt(30);
        HostedWallpaper.frames(1500);
        assertEquals(0, sprite(GLWaterDraw.sSurfaceBelowTexture)[3], 0);
        assertEquals(ice, sprite(GLWaterDraw.sIceTexture)[4], 0);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MyWaterSettings.KEY_ENABLE_ROTATION, true).commit();
        HostedWallpaper.tilt(35);
        HostedWallpaper.frames(1500);
        assertEquals(35, sprite(GLWaterDraw.sSurfaceBelowTexture)[3], 0.5);
    }

    @Test
    public void lostContextOrBadSurfaceIsRebuiltAndDrawingGoesOn() {
        start(80, false);
        HostedWallpaper.frames(SETTLE);
        RecordingGL.CALLS.clear();
        // One failed swap that reports a lost context rebuilds the GL state: 17 textures are
        // generated again and the viewport is set once.
        StandInEgl.sNextSwapError = EGL11.EGL_CONTEXT_LOST;
        HostedWallpaper.frames(100);
        assertEquals(17, count("glGenTextures"));
        assertEquals(1, count("glViewport"));
        float[] ice = sprite(GLWaterDraw.sIceTexture);

        RecordingGL.CALLS.clear();
        // A bad surface rebuilds only the surface: no textures are generated, the viewport is set
        // once, several frames are cleared and drawn, and the ice's worldX stays within 10 of its
        // earlier value.
        StandInEgl.sNextSwapError = EGL10.EGL_BAD_SURFACE;
        HostedWallpaper.frames(100);
        assertEquals(0, count("glGenTextures"));
        assertEquals(1, count("glViewport"));
        assertTrue(count("glClear") > 1);
        assertEquals(ice[1], sprite(GLWaterDraw.sIceTexture)[1], 10);
    }
}
