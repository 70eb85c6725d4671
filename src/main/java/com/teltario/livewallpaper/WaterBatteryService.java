/*
 * Runs a live wallpaper whose frame loop advances a water physics model and draws it onto the
 * wallpaper surface. Each engine loads ConfigLoader values first. It then builds one
 * WaterBatteryPhysics and one WaterBatteryPainting that shares it, and feeds the physics object
 * battery broadcasts, sensor orientation, display rotation, touches and home-screen offsets.
 * Visibility starts and stops the loop. runSystem locks the canvas, runs physics then painting,
 * and reposts itself on the main-thread Handler to hold a fixed frame period. Surface and rotation
 * changes pause the loop, update the screen model, then resume it with the visibility it had
 * before.
 */
package com.teltario.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

public class WaterBatteryService extends WallpaperService {
    static final boolean DEBUGV = false;
    static final String TAG = "WaterBatteryService";

    @Override
    public Engine onCreateEngine() {
        return new MyEngine();
    }

    /**
     * One engine per wallpaper instance; it registers itself with RotationWatcher in onCreate so
     * onRotationChanged receives display rotation changes, and unregisters in onDestroy.
     */
    public class MyEngine extends Engine implements Utils.System.RotationWatcher.ILocalRotationWatcher {
        private boolean mVisible = false;
        private int mStatusBarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT;
        private final Handler mHandler = new Handler();
        private final Context mContext = getApplicationContext();
        /**
         * Rotation of the wallpaper's home orientation in degrees (0, 90, 180 or 270), with 90 and
         * 270 swapped relative to Surface rotation.
         */
        private int mHomeOrientation = 0;

        /**
         * Posted to mHandler for each frame; removing this one object from the queue is how every
         * path stops the loop.
         */
        private final Runnable mPaintingRunnable = new Runnable() {
            @Override
            public void run() {
                runSystem();
            }
        };

