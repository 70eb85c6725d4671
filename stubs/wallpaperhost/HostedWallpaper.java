package wallpaperhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.RecordingGL;

/**
 * Stand-in for the wallpaper system around one wallpaper: it does to the service and its engine
 * what Android does, in Android's order, and no more.
 */
public class HostedWallpaper {

    public final WallpaperService.Engine engine;
    public final BitmapSurfaceHolder holder;
    private final ServiceController<? extends WallpaperService> mService;
    private long mDownTime;

    /** Starts the service's wallpaper on a width x height surface and shows it. */
    public HostedWallpaper(Class<? extends WallpaperService> serviceClass, int width, int height) {
        WindowManagerStandIn.install();
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        mService = Robolectric.buildService(serviceClass).create();
        engine = mService.get().onCreateEngine();
        holder = (BitmapSurfaceHolder) engine.getSurfaceHolder();
        holder.setSurfaceSize(width, height);
        engine.onCreate(holder);
        frames(0);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /** The battery as the system broadcasts it: sticky, so a receiver registering later gets it too. */
    public static void battery(int level, boolean charging) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        frames(0);
    }

    /** Lets the main looper, and with it the frame loop, run for ms of clock time. */
    public static void frames(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The phone is held so that the accelerometer reads orientation degrees, 0 upright. */
    public static void tilt(int orientation) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        double angle = Math.toRadians(90 - orientation);
        float[] gravity = { (float) (-Math.cos(angle) * SensorManager.GRAVITY_EARTH),
                (float) (Math.sin(angle) * SensorManager.GRAVITY_EARTH), 0f };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** One finger, action at (x, y); with second, a second finger at (second[0], second[1]). */
    public void touch(int action, float x, float y, float... second) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        int count = (second.length == 0) ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (i == 0) ? x : second[0];
            coords[i].y = (i == 0) ? y : second[1];
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    /** The home screen scrolls to xOffset, 0 for the first page and 1 for the last. */
    public void scroll(float xOffset) {
        engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0f, 0, 0);
    }

    /** Hides the wallpaper, takes its surface away and destroys engine and service. */
    public void stop() {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        mService.destroy();
    }

    /**
     * The GL frames recorded so far, each the list of its sprites as {texture, worldX, worldY,
     * angle, x, y}: a sprite is placed by glTranslatef(world), glRotatef(angle), glTranslatef(x, y).
     */
    public static List<List<float[]>> glFrames() {
        List<List<float[]>> frames = new ArrayList<List<float[]>>();
        List<RecordingGL.Call> calls = RecordingGL.CALLS;
        float texture = -1;
        for (int i = 0; i < calls.size(); i++) {
            String name = calls.get(i).name;
            if (name.equals("glClear")) {
                frames.add(new ArrayList<float[]>());
            } else if (name.equals("glBindTexture")) {
                texture = calls.get(i).f(1);
            } else if (name.equals("glLoadIdentity") && !frames.isEmpty() && i + 3 < calls.size()
                    && calls.get(i + 1).name.equals("glTranslatef")) {
                RecordingGL.Call world = calls.get(i + 1);
                RecordingGL.Call local = calls.get(i + 3);
                frames.get(frames.size() - 1).add(new float[] { texture, world.f(0), world.f(1),
                        calls.get(i + 2).f(0), local.f(0), local.f(1) });
            }
        }
        return frames;
    }
}
