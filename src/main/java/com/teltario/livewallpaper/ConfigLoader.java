/*
 * Holds tuning constants for the wallpaper and a lazily created single instance whose fields carry
 * runtime settings. loadConfig logs the display density and reads the bitmap sample size from an
 * integer resource. It also reads debug overrides from android.os.SystemProperties, each falling
 * back to the same default its field starts with.
 */
package com.teltario.livewallpaper;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

public class ConfigLoader {

	// -----------------------------------------
	// Constants
	// -----------------------------------------

	static final String TAG = "ConfigLoader";
	public static final int WATER_DEPTH_BOUND = 30;
	public static final int BUBBLE_SPEED = 9;
	public static final float BUBBLE_HORIZONTAL_ACCELARATION = 0.80f;
	public static final float BUBBLE_VERTICAL_ACCELARATION = 0.15f;
	public static final int BUBBLE_INTERVAL = 200;
	public static final int BUBBLE_INTERVAL_BOUND = 100;
	public static final int BUBBLE_TOUCHBUBBLE_DELAY = 50;
	public static final int BUBBLE_RANDOMBUBBLE_DELAY = 3000;
	public static final int BUBBLE_DENSITY = 395;
	public static final boolean SUPPORT_AUTO_ADJUST_ORIENTATION = true;
	public static final boolean SUPPORT_REF_OFFSET_CHANGE = true;
	public static final boolean SUPPORT_2ND_FINGER = true;

	// -----------------------------------------
	// Data members
	// -----------------------------------------

	private static ConfigLoader sConfigLoader = null;
	/**
	 * Stays 1 until loadConfig runs. WaterBatteryPainting copies it into the shared decode
	 * options, so loadConfig must come first for the resource value to take effect.
	 */
	int bitmap_sample_size = 1;
	public int fix_ms_per_frame = 50;
	public int test_default_battery = -1;
	public boolean test_force_charge = false;
	public boolean test_show_framerate = false;

	// -----------------------------------------
	// Functions
	// -----------------------------------------

	public static ConfigLoader getInstance() {
		if (sConfigLoader == null) {
			sConfigLoader = new ConfigLoader();
		}
		return sConfigLoader;
	}

	public void loadConfig(Context ctx) {
		Log.v(TAG, "density=" + ctx.getResources().getDisplayMetrics().density);
		Log.v(TAG,
				"dpi=" + ctx.getResources().getDisplayMetrics().densityDpi);

		bitmap_sample_size = ctx.getResources().getInteger(
				R.integer.bitmap_sample_size);

		// debug setting
		fix_ms_per_frame = (int) SystemProperties.getLong(
				"debug.little.fix_secframe", 50L);
		test_default_battery = (int) SystemProperties.getLong(
				"debug.little.battery_life", -1L);
		test_force_charge = SystemProperties.getBoolean(
				"debug.little.force_charge", false);
		test_show_framerate = SystemProperties.getBoolean(
				"debug.little.framerate", false);
	}
}
