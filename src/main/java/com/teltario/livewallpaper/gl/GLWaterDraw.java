/*
 * Animates and draws an OpenGL ES water scene: a body of water whose surface tilts toward the
 * device orientation, a wavy surface strip, a floating ice piece and rising bubbles. Each frame,
 * run(time) advances the simulation and places the GL items, then drawFrame(gl) renders them;
 * loadBitmap must first fill the static texture ids, and resize must set the projection. A small
 * state machine drives the motion. INITIAL raises the water from the bottom to a battery-dependent
 * level, OSCILLATE damps the waves down to PEACE, and LEFT or RIGHT hold while the tilt catches up
 * with a new sensor reading. The inner DeviceEnvironment takes screen, battery and sensor events
 * and writes straight into the outer animation fields. Bubbles from charging, random bursts and up
 * to two touch streams share one list that run moves and prunes.
 */
package com.teltario.livewallpaper.gl;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLU;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import com.teltario.livewallpaper.R;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GLWaterDraw {

	static final boolean DEBUGV = false;

	/**
	 * Tilt easing limits, passed to MyFloatMath.getAppropriateIncValue when mDegree chases the
	 * sensor orientation.
	 */
	private static final float FACTOR_DEGREEINC = 0.13f;
	private static final float MIN_DEGREEINC = 0.5f;
	private static final float MAX_DEGREEINC = 10;

	/**
	 * Wave phase step per frame; the step also sets the amplitude through getCurrentAmplitude, so
	 * a larger step means faster and taller waves.
	 */
	private static final float MIN_PERIODINC = 0.015f;
	private static final float MAX_PERIODINC = 0.035f;
	private static final float PERIODINCDEC = 0.0002f;
	private static final float MIN_AMPLITUDE = 3;
	private static final float MAX_AMPLITUDE = 8;

	private static final float WAVE_CONST = (float) (Math.PI * 4);

	private static final int MESH_WIDTH = 40;
	private static final int MESH_HEIGHT = 1;
	private static final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

	private static final int DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES = 5;
	private static final int DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES = 5;
	private static final float OFFSET_UNDEFINE = -200;

	/**
	 * States used by changeState and run; changeState only permits some transitions.
	 */
	private static final int STATE_INITIAL = 0;
	private static final int STATE_PEACE = 1;
	private static final int STATE_LEFT = 2;
	private static final int STATE_RIGHT = 3;
	private static final int STATE_OSCILLATE = 4;

	/**
	 * GL texture names, -1 until loadBitmap runs; drawFrame reads them every frame.
	 */
	public static int sBackTexture = -1;
	public static int sIceTexture = -1;
	public static int sWaterBody = -1;
	public static int sSurfaceAboveTexture = -1;
	public static int sSurfaceBelowTexture = -1;

	boolean mInit = false;

	StringBuilder mStringBuilder = new StringBuilder(30);
	DeviceEnvironment mScreen = new DeviceEnvironment();

	private int mCurState = STATE_INITIAL;

	/**
	 * Starting one ahead of mPreviousTime means the first elapsed time is never zero.
	 */
	private long mCurrentTime = 1;
	private long mPreviousTime = 0;
	@SuppressWarnings("unused")
	private float mFPS = 0;

	private float mDegree = 0;
	private float mDegreeIncrease = 0;
	/**
	 * Target water level in pixels from the top; calculateWaterFront overwrites it from the
	 * battery level during INITIAL.
	 */
	private float mWaterHeight = 360;
	/**
	 * How far the water has risen during the INITIAL fill; reset to 0 on each return to INITIAL.
	 */
	private float mInitWaterHeight = 0;
	private Shader mWaterShader = null;
	Matrix mWaterLocalMatrix = new Matrix();

	private final LinkedList<Bubble> mBubbleList = new LinkedList<Bubble>();

	private boolean mIsCreateChargingBubble = false;
	private long mChargingBubbleTime = 0;

	private int mRandomBubbleRepeat = 0;
	private long mRandomBubbleTime = 0;

	// mTouchBubbleAction & m2ndTouchBubbleAction hold MotionEvent actions:
	// ACTION_DOWN = 0; ACTION_UP = 1; ACTION_MOVE = 2;
	private boolean mIsCreateTouchBubble = false;
	private int mTouchBubbleX = 0, mTouchBubbleY = 0;
	private int mTouchBubbleAction = MotionEvent.ACTION_MOVE;
	private int mTouchBubbleRepeat = 0;
	private long mTouchBubbleTime = 0;

	private boolean mIsCreate2ndTouchBubble = false;
	private int m2ndTouchBubbleX = 0, m2ndTouchBubbleY = 0;
	private int m2ndTouchBubbleAction = MotionEvent.ACTION_UP;
	private int m2ndTouchBubbleRepeat = 0;

	/**
	 * Accumulated wave phase, advanced by mTimePeriodInc scaled by the frame rate.
	 */
	private float mTimePeriod = 0;
	private float mTimePeriodInc = 0.01f;
	private float mAmplitude = MIN_AMPLITUDE;

	private final float[] mVerts = new float[COUNT * 2];
	private RectF mDstHorizonRect = new RectF();

	private float mHorizonX = 0;
	private float mHorizonY = 0;
	private int mHorizonH = 80;
	private int mHorizonW = 2272;
	private float mBoatX = 0;
	private float mBoatY = 0;
	private int mBoatW = 0;
	@SuppressWarnings("unused")
	private int mBoatH = 0;
	/**
	 * Sentinel: any value at or below it means no baseline offset has been recorded yet.
	 */
	private float mBoatOffset = OFFSET_UNDEFINE;

	private RectF mBoatClip = new RectF();
	private Rect mContainRect = new Rect();
	private Rect mScreenRect = new Rect();

	private GLBackgroundItem mGLBackgroundItem = new GLBackgroundItem();
	private GLIceItem mGLIceItem = new GLIceItem();
	private GLWaterBodyItem mGLWaterBodyItem = new GLWaterBodyItem();
	private GLSurfaceItem mGLSurfaceItem = new GLSurfaceItem();
	private GLBubbleItems mGLBubbleItems = new GLBubbleItems();

	public GLWaterDraw(GLWaterPaperService paper) {
	}

	protected void init(GL10 pGL) {
		if (!mInit) {
			pGL.glMatrixMode(GL10.GL_PROJECTION);
			pGL.glLoadIdentity();							//Reset The Projection Matrix
			mInit = true;
		}
	}

	/**
	 * The projection puts the origin at the bottom left with y up. The simulation measures y down
	 * from the top, so run converts positions with mHeight minus the y value.
	 */
	void resize(GL10 pGL, int w, int h) {
		pGL.glClearColor(1f, 1f, 1f, 1f);
		pGL.glEnable(GL10.GL_DITHER);
		pGL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		pGL.glViewport(0, 0, w, h);

		pGL.glMatrixMode(GL10.GL_PROJECTION);
		pGL.glLoadIdentity();							//Reset The Projection Matrix
		GLU.gluOrtho2D(pGL, 0, w, 0, h);  				//Orthographic projection matching the surface
		pGL.glMatrixMode(GL10.GL_MODELVIEW);
		pGL.glLoadIdentity();							//Reset The ModelView Matrix

		mGLBubbleItems.setScreen(w, h);
	}

	/**
	 * Order matters. The opaque background and water body go first, then blending with GL_ONE and
	 * GL_ONE_MINUS_SRC_ALPHA, the premultiplied-alpha blend. The ice is drawn between the below
	 * and above surface layers, and the bubbles go on top.
	 */
	public void drawFrame(GL10 p_gl) {
		p_gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		Grid.beginDrawing(p_gl, true, false);
		p_gl.glMatrixMode(GL10.GL_MODELVIEW);

		p_gl.glLoadIdentity();

		mGLBackgroundItem.draw(p_gl, sBackTexture);	    // background
		mGLWaterBodyItem.draw(p_gl, sWaterBody);	    // water body

		p_gl.glEnable(GL10.GL_BLEND);
		p_gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mGLSurfaceItem.draw(p_gl, sSurfaceBelowTexture);		// water surface
		mGLIceItem.draw(p_gl, sIceTexture);		// ice

		mGLSurfaceItem.draw(p_gl, sSurfaceAboveTexture);		// water surface
		mGLBubbleItems.draw(p_gl, mBubbleList);	    // bubbles

		p_gl.glDisable(GL10.GL_BLEND);
		Grid.endDrawing(p_gl);
	}

	/**
	 * Needs a current GL context. It must run before drawFrame, which otherwise binds the -1 ids.
	 */
	public void loadBitmap(final Context pContext, GL10 pGL) {
		sBackTexture = MyGLUtils.LoadTexture(pGL, pContext,
				R.drawable.gl_background_small, true);
		sIceTexture = MyGLUtils.LoadTexture(pGL, pContext, R.drawable.ice_cube,
				false);
		sWaterBody = MyGLUtils.LoadTexture(pGL, pContext,
				R.drawable.gl_waterbody_small, true);
		sSurfaceBelowTexture = MyGLUtils.LoadTexture(pGL, pContext,
				R.drawable.water_surface_below_re, true);
		sSurfaceAboveTexture = MyGLUtils.LoadTexture(pGL, pContext,
				R.drawable.water_surface_above_re, true);
		for (int i = 0; i < mGLBubbleItems.mBubbleItem.length; i++) {
			mGLBubbleItems.mBubbleItem[i].setTexture(MyGLUtils.LoadTexture(pGL,
					mGLBubbleItems.mBubbleItem[i].mDrawableId, pContext));
		}
	}

	/**
	 * Rules: INITIAL is always accepted and restarts the fill from the current screen rotation.
	 * OSCILLATE is ignored when already PEACE or OSCILLATE, so it is entered only from INITIAL,
	 * LEFT or RIGHT. PEACE is accepted only from OSCILLATE. LEFT and RIGHT are always accepted.
	 */
	private void changeState(int newState) {
		switch (newState) {
		case STATE_INITIAL:
			mInitWaterHeight = 0;
			mDegree = mScreen.mScreenRotation;
			mScreen.mSensorOrientation = mScreen.mScreenRotation;
			break;
		case STATE_OSCILLATE:
			if (mCurState == STATE_PEACE || mCurState == STATE_OSCILLATE) {
				return;
			}
			break;
		case STATE_PEACE:
			if (mCurState != STATE_OSCILLATE) {
				return;
			}
			break;
		}
		mCurState = newState;
	}

	/**
	 * Linear map of the step range 0.015..0.035 onto amplitude 3..8, without clamping; for example
	 * 0.025 gives 3 + 5 * 0.01 / 0.02 = 5.5.
	 */
	private static float getCurrentAmplitude(float pPeriodInc) {
		return (MIN_AMPLITUDE + (MAX_AMPLITUDE - MIN_AMPLITUDE)
				* (pPeriodInc - MIN_PERIODINC) / (MAX_PERIODINC - MIN_PERIODINC));
	}
	/**
	 * True once the initial fill animation has finished.
	 */
	public boolean getIsDelayFPS(){
		return  mCurState != STATE_INITIAL;
	}

	public void run(long pTime) {
		if (pTime <= mPreviousTime) {
			// keep time strictly increasing
			pTime = mPreviousTime + 1;
		}

		// rate is the elapsed time in units of the configured frame length, passed through bound
		// with limits 1 and 6. A frame taking twice the configured time moves everything twice as
		// far.
		float rate = MyFloatMath.bound((pTime - mPreviousTime) / ConfigLoader.getInstance().fix_ms_per_frame, 1, 6);
		mCurrentTime = pTime;
		mFPS = 1000 / (pTime - mPreviousTime);

		float degree = 0;
		// The tilt is held at 0 during INITIAL, so the water fills level with the screen.
		if (mCurState != STATE_INITIAL) {
			degree = increaseDegree(rate);

			degree = mScreen.eraseScreenOrientation(degree);
		}

		float theta, cos_t, sin_t;
		theta = MyFloatMath.toRadians(degree);
		cos_t = FloatMath.cos(theta);
		sin_t = FloatMath.sin(theta);
		mScreenRect.set(0, 0, mScreen.mWidth, mScreen.mHeight);
		Utils.Graph.calculateBoundingRect(mHorizonX, mHorizonY, degree,
				mScreenRect, mContainRect);

		switch (mCurState) {
		case STATE_INITIAL:
			// During the fill, waves stay at maximum strength and the level rises 4 pixels per
			// unit of rate. On reaching the target, the first random bubble burst is scheduled and
			// damping begins.
			mTimePeriodInc = MAX_PERIODINC;
			mInitWaterHeight += 4 * rate;
			mAmplitude = getCurrentAmplitude(mTimePeriodInc);
			if (mInitWaterHeight >= mWaterHeight) {
				mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
				changeState(STATE_OSCILLATE);
			}
			break;
		case STATE_PEACE:
			checkCreateBubble(cos_t, sin_t);/* ----check to create bubbles---- */
			break;
		case STATE_LEFT:
			// The ice drifts 3 pixels per unit of rate toward the tilt. Once increaseDegree
			// reports no remaining step, the water settles back into OSCILLATE.
			mBoatX -= 3 * rate;
			if (mDegreeIncrease == 0) {
				changeState(STATE_OSCILLATE);
			}
			checkCreateBubble(cos_t, sin_t);/* ----check to create bubbles---- */
			break;
		case STATE_RIGHT:
			mBoatX += 3 * rate;
			if (mDegreeIncrease == 0) {
				changeState(STATE_OSCILLATE);
			}
			checkCreateBubble(cos_t, sin_t);/* ----check to create bubbles---- */
			break;
		case STATE_OSCILLATE:
			// The step shrinks by 0.0002 per frame regardless of rate. From 0.035 it takes 100
			// frames to reach 0.015, where the amplitude snaps to its minimum and the state
			// becomes PEACE.
			mTimePeriodInc -= PERIODINCDEC;
			mAmplitude = getCurrentAmplitude(mTimePeriodInc);
			if (mTimePeriodInc <= MIN_PERIODINC) {
				mTimePeriodInc = MIN_PERIODINC;
				mAmplitude = MIN_AMPLITUDE;
				changeState(STATE_PEACE);
			}
			checkCreateBubble(cos_t, sin_t);/* ----check to create bubbles---- */
			break;
		}

		mTimePeriod += mTimePeriodInc * rate;
		calculateHorizonPosition();
		// The surface and body items are placed at the horizon in GL coordinates, flipping y from
		// screen-top to bottom-up, and rotated by the same degree.
		mDstHorizonRect.left = -mHorizonW / 2;
		mDstHorizonRect.right = mHorizonW / 2;
		mDstHorizonRect.top = mHorizonH - 40;
		mDstHorizonRect.bottom = mScreen.mHeight - mHorizonY;
		mGLBackgroundItem.moveToWorld(0, mScreen.mHeight);
		mGLSurfaceItem.moveToWorld(mHorizonX, mScreen.mHeight - mHorizonY);
		mGLSurfaceItem.moveTo(0, 0, 0, degree);
		mGLSurfaceItem.prepareHorizonMesh(mTimePeriod, mAmplitude);
		mGLSurfaceItem.loadMesh(false);

		mGLWaterBodyItem.moveToWorld(mHorizonX, mScreen.mHeight - mHorizonY);
		mGLWaterBodyItem.moveTo(0, -(mHorizonH - 40) , 0, degree);
		mGLWaterBodyItem.setBundaryHeight(mContainRect.bottom);

		// The ice x is recomputed by GLIceItem from the screen size, then its y follows the wave
		// at that x.
		mBoatX = mGLIceItem.calculateBoatX(mScreen.mWidth, mScreen.mHeight, mBoatX);
		float boatY = mGLIceItem.calculateBoatY(mTimePeriod, mAmplitude, mBoatX, mGLSurfaceItem.mWidth);
		
		mGLIceItem.moveToWorld(mHorizonX, mScreen.mHeight - mHorizonY);
		
		mGLIceItem.moveTo(mBoatX, boatY, 0, degree);
		calculateAllBubblePositions(theta, cos_t, sin_t, rate);

		mGLBubbleItems.setRotate(degree);

		// Stored last, so the next frame measures elapsed time from this one.
		mPreviousTime = pTime;
	}

	/**
	 * Eases mDegree toward the sensor orientation by a step sized from the circular difference.
	 * When the remaining difference is no larger than the step, it snaps exactly to the target, so
	 * it never overshoots. mDegreeIncrease is set to 0 when aligned, which run uses to leave LEFT
	 * and RIGHT.
	 */
	private float increaseDegree(float rate) {
		if (mScreen.mSensorOrientation != mDegree) {
			float differ = MyFloatMath.getCircleDegreeDiffer(
					mScreen.mSensorOrientation, mDegree);
			mDegreeIncrease = MyFloatMath
					.getAppropriateIncValue(differ, MAX_DEGREEINC,
							MIN_DEGREEINC, FACTOR_DEGREEINC);
			float degreeinc = rate * mDegreeIncrease;
			if (Math.abs(differ) <= Math.abs(degreeinc)) {
				mDegree = mScreen.mSensorOrientation;
			} else {
				mDegree += degreeinc;
			}
		} else {
			mDegreeIncrease = 0;
		}
		return mDegree;
	}

	private void calculateHorizonPosition() {
		mScreen.calculateWaterFront();
	}

	/**
	 * The config test flag forces charging bubbles on whatever the caller passes.
	 */
	public void setContinueCreateChargingBubble(boolean continue1) {
		if (ConfigLoader.getInstance().test_force_charge) {
			mIsCreateChargingBubble = true;
		} else {
			mIsCreateChargingBubble = continue1;
		}
	}

	public void setContinueCreateTouchBubble(boolean continue1) {
		this.mIsCreateTouchBubble = continue1;
	}

	public void setContinueCreate2ndTouchBubble(boolean continue1) {
		this.mIsCreate2ndTouchBubble = continue1;
	}

	/**
	 * The first DOWN or MOVE after the touch was inactive is turned into DOWN, which starts a
	 * burst. A pending DOWN is not overwritten by a later MOVE before createTouchBubble consumes
	 * it. Any other action stops the stream, but the position is still recorded.
	 */
	public void setTouchBubbleCreatePostion(int x, int y, int action) {
		mTouchBubbleX = x;
		mTouchBubbleY = y;
		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE) {
			if (!mIsCreateTouchBubble) {
				mIsCreateTouchBubble = true;
				action = MotionEvent.ACTION_DOWN;
			}
			if (mTouchBubbleAction != MotionEvent.ACTION_DOWN) {
				mTouchBubbleAction = action;
			}
		} else {
			mIsCreateTouchBubble = false;
		}
	}

	/**
	 * Same rules as the first touch, except the position is recorded only for DOWN or MOVE.
	 */
	public void set2ndTouchBubbleCreatePostion(int x, int y, int action) {

		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE) {
			m2ndTouchBubbleX = x;
			m2ndTouchBubbleY = y;
			if (!mIsCreate2ndTouchBubble) {
				mIsCreate2ndTouchBubble = true;
				action = MotionEvent.ACTION_DOWN;
			}
			if (m2ndTouchBubbleAction != MotionEvent.ACTION_DOWN) {
				m2ndTouchBubbleAction = action;
			}
		} else {
			mIsCreate2ndTouchBubble = false;
		}
	}

	/**
	 * Charging bubbles come once per BUBBLE_DENSITY while charging. Random bubbles come in bursts:
	 * the call that finds the burst done and its time reached reloads 5 repeats and schedules the
	 * next burst, then each following call emits one.
	 */
	private void checkCreateBubble(float cos_t, float sin_t) {
		if (mCurrentTime >= mChargingBubbleTime && mIsCreateChargingBubble) {
			createChargingBubble(cos_t, sin_t);
			mChargingBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_DENSITY;
		}
		if (mRandomBubbleRepeat <= 0 && mCurrentTime >= mRandomBubbleTime) {
			mRandomBubbleRepeat = DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES;
			mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
		} else if (mRandomBubbleRepeat > 0) {
			mRandomBubbleRepeat--;
			createRandomBubble(cos_t, sin_t);
		}
		// A touch stream with repeats left or a fresh DOWN emits every frame and resets the delay.
		// Otherwise bubbles follow only while the first touch is held, spaced by
		// BUBBLE_TOUCHBUBBLE_DELAY.
		if (mTouchBubbleRepeat <= 0
				&& mTouchBubbleAction != MotionEvent.ACTION_DOWN) {
			if (m2ndTouchBubbleRepeat <= 0
					&& m2ndTouchBubbleAction != MotionEvent.ACTION_DOWN) {
				if (mIsCreateTouchBubble && mCurrentTime >= mTouchBubbleTime) {
					mTouchBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_TOUCHBUBBLE_DELAY;
					createTouchBubble();
				}
			} else {
				mTouchBubbleTime = mCurrentTime;
				createTouchBubble();
			}
		} else {
			mTouchBubbleTime = mCurrentTime;
			createTouchBubble();
		}
	}

	/**
	 * The centre bubble sits mContainRect.bottom below the horizon along the rotated vertical.
	 * Extra bubbles are spaced 200 pixels along the surface direction on each side. For example, a
	 * right extent of 540 gives (540 - 100) / 200 = 2 bubbles, at 200 and 400.
	 */
	private void createChargingBubble(float cos_t, float sin_t) {
		float y = mHorizonY + mContainRect.bottom * cos_t;
		float x = mHorizonX + mContainRect.bottom * sin_t;

		createBubble(x, y, Bubble.TYPE_CHARGE, 0);

		int diff_level = 200;
		int start_diff = 100;
		int index = 1;

		int numleft = Math.abs(mContainRect.left) - start_diff;
		numleft /= diff_level;

		int numright = Math.abs(mContainRect.right) - start_diff;
		numright /= diff_level;

		for (index = 1; index <= numleft; index++) {
			float ox = index * diff_level * cos_t;
			float oy = index * diff_level * sin_t;
			ox = x - ox;
			oy = y + oy;
			createBubble(ox, oy, Bubble.TYPE_CHARGE, index);
		}

		for (index = 1; index <= numright; index++) {
			float ox = index * diff_level * cos_t;
			float oy = index * diff_level * sin_t;
			ox = x + ox;
			oy = y - oy;
			createBubble(ox, oy, Bubble.TYPE_CHARGE, index);
		}
	}

	/**
	 * A DOWN is consumed here: it becomes MOVE and loads 5 repeats. While repeats remain, the
	 * position is nudged by bits of the counter; after that, the second stream emits only while
	 * its touch is active.
	 */
	private void createTouchBubble() {
		if (mTouchBubbleAction == MotionEvent.ACTION_DOWN) {
			mTouchBubbleAction = MotionEvent.ACTION_MOVE;
			mTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
		}
		mTouchBubbleRepeat--;
		if (mTouchBubbleRepeat > 0) {
			createBubble(mTouchBubbleX + (mTouchBubbleRepeat << 4 & 0x111),
					mTouchBubbleY + (mTouchBubbleRepeat & 0x1), Bubble.TYPE_TOUCH);
		} else {
			createBubble(mTouchBubbleX, mTouchBubbleY, Bubble.TYPE_TOUCH);
		}

		if (m2ndTouchBubbleAction == MotionEvent.ACTION_DOWN) {
			m2ndTouchBubbleAction = MotionEvent.ACTION_MOVE;
			m2ndTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
		}
		m2ndTouchBubbleRepeat--;
		if (m2ndTouchBubbleRepeat > 0) {
			createBubble(m2ndTouchBubbleX
					+ (m2ndTouchBubbleRepeat << 4 & 0x111),
					m2ndTouchBubbleY + (m2ndTouchBubbleRepeat & 0x1), Bubble.TYPE_TOUCH);
		} else if (mIsCreate2ndTouchBubble) {
			createBubble(m2ndTouchBubbleX, m2ndTouchBubbleY, Bubble.TYPE_TOUCH);
		}
	}

	/**
	 * r is uniform in [-length/2, length/2). The point starts mWaterHeight below the horizon along
	 * the tilt and is then moved by r along the surface.
	 */
	private void createRandomBubble(float cos_t, float sin_t) {
		int length = Math.min(mScreen.mHeight, mScreen.mWidth);
		float r = (float) Math.random() * length - (length / 2);

		float y = (mHorizonY + mWaterHeight * cos_t) - r * sin_t;
		float x = (mHorizonX + mWaterHeight * sin_t) + r * cos_t;
		createBubble(x, y, Bubble.TYPE_RANDOM);
	}

	/**
	 * For non-charge types the scaled random index is mapped to 0..5: (index % 3) << 1 gives the
	 * even value, with the low bit set when index % 8 < 3. Index parity picks the sway direction.
	 * For example, 10 gives 3 with a positive shift.
	 */
	private final Bubble createBubble(float x, float y, int type) {
		Bubble bubble = null;
		float r = (float) Math.random();
		int index;
		if (type == Bubble.TYPE_CHARGE) {
			index = Bubble.CHARGEBUBBLEIDS.length;
			index *= r;
			bubble = Bubble.obtain(r, x, y, type, index);
			mBubbleList.add(bubble);
		} else {
			index = Bubble.BUBBLEIDS.length;
			index *= 4 * r;
			int i = index % 2;
			int j = index % 8;
			index = index % 3;

			index <<= 1;
			if (j < 3) {
				index |= 1;
			}

			bubble = Bubble.obtain(r, x, y, type, index);
			bubble.shift = i < 1 ? ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (index + 1 + r)
					: -ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (index + 1 - r);
			mBubbleList.add(bubble);
		}
		return bubble;
	}

	private void createBubble(float x, float y, int type, int offset) {
		Bubble bubble = createBubble(x, y, type);
		// Offsets 0 to 5 give sway phases 0, 2, 4, 1, 3 and 0.
		bubble.offset = (offset << 1) % 5;
	}

	/**
	 * Each bubble's offset from the horizon is projected onto the rotated downward axis. Once it
	 * comes within mHorizonH of the surface, the bubble is recycled and removed through the
	 * iterator, which avoids a ConcurrentModificationException.
	 */
	private void calculateAllBubblePositions(float theta, float cos_t,
			float sin_t, float rate) {
		float mx, my;
		Iterator<Bubble> iterator = mBubbleList.iterator();
		while (iterator.hasNext()) {
			Bubble b = iterator.next();
			calculateBubblePostion(b, cos_t, sin_t, rate);
			mx = b.x - mHorizonX;
			my = b.y - mHorizonY;
			mx = -mx * FloatMath.sin(-theta) + my * FloatMath.cos(-theta);
			if (mx <= mHorizonH) {
				b.recycle();
				iterator.remove();
			}
		}
	}

	private static void calculateBubblePostion(Bubble b, float cos_t,
			float sin_t, float rate) {
		switch (b.type) {
		// Charge bubbles rise straight along the tilted up direction, gaining 0.1 speed per frame.
		case Bubble.TYPE_CHARGE: {
			b.speed += 0.1f;
			float dy = b.speed + ConfigLoader.BUBBLE_SPEED * rate;
			float dx = 0;
			float y = b.y - dy * cos_t - dx * sin_t;
			float x = b.x - dy * sin_t + dx * cos_t;
			b.set(x, y);
			b.setTranslate(x, y);
			break;
		}
		case Bubble.TYPE_RANDOM:
		case Bubble.TYPE_TOUCH: {
			// Acceleration grows with bitmapid and id, so bubbles rise at different speeds. The
			// sideways sway reverses beyond ±(bitmapid + 1) * 5 and is applied only to the drawn
			// translation, not to the stored position.
			b.speed += ConfigLoader.BUBBLE_VERTICAL_ACCELARATION * (b.bitmapid + 1 + b.id);
			float dy = (10 + b.speed) * rate;
			float x = b.x - dy * sin_t;
			float y = b.y - dy * cos_t;
			b.set(x, y);
			int diff = (b.bitmapid + 1) * 5;
			if (b.offset > diff || b.offset < -diff) {
				b.shift = -b.shift;
			}
			b.offset += b.shift;
			x += cos_t * b.offset;
			y -= sin_t * b.offset;
			b.setTranslate(x, y);
			break;
		}
		default: {
			float max = 10;
			float xmax = 8;
			float time = System.currentTimeMillis() % 1000000;

			float dy = max * rate;
			float dx = xmax * FloatMath.sin(time + b.id * MyFloatMath.PI);
			float x = b.x - dy * sin_t + cos_t * dx;
			float y = b.y - dy * cos_t - sin_t * dx;
			b.set(x, y);
			b.setTranslate(x, y);
			break;
		}
		}

	}

	/**
	 * The first call only records a baseline; later calls move the ice by the change, so 0.25
	 * followed by 0.5 adds 0.25 to mBoatX.
	 */
	public void moveBoatPosition(float p_boat_position_x) {
		if (mBoatOffset <= OFFSET_UNDEFINE) {
			mBoatOffset = p_boat_position_x;
		} else {
			mBoatX += (p_boat_position_x - mBoatOffset);
			mBoatOffset = p_boat_position_x;
		}
	}

	class DeviceEnvironment {
		int mHeight = Utils.System.DEFAULT_SCREEN_HEIGHT;
		int mWidth = Utils.System.DEFAULT_SCREEN_WIDTH;
		int mStatusbarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT;
		int mBatteryLife = 100;
		int mScreenRotation = 0;
		int mSensorOrientation = 0;

		/**
		 * A non-negative test battery value from the config overrides the reading; otherwise the
		 * reading is bounded to 5..96.
		 */
		final void onBatteryChanged(int p_battery_value) {
			if (ConfigLoader.getInstance().test_default_battery >= 0) {
				mBatteryLife = ConfigLoader.getInstance().test_default_battery;
			} else {
				mBatteryLife = MyFloatMath.bound(p_battery_value, 5, 96);
			}
		}

		final void onScreenRotationChanged(int p_rotation) {
			mScreenRotation = p_rotation;
			changeState(STATE_INITIAL);
		}

		/**
		 * When the orientation is unknown or rotation is disabled, the target follows the screen
		 * rotation. Changes of 2 degrees or less are ignored in PEACE and OSCILLATE to absorb
		 * sensor jitter.
		 */
		final void onSensorOrientationChanged(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || !ConfigLoader.getInstance().enable_rotation) {
				mSensorOrientation = mScreenRotation;
			} else {
				if ((mCurState == GLWaterDraw.STATE_PEACE || mCurState == GLWaterDraw.STATE_OSCILLATE)
						&& Math.abs(MyFloatMath.getCircleDegreeDiffer(
								mSensorOrientation, orientation)) <= 2) {
					return;
				}
				mSensorOrientation = orientation;

			}
			/* check and set waterbodycurrentstate */
			float differ = MyFloatMath.getCircleDegreeDiffer(mSensorOrientation,
					mDegree);
			// A larger gap from the current tilt can only raise the wave step, never lower it. The
			// sign of the gap then picks LEFT or RIGHT, except during the fill.
			float tempinc = MyFloatMath.getAppropriateIncValue(differ,
					MAX_PERIODINC, 0.020f, 0.001f);
			tempinc = Math.abs(tempinc);
			if (tempinc > mTimePeriodInc) {
				mTimePeriodInc = tempinc;
				mAmplitude = getCurrentAmplitude(mTimePeriodInc);
			}

			if (mCurState != STATE_INITIAL) {
				if (differ > 0) {
					changeState(STATE_LEFT);
				} else if (differ < 0) {
					changeState(STATE_RIGHT);
				}
			}
		}

		final void onSurfaceChanged(int width, int height, int rotation,
				int statusbarHeight) {
			mHeight = height;
			mWidth = width;
			mScreenRotation = rotation;
			mStatusbarHeight = statusbarHeight;
		}

		final void onSurfaceCreated(int rotation) {
			mScreenRotation = rotation;
			mSensorOrientation = rotation;
			mDegree = rotation;
		}

		final float eraseScreenOrientation(float p_degree) {
			return p_degree - mScreenRotation;
		}

		/**
		 * Integer arithmetic. For example, battery 75 gives 25, so the horizon moves half of
		 * numheight from the centre; battery 50 keeps it centred. Below 50, adding 180 degrees
		 * moves it the opposite way.
		 */
		void calculateWaterFront() {
			int mid_height = mHeight >> 1;
			int mid_width = mWidth >> 1;
			int numheight = (mid_height - mStatusbarHeight - ConfigLoader.WATER_DEPTH_BOUND);
			int numwidth = (mid_width - mStatusbarHeight - ConfigLoader.WATER_DEPTH_BOUND);
			int battery = Math.abs(mBatteryLife - 50);
			// horizon offset from the screen centre scales with the battery's distance from 50%
			float line_height = numheight * battery / 50;
			float line_width = numwidth * battery / 50;

			// During the fill, the horizon rises from the bottom by mInitWaterHeight, and the
			// target level is set from the battery for run to stop at.
			if (mCurState == STATE_INITIAL) {
				mHorizonX = mid_width;
				mHorizonY = mHeight - mInitWaterHeight;
				mWaterHeight = mid_height
						+ (mBatteryLife >= 50 ? line_height : -line_height);
				return;
			}

			float radians = MyFloatMath.toRadians(mDegree - mScreenRotation
					+ ((mBatteryLife >= 50) ? 0 : 180));
			mHorizonX = mid_width - FloatMath.sin(radians) * line_width;
			mHorizonY = mid_height - FloatMath.cos(radians) * line_height;
		}
	}
}
