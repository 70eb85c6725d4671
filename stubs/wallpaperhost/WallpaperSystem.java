/*
 * RecordingGL.CALLS is cleared before each wallpaper starts, so glFrames later sees only the GL
 * wallpaper's calls; the sticky battery broadcast goes out once, before either engine exists.
 */
package wallpaperhost;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltario.livewallpaper.R;
import com.teltario.livewallpaper.WaterBatteryService;
import com.teltario.livewallpaper.gl.GLWaterDraw;
import com.teltario.livewallpaper.gl.GLWaterPaperService;
import com.teltario.livewallpaper.gl.MyWaterSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.microedition.khronos.opengles.RecordingGL;

/**
 * Example: plays the wallpaper system for both wallpapers, then opens the settings screen.
 * Run: mvn -B test -Dtest=WallpaperSystem [-Dbattery.level=80] [-Dbattery.charging=true]
 * Saves the Canvas wallpaper's screen as target/water-battery.png and prints where the GL
 * wallpaper drew its water surface and ice cube in its last frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSystem {

    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    @Test
    public void run() throws Exception {
        HostedWallpaper.battery(Integer.getInteger("battery.level", 80), Boolean.getBoolean("battery.charging"));
        for (Class<? extends WallpaperService> service : List.of(WaterBatteryService.class, GLWaterPaperService.class)) {
            RecordingGL.CALLS.clear();
            HostedWallpaper wallpaper = new HostedWallpaper(service, WIDTH, HEIGHT);
            HostedWallpaper.frames(5000);
            wallpaper.touch(MotionEvent.ACTION_DOWN, 200, 1000);
            HostedWallpaper.frames(200);
            wallpaper.touch(MotionEvent.ACTION_MOVE, 240, 1000, 500, 1100);
            HostedWallpaper.frames(200);
            wallpaper.touch(MotionEvent.ACTION_UP, 240, 1000);
            HostedWallpaper.tilt(20);
            HostedWallpaper.frames(1000);
            wallpaper.scroll(0.5f);
            wallpaper.scroll(0.75f);
            HostedWallpaper.frames(500);
            if (service == WaterBatteryService.class) {
                File png = new File("target/water-battery.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    wallpaper.holder.getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Canvas wallpaper: screen saved as " + png.getAbsolutePath());
            } else {
                printLastFrame();
            }
            wallpaper.stop();
        }

        MyWaterSettings settings = Robolectric.buildActivity(MyWaterSettings.class).setup().get();
        Preference about = settings.findPreference("about");
        about.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Settings: action bar " + (settings.getActionBar() != null) + ", About dialog: "
                + ((TextView) dialog.findViewById(R.id.version)).getText());
    }

    private static void printLastFrame() {
        List<List<float[]>> frames = HostedWallpaper.glFrames();
        for (float[] sprite : frames.get(frames.size() - 1)) {
            // Sprites are told apart by comparing their bound texture name with GLWaterDraw's
            // static texture fields; any other sprite is skipped.
            String what = (sprite[0] == GLWaterDraw.sSurfaceBelowTexture) ? "water surface"
                    : (sprite[0] == GLWaterDraw.sIceTexture) ? "ice cube" : null;
            if (what != null) {
                System.out.printf("GL wallpaper: %s at (%.1f, %.1f) + (%.1f, %.1f), turned %.1f degrees%n", what,
                        sprite[1], sprite[2], sprite[4], sprite[5], sprite[3]);
            }
        }
    }
}
