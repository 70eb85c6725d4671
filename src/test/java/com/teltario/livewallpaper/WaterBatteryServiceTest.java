/*
 * Runs the real Canvas wallpaper service on a 720 x 1280 host and sends it battery, touch, tilt,
 * scroll, rotation and visibility events through that host. It checks the results by scanning the
 * engine's screen Bitmap for known drawable colours; native graphics mode is what makes that
 * Bitmap hold real pixels. The helpers find the first non-background row in a column, count pixels
 * of given colours in a rectangle, and average the x of ice pixels in the top half of the screen.
 * Each test stops its wallpaper afterwards, so receivers and scheduled frames do not carry over
 * into the next test.
 */
package com.teltario.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import wallpaperhost.HostedWallpaper;
import wallpaperhost.WindowManagerStandIn;

/**
 * The Canvas wallpaper's jobs, read off the screen Bitmap that its engine draws into.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterBatteryServiceTest {

    static final int W = 720, H = 1280;
    // Colours of the placeholder drawables.
    static final int BACKGROUND = 0xFF1B2838, WATER = 0xFF1E6FD9, ICE = 0xFFFFFFFF, CHARGE = 0xFF7CFC00;
    static final int BUBBLE1 = 0xFFCDEBFF, BUBBLE = 0xFFFFF2A8;

    HostedWallpaper wallpaper;

    /**
     * The battery is set before the wallpaper is built, so the engine starts with this level and
     * charging flag.
     */
    HostedWallpaper start(int level, boolean charging) {
        HostedWallpaper.battery(level, charging);
        wallpaper = new HostedWallpaper(WaterBatteryService.class, W, H);
        return wallpaper;
    }

    @After
    public void stop() {
        // Null when a test never started a wallpaper or stopped it itself and cleared the field.
        if (wallpaper != null) {
            wallpaper.stop();
        }
    }

    /** The settled horizon for a level on this screen, with the 25 px status bar. */
    static int horizon(int level) {
        // Half the height, minus a span scaled by (level - 50) / 50; the span is half the height
        // less the 25 px bar and another 30. For 80: 640 - 585 * 30 / 50 = 640 - 351 = 289. For
        // 45: 585 * -5 / 50 truncates to -58, giving 698. For 30: 640 + 234 = 874.
        return H / 2 - (H / 2 - 25 - 30) * (level - 50) / 50;
    }

    /** First row from the top where column x is no longer background. */
    int waterLine(int x) {
        Bitmap screen = wallpaper.holder.getScreen();
        for (int y = 0; y < screen.getHeight(); y++) {
            // Only an exact background colour counts as empty; any other pixel, whether water, ice
            // or a bubble, ends the scan.
            if (screen.getPixel(x, y) != BACKGROUND) {
                return y;
            }
        }
        // A column that is background all the way down returns the height, one past the last row.
        return screen.getHeight();
    }

    /** Pixels of the colours in the rectangle [left, right) x [top, bottom). */
    int count(int left, int top, int right, int bottom, int... colours) {
        Bitmap screen = wallpaper.holder.getScreen();
        int[] pixels = new int[(right - left) * (bottom - top)];
        // Reads the rectangle row by row with stride right - left; the rectangle must lie inside
        // the Bitmap, or getPixels throws.
        screen.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        int n = 0;
        for (int p : pixels) {
            for (int c : colours) {
                // A pixel adds one for each listed colour it equals, so a colour listed twice is
                // counted twice.
                n += (p == c) ? 1 : 0;
            }
        }
        return n;
    }

    int bubblesNear(int x, int y) {
        // The box is 100 px wide and reaches 80 px above the point and 20 px below it.
        return count(x - 50, y - 80, x + 50, y + 20, BUBBLE1, BUBBLE);
    }

    float iceX() {
        Bitmap screen = wallpaper.holder.getScreen();
        long sum = 0, n = 0;
        for (int y = 0; y < H / 2; y++) {
            for (int x = 0; x < W; x++) {
                if (screen.getPixel(x, y) == ICE) {
                    sum += x;
                    n++;
                }
            }
        }
        // With no ice pixel, n is zero and the float division gives NaN.
        return (float) sum / n;
    }

    @Test
    public void waterRisesFromTheBottomAndSettlesAtTheBatteryLevel() {
        start(80, false);
        // Right after start the water is still at the bottom: column 40 stays background until
        // within 30 px of the bottom edge.
        assertTrue(waterLine(40) > H - 30);
        HostedWallpaper.frames(100);
        // After 100 frames the water line sits at the settled horizon, 289 for 80 percent, within
        // 10 px; a later change to 45 percent moves it to 698.
        assertEquals(horizon(80), waterLine(40), 10);

        HostedWallpaper.battery(45, false);
        HostedWallpaper.frames(100);
        assertEquals(horizon(45), waterLine(40), 10);
    }

    @Test
    public void chargingBubblesStreamOnlyWhileCharging() {
        start(80, true);
        HostedWallpaper.frames(1500);
        assertTrue(count(0, 0, W, H, CHARGE) > 0);

        HostedWallpaper.battery(80, false);
        // The 6000 frames give charge bubbles that were already on screen time to go before the
        // test checks that none are left.
        HostedWallpaper.frames(6000);
        assertEquals(0, count(0, 0, W, H, CHARGE));
    }

    @Test
    public void randomBubblesRiseOnceTheWaterHasSettled() {
        start(80, false);
        // After 2500 frames no bubble of either colour is on screen yet; the loop then allows up
        // to 40 batches of 100 frames for one to appear.
        HostedWallpaper.frames(2500);
        assertEquals(0, count(0, 0, W, H, BUBBLE1, BUBBLE));
        boolean seen = false;
        for (int i = 0; i < 40 && !seen; i++) {
            HostedWallpaper.frames(100);
            seen = count(0, 0, W, H, BUBBLE1, BUBBLE) > 0;
        }
        assertTrue(seen);
    }

    @Test
    public void fingersMakeBubblesUntilLifted() {
        start(80, false);
        HostedWallpaper.frames(100);
        wallpaper.touch(MotionEvent.ACTION_DOWN, 200, 900);
        HostedWallpaper.frames(50);
        assertTrue(bubblesNear(200, 900) > 0);

        // The move passes both (200, 900) and (500, 1100), and the check looks for bubbles near
        // the second point.
        wallpaper.touch(MotionEvent.ACTION_MOVE, 200, 900, 500, 1100);
        HostedWallpaper.frames(100);
        assertTrue(bubblesNear(500, 1100) > 0);

        wallpaper.touch(MotionEvent.ACTION_UP, 200, 900);
        HostedWallpaper.frames(1000);
        // After the finger is lifted and 1000 frames run, no bubbles remain near either point.
        assertEquals(0, bubblesNear(200, 900) + bubblesNear(500, 1100));
    }

    @Test
    public void tiltTurnsTheSurfaceAndDriftsTheIce() {
        start(80, false);
        HostedWallpaper.frames(100);
        float ice = iceX();
        // The water is level at first: the water lines at the two side columns agree within 20 px.
        assertEquals(waterLine(40), waterLine(W - 40), 20);

        HostedWallpaper.tilt(30);
        HostedWallpaper.frames(1500);
        // A 30 degree tilt makes the two sides differ by more than 200 px and moves the ice's mean
        // x more than 30 px to the left.
        assertTrue(Math.abs(waterLine(40) - waterLine(W - 40)) > 200);
        assertTrue(iceX() < ice - 30);
    }

    @Test
    public void displayRotationRestartsTheRise() throws Exception {
        start(80, false);
        HostedWallpaper.frames(100);
        assertEquals(horizon(80), waterLine(40), 10);

        WindowManagerStandIn.rotate(Surface.ROTATION_90);
        // The rotation takes effect without any frames being run: the water is back at the bottom.
        assertTrue(waterLine(40) > H - 30);

        // While the wallpaper is hidden, rotating back and running 500 frames must draw nothing,
        // so the bottom pixel that was erased to 0 stays 0.
        wallpaper.engine.onVisibilityChanged(false);
        wallpaper.holder.getScreen().eraseColor(0);
        WindowManagerStandIn.rotate(Surface.ROTATION_0);
        HostedWallpaper.frames(500);
        assertEquals(0, wallpaper.holder.getScreen().getPixel(W / 2, H - 1));
    }

    @Test
    public void pageScrollMovesTheIce() {
        start(80, false);
        HostedWallpaper.frames(100);
        // The ice position is read right after the scroll to 0.5; the scroll to 0.75 plus 100
        // frames should then move it 50 px right, within 5.
        wallpaper.scroll(0.5f);
        float ice = iceX();
        wallpaper.scroll(0.75f);
        HostedWallpaper.frames(100);
        assertEquals(ice + 50, iceX(), 5);
    }

    @Test
    public void visibilityAndSurfaceChangesPauseResizeAndResume() {
        start(80, false);
        HostedWallpaper.frames(100);
        wallpaper.engine.onVisibilityChanged(false);
        wallpaper.holder.getScreen().eraseColor(0);
        // A surface change while hidden must not draw either.
        wallpaper.engine.onSurfaceChanged(wallpaper.holder, PixelFormat.RGBA_8888, W, H);
        HostedWallpaper.frames(500);
        assertEquals(0, wallpaper.holder.getScreen().getPixel(W / 2, H - 1));

        wallpaper.engine.onVisibilityChanged(true);
        // Becoming visible draws at once, before any frame runs, so the bottom centre pixel is
        // water again.
        assertEquals(WATER, wallpaper.holder.getScreen().getPixel(W / 2, H - 1));

        // After a switch to 1280 x 720 and 100 frames, the new bottom-right corner holds water.
        wallpaper.holder.setSurfaceSize(H, W);
        wallpaper.engine.onSurfaceChanged(wallpaper.holder, PixelFormat.RGBA_8888, H, W);
        HostedWallpaper.frames(100);
        assertEquals(WATER, wallpaper.holder.getScreen().getPixel(H - 1, W - 1));

        wallpaper.stop();
        wallpaper = null;
        // After stop, no broadcast receiver stays registered and nothing is left scheduled on the
        // main looper.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void debugPropertiesFixFramePeriodBatteryChargingAndFrameRate() {
        // The debug properties fix the frame period at 200 ms, force 30 percent battery and
        // charging, and turn on the frame-rate display.
        ShadowSystemProperties.override("debug.little.fix_secframe", "200");
        ShadowSystemProperties.override("debug.little.battery_life", "30");
        ShadowSystemProperties.override("debug.little.force_charge", "true");
        ShadowSystemProperties.override("debug.little.framerate", "true");
        start(80, false);
        HostedWallpaper.frames(1500);
        // The forced 30 overrides the 80 given to start, so the expected line is horizon(30),
        // which is 874.
        assertEquals(horizon(30), waterLine(W - 40), 10);
        assertTrue(count(0, 0, W, H, CHARGE) > 0);
        // Something must be drawn over the background inside the 290 x 85 box at (10, 200), where
        // the frame-rate display is expected.
        assertTrue(count(10, 200, 300, 285, BACKGROUND) < 290 * 85);
        wallpaper.engine.onVisibilityChanged(true);
        // After becoming visible, the next main-looper task is due exactly 200 ms later, which is
        // the fixed frame period.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertEquals(200, next);
    }
}