        /**
         * Forwards raw sensor angles at the fastest delay; it only reports while enabled between
         * onCreate and onDestroy.
         */
        private final OrientationEventListener mListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int orientation) {
                mPhysics.mScreen.onSensorOrientationChanged(orientation);
            }
        };
        private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Level is scaled to a percentage, e.g. level 45 with scale 50 gives 45 * 100
                    // / 50 = 90; with the default scale of 100 the level passes through unchanged.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Charging bubbles keep spawning only while status is CHARGING, so FULL or
                    // DISCHARGING stops them.
                    mPhysics.setContinueCreateChargingBubble(status == BatteryManager.BATTERY_STATUS_CHARGING);
                    mPhysics.mScreen.onBatteryChanged(level * 100 / scale);
                }
            }
        };
        private final WaterBatteryPhysics mPhysics;
        private final WaterBatteryPainting mPainting;
        int mLastPointerCount;
        private SurfaceHolder mHolder;

        MyEngine() {
            // Loads config first so the singleton holds device values before physics and painting
            // are built and before runSystem reads fix_ms_per_frame.
            ConfigLoader.getInstance().loadConfig(mContext);
            mPhysics = new WaterBatteryPhysics();
            mPainting = new WaterBatteryPainting(mContext, mPhysics);
            mLastPointerCount = 0;
            mHolder = getSurfaceHolder();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            surfaceHolder.setFormat(PixelFormat.OPAQUE);

            setTouchEventsEnabled(true);

            mListener.enable();

            // ACTION_BATTERY_CHANGED is sticky, so the last battery state is delivered soon after
            // registering, before any real change.
            mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            Utils.System.RotationWatcher.getInstance().enable(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mListener.disable();
            mContext.unregisterReceiver(mBatInfoReceiver);
            // The pending frame is dropped before painting and physics are torn down, so runSystem
            // cannot run on destroyed objects.
            mHandler.removeCallbacks(mPaintingRunnable);

            Utils.System.RotationWatcher.getInstance().disable(this);
            mPainting.onDestory();
            mPhysics.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            
            int surface_orientation = Utils.System.getWindowOrientation(mContext);
            // Surface rotations 0..3 map to degrees with 1 and 3 swapped: ROTATION_90 (1) becomes
            // 3, giving 270, and ROTATION_270 (3) becomes 1, giving 90.
            if (surface_orientation == Surface.ROTATION_90 || surface_orientation == Surface.ROTATION_270) {
                surface_orientation = 4 - surface_orientation;
            }
            mHomeOrientation = surface_orientation * 90;
            mPhysics.mScreen.onSurfaceCreated(mHomeOrientation);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Without a surface lockCanvas has nothing to draw on, so the loop stops until
            // visibility restarts it.
            mHandler.removeCallbacks(mPaintingRunnable);
        }

        public void onRotationChanged(int rotation) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                rotation = 4 - rotation;
            }
            
            mHomeOrientation = rotation * 90;
            // Pauses the frame loop while the screen model turns, then restarts it if the wallpaper
            // was visible, so the next frame uses the new angle.
            final boolean visible = mVisible;
            // Stopping clears mVisible, so the saved value is what gets restored afterwards.
            onVisibilityChanged(false);
            mPhysics.mScreen.onScreenRotationChanged(rotation * 90);
            onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The status bar height is read again on each surface change and passed with the new
            // size and home orientation.
            final boolean visible = mVisible;
            onVisibilityChanged(false);
            mStatusBarHeight = Utils.System.getStatusBarHeight(mContext);
            mPhysics.mScreen.onSurfaceChanged(width, height, mHomeOrientation, mStatusBarHeight);
            onVisibilityChanged(visible);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            if (visible) {
                // The first frame runs synchronously; runSystem then reposts itself while mVisible
                // stays true.
                mPaintingRunnable.run();
            } else {
                mHandler.removeCallbacks(mPaintingRunnable);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getActionMasked();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // getX and getY without an index read the first pointer, so the primary touch
                // stream always follows pointer 0.
                mPhysics.setTouchBubbleCreatePostion(x, y, action);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                mPhysics.setTouchBubbleCreatePostion(x, y, action);
                if (event.getPointerCount() > 1) {
                    // A second pointer feeds the second touch stream as a move; a single pointer
                    // ends it with (0, 0, ACTION_UP).
                    mPhysics.set2ndTouchBubbleCreatePostion((int) event.getX(1), (int) event.getY(1), MotionEvent.ACTION_MOVE);
                } else {
                    mPhysics.set2ndTouchBubbleCreatePostion(0, 0, MotionEvent.ACTION_UP);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling ends both touch streams together.
                mPhysics.setContinueCreateTouchBubble(false);
                mPhysics.setContinueCreate2ndTouchBubble(false);
                break;
            }
            mLastPointerCount = event.getPointerCount();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
            // xOffset runs 0..1 across home screens and maps to -100..100, e.g. 0.5 gives 0, the
            // centre.
            mPhysics.moveBoatPosition(200 * xOffset - 100);
        }

        /**
         * Draws one frame and schedules the next. The timestamp taken before drawing feeds both
         * the physics step and the frame-delay calculation.
         */
        private void runSystem() {
            long startTick = System.currentTimeMillis();
            Canvas c = null;
            try {
                c = mHolder.lockCanvas();
                // A canvas locked after visibility was lost is still posted unchanged in finally,
                // so the surface is never left locked.
                if (c != null && mVisible) {
                    mPhysics.run(startTick);
                    mPainting.doDraw(c, mPhysics);
                }
            } finally {
                if (c != null) {
                    mHolder.unlockCanvasAndPost(c);
                }
            }

            // Clears any queued copy so at most one frame is pending after this method.
            mHandler.removeCallbacks(mPaintingRunnable);
            final long endTick = System.currentTimeMillis();
            // Remaining wait in the frame period, e.g. 50 ms target minus a 12 ms frame leaves 38
            // ms.
            final long delay = ConfigLoader.getInstance().fix_ms_per_frame - (endTick - startTick);

            if (mVisible) {
                // An overrun frame (delay of zero or less), or physics reporting no throttling,
                // posts the next frame at once.
                if (delay > 0 && mPhysics.getIsDelayFPS()) {
                    mHandler.postDelayed(mPaintingRunnable, delay);
                } else {
                    mHandler.post(mPaintingRunnable);
                }
            }
        }
    }
}
