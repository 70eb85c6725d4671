/*
 * Runs a live wallpaper whose engine renders an OpenGL ES water scene through an EGL helper and a
 * drawing object, feeding that object touches, launcher offsets, battery state, screen rotation
 * and filtered tilt readings. Surface creation works out the home orientation, starts EGL and
 * loads textures; a surface change resizes the scene; visibility starts or stops a painting
 * runnable that reposts itself on the service's Handler. Each frame advances the scene by a
 * timestamp, draws, swaps buffers and, when the swap fails with a lost context or a bad surface,
 * rebuilds the EGL state before scheduling the next frame. Any shared preference change reloads
 * the settings.
 */
package com.teltario.livewallpaper.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLWaterPaperService extends WallpaperService {

	public static final String TAG = "Jimmy";
	public static final boolean DEBUGV = false;
	
	/**
	 * Shared by every engine the service creates; each engine posts and removes only its own
	 * painting runnable instance, so one engine's removeCallbacks does not cancel another's
	 * frames.
	 */
	private final Handler mHandler = new Handler();
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new GLWaterEngine();
	}
	
		

	public class GLWaterEngine extends Engine implements Utils.System.RotationWatcher.ILocalRotationWatcher, SharedPreferences.OnSharedPreferenceChangeListener{

		/**
		 * Must stay declared above mListener, because field initializers run in textual order and
		 * the sensor listener is built from this context.
		 */
		private final Context mContext = getApplicationContext();
		
		// OpenGL definition
		EglHelper mEglHelper;
		GL mGL;
		
		/**
		 * Degrees (0, 90, 180 or 270) derived from a Surface rotation with 90 and 270 swapped; it
		 * is passed to the screen object on each surface change.
		 */
		private int mHomeOrientation;
		private int mStatusBarHeight;
		
		private GLWaterDraw mGLWaterDraw;
		private SurfaceHolder mHolder;
		private boolean mVisible;
		
		int mLastPointerCount; 
		
		/**
		 * Settings are loaded before any callback can read them; mGL stays null until startEGL
		 * runs in onSurfaceCreated.
		 */
		public GLWaterEngine() {
			ConfigLoader.getInstance().loadConfig(mContext);
			ConfigLoader.getInstance().loadSettings(mContext);
			
			mEglHelper= new EglHelper(null);
			mGL = null;
			
			mHomeOrientation = Surface.ROTATION_0;  //0
			mStatusBarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT;
			
			mLastPointerCount=0;
			
			// Kept so the paint loop can recreate the EGL surface on the same holder after a swap
			// failure.
			mHolder=getSurfaceHolder();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Built here, so every listener registered below, and every surface, touch and offset
			// callback, can reach it.
			mGLWaterDraw = new GLWaterDraw(GLWaterPaperService.this);

			setTouchEventsEnabled(true);
			mListener.enable();
	
			// Battery-changed broadcasts are sticky, so the current state arrives soon after
			// registering; registering after mGLWaterDraw exists keeps that first delivery off a
			// null field.
			mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			Utils.System.RotationWatcher.getInstance().enable(this);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		
		@Override
		public void onDestroy() {
			// Undoes each registration made in onCreate.
			super.onDestroy();
			
			mListener.disable();
			mContext.unregisterReceiver(mBatInfoReceiver);
			mHandler.removeCallbacks(mPaintingRunnable); //stop the painting loop
			Utils.System.RotationWatcher.getInstance().disable(this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			ConfigLoader.getInstance().loadSettings(mContext);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Saved first because the call below overwrites mVisible with false.
			final boolean visible = mVisible;
			onVisibilityChanged(false); //make sure no pending painting runs on EGL while resizing
			
			//Initailize the object Size 
			mGLWaterDraw.resize((GL10)mGL, width, height);
			
			// Read again on each change rather than kept from construction, where only the default
			// height was set.
			mStatusBarHeight = Utils.System.getStatusBarHeight(mContext);
			mGLWaterDraw.mScreen.onSurfaceChanged(width, height, mHomeOrientation, mStatusBarHeight);
			
			// When visible, draws one frame right away at the new size, then re-arms the paint loop.
			onVisibilityChanged(visible);
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			
			int surface_orientation = Utils.System.getWindowOrientation(mContext);
			// Surface rotations are 0 to 3; for example ROTATION_90 (1) becomes 3 and so 270
			// degrees below, while 0 and 2 pass through as 0 and 180.
			if(surface_orientation == Surface.ROTATION_90|| surface_orientation == Surface.ROTATION_270) {
			    //swap 90 and 270
			    surface_orientation = 4 - surface_orientation;  //0,1,2,3
			}
			
			mHomeOrientation = surface_orientation * 90;  //degree 0,90,180, 270
			
			mGLWaterDraw.mScreen.onSurfaceCreated(mHomeOrientation);
			
			// mGL becomes usable only here, so loading textures and initialising the scene must
			// follow.
			startEGL();
			
			mGLWaterDraw.loadBitmap(GLWaterPaperService.this,(GL10)mGL);
			mGLWaterDraw.init((GL10)mGL);
		}

		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			// Pending frames are removed before EGL is finished so none draws on a torn-down
			// context.
			mHandler.removeCallbacks(mPaintingRunnable);
			stopEGL();
		}
		
		
		@Override
		public void onRotationChanged(int rotation) {
			if(rotation == Surface.ROTATION_90|| rotation == Surface.ROTATION_270) {
			    //swap 90 and 270
			    rotation = 4 - rotation;
			}
			// Also updates the home orientation, so the next onSurfaceChanged passes the new value
			// to the screen object.
			mHomeOrientation = rotation * 90;
			
			mGLWaterDraw.mScreen.onScreenRotationChanged(rotation * 90);
		}
		

		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			// Masking lets ACTION_POINTER_DOWN match whichever pointer index it carries; getX()
			// and getY() above read pointer 0.
			int action = event.getActionMasked();

			switch(action) {
			case MotionEvent.ACTION_DOWN:
				mGLWaterDraw.setTouchBubbleCreatePostion(x,y,action);
				break;

			case MotionEvent.ACTION_UP:   // when user release his finger
			case MotionEvent.ACTION_CANCEL:
				// Both bubbles stop on release or cancel, whatever the pointer count was.
				mGLWaterDraw.setContinueCreateTouchBubble(false);
				mGLWaterDraw.setContinueCreate2ndTouchBubble(false);
				break;
				
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				mGLWaterDraw.setTouchBubbleCreatePostion(x,y,action); //bubble just follow your finger loci on the screen
				
				// Pointer index 1 feeds the second bubble. The last argument is ACTION_MOVE while
				// two or more pointers are down, and ACTION_UP otherwise with (0,0).
				if(event.getPointerCount() > 1) {
					x = (int) event.getX(1);
				    y = (int) event.getY(1);
					mGLWaterDraw.set2ndTouchBubbleCreatePostion(x,y,MotionEvent.ACTION_MOVE);
				} else {
					mGLWaterDraw.set2ndTouchBubbleCreatePostion(0,0,MotionEvent.ACTION_UP);
				}
				break;
			}
			
			mLastPointerCount = event.getPointerCount();
		}
		

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Launcher offsets run from 0 to 1, giving a boat position from -100 to 100; for
			// example 0.5 gives 0.
			mGLWaterDraw.moveBoatPosition(200*xOffset-100);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			
			// Stored before running the frame, because the runnable reads it to decide whether to
			// post the next one.
			mVisible=visible;
			if (visible) {
				// Draws one frame synchronously; that frame reposts itself while mVisible stays
				// true.
				mPaintingRunnable.run();
			} else {
				mHandler.removeCallbacks(mPaintingRunnable);
			}
		}

		private final Runnable mPaintingRunnable = new Runnable() {	
			
			//For FPS
			private long mPreviousTime;
			private long mFPS;
			
				@Override
				public void run() {
					long start_tick = System.currentTimeMillis();
					// Keeps timestamps strictly increasing, so the FPS divisor below is never zero
					// or negative.
					if (start_tick <= mPreviousTime) {
				        start_tick = mPreviousTime + 1;
				    }
					
					mGLWaterDraw.run(start_tick);
					mGLWaterDraw.drawFrame((GL10)mGL);
					
					if (!mEglHelper.swap()) {
						// A lost context also loses its textures, so EGL is restarted and bitmaps
						// reloaded and initialised; a bad surface needs only a new surface and a
						// resize.
						if(mEglHelper.getErrorCode()==EGL11.EGL_CONTEXT_LOST) {
							mEglHelper.destroySurface();
				            mEglHelper.finish();
				            mEglHelper.start();
				            mGL= mEglHelper.createSurface(mHolder);
				            mGLWaterDraw.loadBitmap(GLWaterPaperService.this,(GL10)mGL);
				            mGLWaterDraw.init((GL10)mGL);
				            mGLWaterDraw.resize((GL10)mGL,mGLWaterDraw.mScreen.mWidth,mGLWaterDraw.mScreen.mHeight);
				        }else if(mEglHelper.getErrorCode()==EGL10.EGL_BAD_SURFACE){ // surface lost, recreate it
				        	mGL= mEglHelper.createSurface(mHolder);
				        	mGLWaterDraw.resize((GL10)mGL,mGLWaterDraw.mScreen.mWidth,mGLWaterDraw.mScreen.mHeight);
				        }
					}
					
					// Clears any queued copy so at most one frame is pending after the post below.
					mHandler.removeCallbacks(mPaintingRunnable);
					
					//make SPF fixed regardless of the drawFrame complexity
					long end_tick = System.currentTimeMillis();
					// For example, 33 minus a 10 ms frame gives a 23 ms delay.
					long delay_ms = ConfigLoader.getInstance().fix_ms_per_frame - (end_tick - start_tick);
					// When hidden the loop stops here and restarts from onVisibilityChanged.
					if (mVisible) {
						// If the frame overran the budget or the drawing object disables pacing,
						// the next frame is posted without delay.
						if(delay_ms > 0 && mGLWaterDraw.getIsDelayFPS()){
							mHandler.postDelayed(mPaintingRunnable, delay_ms);
						} else {
							mHandler.post(mPaintingRunnable);
						}
					}
					
					//For FPS computing
					mFPS =(1000/(start_tick-mPreviousTime));
					mPreviousTime = start_tick; 
					if(ConfigLoader.getInstance().test_show_framerate)Log.d(TAG,"*** FPS : "+mFPS+"*** ");
				}
		};
		
		public void startEGL() {
			mEglHelper.start();
			mGL = mEglHelper.createSurface(mHolder);
		}
		
		public void stopEGL() {
			mEglHelper.finish();
		}
		
	    /**
	     * Battery level is converted to a percentage before reaching the screen; for example level
	     * 45 with scale 50 gives 90.
	     */
	    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
	        
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);
	                
					mGLWaterDraw.setContinueCreateChargingBubble(status == BatteryManager.BATTERY_STATUS_CHARGING);
	                mGLWaterDraw.mScreen.onBatteryChanged(level*100/scale);
	            }
	            
	        }
	    };
	    
		/**
		 * Forwards only the jitter-filtered tilt angle, which may be -1 after an unknown reading.
		 */
		private final OrientationEventListener mListener = new MyGSensorListener(mContext, SensorManager.SENSOR_DELAY_UI) {
			
			@Override
			public void onOrientationChangedWithFilter(int orientation) {
				mGLWaterDraw.mScreen.onSensorOrientationChanged(orientation);
			}
		};

	}
	
}
