/*
 * Listens for device tilt, runs each raw angle through a jitter filter and hands the result to
 * onOrientationChangedWithFilter for subclasses to override. The filter compares each reading with
 * the previous one by signed shortest arc and tracks whether the device is turning left, turning
 * right or stable. A small step within the threshold moves the output only when it continues the
 * current turn, so a brief one-step reversal leaves the output unchanged. Enabling the listener
 * and any unknown reading reset the filter.
 */
package com.teltario.livewallpaper.gl;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

public class MyGSensorListener extends OrientationEventListener {
	static String TAG = "MyGSensorListenner";
	static boolean DEBUG_ORIENTATION = false;
	
	
	/**
	 * A threshold of 1 marks steps of -1, 0 or 1 degree as jitter.
	 */
	GSensorJitterFilter mGSensorNoiseFilter = new GSensorJitterFilter(1);

	public MyGSensorListener(Context context) {
		super(context);
	}

	public MyGSensorListener(Context context, int rate) {
		super(context, rate);
	}

	public void onOrientationChangedWithFilter(int orientation) {
		//Override to receive the filtered orientation
	}

	@Override
	public void onOrientationChanged(int orientation) {
		orientation = mGSensorNoiseFilter.watch(orientation);
		
		onOrientationChangedWithFilter(orientation);
	}

	@Override
	public void enable() {
		super.enable();
		mGSensorNoiseFilter.reset();
	}

	@Override
	public void disable() {
		super.disable();
	}

	public static class GSensorJitterFilter {
		private static final int TURN_STABLE = 0;
		private static final int TURN_RIGHT = -1;
		private static final int TURN_LEFT = 1;
		private int mJitterThreshold = 1;

		private int mTurn = TURN_STABLE;
		private int mLastOrientation = -1;
		private int mCurOrientation = -1;

		/**
		 * Returns the shortest signed arc in (-180, 180]; for example from 350 to 10 gives 20,
		 * from 10 to 350 gives -20, and equal angles give 0.
		 */
		static final int getCircleDegreeDiffer(int to, int from) {
			int differ = ((to - from) % 360);
			differ = (differ > 0 ? differ : differ + 360);
			return differ <= 180 ? differ : differ - 360;
		}

		GSensorJitterFilter() {
		}

		GSensorJitterFilter(int jitter_threshold) {
			mJitterThreshold = jitter_threshold;
		}

		public int watch(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				reset();
				return mCurOrientation; //returns -1
			}
			
			int gabOrientation = getCircleDegreeDiffer(orientation, mLastOrientation);
			// Updated on every reading, jitter or not, so the next step is measured from the
			// latest raw value.
			mLastOrientation = orientation;  //for latest
			boolean isjitter = true;
			if (gabOrientation < -mJitterThreshold || gabOrientation > mJitterThreshold) {
				isjitter = false;
			}
			
			switch (mTurn) {
				case TURN_STABLE:
					if (gabOrientation > 0) {
						// Starting a turn from rest moves the output only for a step larger than
						// the threshold.
						if (!isjitter) {  //accumulate from the stable position
							mCurOrientation = orientation;
						}
						mTurn = TURN_LEFT;
					} else if (gabOrientation < 0) {
						if (!isjitter) {
							mCurOrientation = orientation;
						}
						mTurn = TURN_RIGHT;
					} else {
						mCurOrientation = orientation;
					}

					break;
					
				case TURN_LEFT:
					if (gabOrientation > 0) {
						mCurOrientation = orientation;
					} else if (gabOrientation < 0) {
						if (!isjitter) {
							mCurOrientation = orientation;
						}
						mTurn = TURN_RIGHT;
					} else {
						// A zero step stops the turn without changing the output.
						mTurn = TURN_STABLE;
					}

					break;
					
				case TURN_RIGHT:
					if (gabOrientation > 0) {
						if (!isjitter) {
							mCurOrientation = orientation;
						}
						mTurn = TURN_LEFT;
					} else if (gabOrientation < 0) {
						mCurOrientation = orientation;
					} else {
						mTurn = TURN_STABLE;
					}

					break;
				}
				
				if (DEBUG_ORIENTATION) {
					Log.v(TAG, "watch = " + mTurn + "," + orientation + "," + mCurOrientation);
				}
				
			return mCurOrientation;
		}

		public int getCurOrientation() {
			return mCurOrientation;
		}

		/**
		 * The previous raw reading is kept, so the next step is still measured from it.
		 */
		public void reset() {
			mCurOrientation = -1;
			mTurn = TURN_STABLE;
		}
	}

}
