/*
 * Groups static helpers: display and status-bar queries, a rotation listener fan-out, shared
 * paints and decode options with bitmap geometry helpers, and translucent debug paints.
 * RotationWatcher registers at most one binder callback with the window manager and forwards each
 * rotation to every local listener in its list. Graph's static options and paints are shared by
 * every caller, so a change to them affects all later decodes and draws.
 */
package com.teltario.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Utils {

	// -----------------------------------------
	// Constants
	// -----------------------------------------

	static final boolean DEBUGV = false;

	// -----------------------------------------
	// Classes
	// -----------------------------------------

	static final class System {
		static final int DEFAULT_STATUS_BAR_HEIGHT = 25;
		static final int DEFAULT_SCREEN_WIDTH = 320;
		static final int DEFAULT_SCREEN_HEIGHT = 480;

		/**
		 * Returns the default 25 only when no context is given; otherwise it returns the
		 * status_bar_height dimension in pixels.
		 */
		static final int getStatusBarHeight(Context ctx) {
			return (ctx == null) ? DEFAULT_STATUS_BAR_HEIGHT : ctx
					.getResources().getDimensionPixelSize(
							R.dimen.status_bar_height);
		}

		/**
		 * Returns the default display's rotation constant, not an angle in degrees.
		 */
		static final int getWindowOrientation(Context ctx) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getRotation();
		}

		static final int getDisplayHeight(Context ctx) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getHeight();
		}

		static final int getDisplayWidth(Context ctx) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getWidth();
		}

		public static final class RotationWatcher {

			public static final String TAG = "RotationWatcher";
			public static RotationWatcher sSelf = null;
			private IRotationWatcher mRemoteWatcher = null;
			/**
			 * Copy-on-write so the binder callback can iterate while enable or disable add and
			 * remove listeners on other threads.
			 */
			private List<ILocalRotationWatcher> mLocalWatchers = new CopyOnWriteArrayList<ILocalRotationWatcher>();

			public interface ILocalRotationWatcher {
				void onRotationChanged(int rotation);
			}

			public static RotationWatcher getInstance() {
				if (sSelf == null) {
					sSelf = new RotationWatcher();
				}
				return sSelf;
			}

			/**
			 * Every call adds the listener, but only the first successful call builds and
			 * registers the remote stub. On failure the stub is cleared and this listener removed,
			 * so a later enable tries registering again.
			 */
			public void enable(ILocalRotationWatcher watcher) {
				mLocalWatchers.add(watcher);
				if (mRemoteWatcher == null) {
					try {
						mRemoteWatcher = new IRotationWatcher.Stub() {
							@Override
							public void onRotationChanged(int rotation)
									throws RemoteException {
								for (ILocalRotationWatcher w : mLocalWatchers) {
									w.onRotationChanged(rotation);
								}
							}
						};
						IWindowManager windowManager = IWindowManager.Stub
								.asInterface(ServiceManager
										.getService(Context.WINDOW_SERVICE));
						windowManager.watchRotation(mRemoteWatcher, Display.DEFAULT_DISPLAY);
					} catch (Exception e) {
						Log.w(TAG, "Fail to register rotation watcher:"
								+ e.toString());
						mRemoteWatcher = null;
						mLocalWatchers.remove(watcher);
					}
				}
			}

			/**
			 * Only removes the local listener. The remote stub stays registered and keeps
			 * receiving rotations, forwarding them to whatever listeners remain.
			 */
			public void disable(ILocalRotationWatcher watcher) {
				mLocalWatchers.remove(watcher);
			}
		}
	}

	// geometry area

	static final class Graph {

		// -----------------------------------------
		// Data members
		// -----------------------------------------

		static final int sSystemSurfaceFormat = PixelFormat.OPAQUE;

		/**
		 * Shared and mutable: WaterBatteryPainting overwrites inSampleSize before decoding,
		 * replacing the 2 set here.
		 */
		static final BitmapFactory.Options sSystemBitmapOptions;
		static final Paint sTmpPaint;

		static final Paint sSystemPaint;
		static final Paint sSystemPaintLowQuality;
		static final Paint sSystemPaintHighQuality;

		// -----------------------------------------
		// Static initializers
		// -----------------------------------------

		static {
			sSystemBitmapOptions = new BitmapFactory.Options();
			sSystemBitmapOptions.inSampleSize = 2;
			sSystemBitmapOptions.inDither = true;
			sSystemPaint = new Paint();
			sSystemPaint.setAntiAlias(false);
			sSystemPaint.setDither(false);
			sSystemPaint.setFilterBitmap(true);
			sSystemPaintLowQuality = new Paint();
			sSystemPaintLowQuality.setAntiAlias(false);
			sSystemPaintLowQuality.setDither(false);
			sSystemPaintLowQuality.setFilterBitmap(false);
			sSystemPaintHighQuality = new Paint();
			sSystemPaintHighQuality.setAntiAlias(false);
			sSystemPaintHighQuality.setDither(true);
			sSystemPaintHighQuality.setFilterBitmap(true);
			// Copies the low-quality settings into a separate instance, so changes to it leave
			// sSystemPaintLowQuality untouched.
			sTmpPaint = new Paint(sSystemPaintLowQuality);
		}

		// -----------------------------------------
		// Functions
		// -----------------------------------------

		static Bitmap resizedBitmap(Bitmap src, int dstWidth, int dstHeight,
				boolean filter) {
			// Recycles src after scaling, so callers must drop their reference to it and use only
			// the returned bitmap.
			Bitmap dst = Bitmap
					.createScaledBitmap(src, dstWidth, dstHeight, filter);
			src.recycle();
			return dst;
		}

		/**
		 * Computes the axis-aligned box of oriR rotated by -deg about (cirX, cirY). The result
		 * stays relative to that center and is not moved back.
		 */
		static void calculateBoundingRect(float cirX, float cirY, float deg,
				Rect oriR, Rect result) {
			deg = MyFloatMath.normalizedDegree(deg);

			final float theta = MyFloatMath.toRadians(-deg);
			final float COS = FloatMath.cos(theta);
			final float SIN = FloatMath.sin(theta);

			// 1. Move original Rect to circle of rotation
			float o_left = oriR.left - cirX;
			float o_top = oriR.top - cirY;
			float o_right = oriR.right - cirX;
			float o_bottom = oriR.bottom - cirY;

			float left, top, right, bottom;

			// deg is in (0, 360] here, so this picks the quadrant that decides which corners give
			// each extreme; 360 gives 4 and falls to default along with (0, 90). Example: deg 90
			// with offsets left -10, top -5, right 10, bottom 5 gives COS 0 and SIN -1, and the
			// result is (-5, -10, 5, 10), turning the 20 by 10 box into 10 by 20.
			int degInt = ((int) deg) / 90;

			switch (degInt) {
			case 1:
				left = o_right * COS + o_bottom * SIN;
				top = o_left * -SIN + o_bottom * COS;
				right = o_left * COS + o_top * SIN;
				bottom = o_right * -SIN + o_top * COS;
				break;
			case 2:
				left = o_right * COS + o_top * SIN;
				top = o_right * -SIN + o_bottom * COS;
				right = o_left * COS + o_bottom * SIN;
				bottom = o_left * -SIN + o_top * COS;
				break;
			case 3:
				left = o_left * COS + o_top * SIN;
				top = o_right * -SIN + o_top * COS;
				right = o_right * COS + o_bottom * SIN;
				bottom = o_left * -SIN + o_bottom * COS;
				break;
			default:
				left = o_left * COS + o_bottom * SIN;
				top = o_left * -SIN + o_top * COS;
				right = o_right * COS + o_top * SIN;
				bottom = o_right * -SIN + o_bottom * COS;
				break;
			}

			// 2. Compute new Rect
			result.set((int) FloatMath.floor(left), (int) FloatMath.floor(top),
					(int) FloatMath.ceil(right), (int) FloatMath.ceil(bottom));
		}
	}

	/**
	 * Paints with alpha 63 of 255 for overlays, each color in a fill form and a stroke form copied
	 * from it. Every drawRect overload ends in the float version.
	 */
	static final class Debug {

		// -----------------------------------------
		// Constants
		// -----------------------------------------

		static Paint RED = new Paint();
		static Paint RED_STROKE;
		static Paint GREEN;
		static Paint GREEN_STROKE;
		static Paint BLUE;
		static Paint BLUE_STROKE;

		// -----------------------------------------
		// Static initializers
		// -----------------------------------------

		static {
			RED.setARGB(63, 255, 0, 0);
			RED_STROKE = new Paint(RED);
			RED_STROKE.setStyle(Paint.Style.STROKE);

			GREEN = new Paint();
			GREEN.setARGB(63, 0, 255, 0);
			GREEN_STROKE = new Paint(GREEN);
			GREEN_STROKE.setStyle(Paint.Style.STROKE);

			BLUE = new Paint();
			BLUE.setARGB(63, 0, 0, 255);
			BLUE_STROKE = new Paint(BLUE);
			BLUE_STROKE.setStyle(Paint.Style.STROKE);
		}

		// -----------------------------------------
		// Functions
		// -----------------------------------------

		static void drawRect(Canvas c, RectF r, Paint paint) {
			drawRect(c, r.left, r.top, r.right, r.bottom, paint);
		}

		static void drawRect(Canvas c, Rect r, Paint paint) {
			drawRect(c, r.left, r.top, r.right, r.bottom, paint);
		}

		static void drawRect(Canvas c, float left, float top, float right,
				float bottom, Paint paint) {
			c.drawRect(left, top, right, bottom, paint);
		}
	}
}
