/*
 * Holds app-wide settings in a lazily created singleton. Compile-time constants cover bubble
 * timing and motion. loadConfig reads device values from a resource integer and from system
 * properties: frame period, test battery level, forced charging and frame-rate display.
 * loadSettings reads the rotation preference. Field initializer defaults apply until those loads
 * run.
 */
package com.teltario.livewallpaper.gl;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.teltario.livewallpaper.R;

public class ConfigLoader {
    static final String TAG = "ConfigLoader";
    public static final boolean SUPPORT_REF_OFFSET_CHANGE = true;
    public static final boolean SUPPORT_2ND_FINGER = true;
    public static final boolean SUPPORT_AUTO_ADJUST_ORIENTATION = true;
    public static final int BUBBLE_RANDOMBUBBLE_DELAY = 3000;     //[ms] bubble create interval
    public static final int BUBBLE_TOUCHBUBBLE_DELAY = 50;     //[ms] bubble create interval
    public static final int BUBBLE_INTERVAL = 200;     //[ms] bubble create interval
    public static final int BUBBLE_INTERVAL_BOUND = 100;     //[ms] bubble create interval bound
    public static final int BUBBLE_DENSITY = 395;      //[duty/n] bubble density
    public static final float BUBBLE_VERTICAL_ACCELARATION = 0.15f;

    public static final int BUBBLE_SPEED = 9;       //[dp/sec] bubble speed
    public static final int WATER_DEPTH_BOUND = 30;     //[dp] fix water depth
    public static final float BUBBLE_HORIZONTAL_ACCELARATION = 0.8f; //[%] horizontal acceleration percentage

    private static ConfigLoader sConfigLoader;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ConfigLoader getInstance() {
        if (sConfigLoader == null) {
            sConfigLoader = new ConfigLoader();
        }
        return sConfigLoader;
    }

    int bitmap_sample_size;
    /**
     * Target frame period in milliseconds; 50 gives about 20 frames per second.
     */
    public int fix_ms_per_frame = 50;
    /**
     * -1 is the default when no test battery level is set.
     */
    public int test_default_battery = -1;
    public boolean test_force_charge = false;
    public boolean test_show_framerate = false;
    public boolean enable_rotation = true;

    public ConfigLoader() {
        bitmap_sample_size = 1;
    }

    public void loadConfig(Context ctx) {

        Log.v(TAG, "density=" + ctx.getResources().getDisplayMetrics().density);
        Log.v(TAG, "dpi=" + ctx.getResources().getDisplayMetrics().densityDpi);
        // Overrides the constructor's sample size of 1 with the resource value.
        bitmap_sample_size = ctx.getResources().getInteger(R.integer.bitmap_sample_size);

        // The property is read as long with a default of 50 and narrowed to int.
        fix_ms_per_frame = (int) SystemProperties.getLong("debug.little.fix_secframe", 50);
        test_default_battery = (int) SystemProperties.getLong("debug.little.battery_life", -1);
        test_force_charge = SystemProperties.getBoolean("debug.little.force_charge", false);
        test_show_framerate = SystemProperties.getBoolean("debug.little.framerate", false);
    }

    public void loadSettings(Context ctx) {
        // Separate from loadConfig, so the rotation flag keeps its default true until this is
        // called.
        enable_rotation = MyWaterSettings.isEnableRotation(ctx);
    }
}
