/*
 * Simulates and draws a battery-level water scene. run(time) advances one frame: it eases the
 * water angle toward the sensor orientation, steps a state machine (initial fill, oscillate,
 * peace, left/right tilt), and recomputes the waterline centre, the wave mesh, the boat height and
 * every bubble. onDraw then paints that frame in a frame translated to mHorizonX/mHorizonY and
 * rotated by the eased angle, so run must come before onDraw for mVerts, boat and bubble matrices
 * to be current. The inner DeviceEnvironment holds screen size, rotations and battery level, and
 * its callbacks change the state, the wave speed and amplitude.
 */
package com.teltario.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import java.util.Iterator;
import java.util.LinkedList;

public class WaterBatteryPhysics {
    
    static final boolean DEBUGV = false;
    static final String TAG = "WaterBatteryPhysics";
    
    // values of mCurState
    private static final int STATE_INITIAL = 0;
    /**
     * changeState guards these: PEACE is only entered from OSCILLATE, OSCILLATE is ignored when
     * already PEACE or OSCILLATE, and INITIAL restarts the fill; LEFT and RIGHT are accepted from
     * any state.
     */
    private static final int STATE_PEACE = 1;
    private static final int STATE_LEFT = 2;
    private static final int STATE_RIGHT = 3;
    private static final int STATE_OSCILLATE = 4;
    
    // declare constants
    private static final float OFFSET_UNDEFINE = -200.f;
    /**
     * In prepareHorizonMesh and calculateBoatPosition the column term runs 0..1 across the strip,
     * so 4π gives two full sine wavelengths across the water surface.
     */
    private static final float WAVE_CONST = (float) (Math.PI * 4);
    /**
     * getCurrentAmplitude maps MIN_PERIODINC to MIN_AMPLITUDE and MAX_PERIODINC to MAX_AMPLITUDE;
     * OSCILLATE lowers the increment by PERIODINCDEC per frame, so decaying from 0.03 to 0.015
     * takes 100 frames.
     */
    private static final float MIN_PERIODINC = 0.015f;
    private static final float MAX_PERIODINC = 0.03f;
    private static final float PERIODINCDEC = 0.00015f;
    private static final float MIN_AMPLITUDE = 3;
    private static final float MAX_AMPLITUDE = 8;
    private static final int DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES = 5;
    private static final int DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES = 5;
    
    /**
     * Passed as max, min and factor to getAppropriateIncValue in increaseDegree to size each angle
     * step.
     */
    private static final float MAX_DEGREEINC = 10.0F;
    private static final float MIN_DEGREEINC = 0.5F;
    private static final float FACTOR_DEGREEINC = 0.1F;
    
    /**
     * Reused by drawText; it is emptied with setLength(0) before each line.
     */
    StringBuilder mStringBuilder = new StringBuilder(30);
    
    DeviceEnvironment mScreen = new DeviceEnvironment();
    
    private int mCurState = STATE_INITIAL;
    
    /**
     * run forces each new time to be at least mPreviousTime + 1, so the frame delta used for
     * speedFactor and the FPS division is never zero.
     */
    private long mCurrentTime = 1;
    
    private long mPreviousTime = 0;
    private float mFPS = 0;
    
    //water position
    private float mDegree = 0, mDegreeIncrease = 0, mWaterHeight = 360, mInitWaterHeight = 0;
    /**
     * Built once from the first body bitmap given to onDraw and kept until onDestroy clears it, so
     * a different bitmap passed later is not picked up before then.
     */
    private Shader mWaterShader = null;
    Matrix mWaterLocalMatrix = new Matrix();
    
    /**
     * Filled by createBubble, moved and culled in calculateAllBubblePositions, drawn by
     * drawBubbles; removed bubbles are recycled.
     */
    private final LinkedList<Bubble> mBubbleList = new LinkedList<Bubble>();
    
    private boolean mIsCreateChargingBubble = false;
    private long mChargingBubbleTime = 0;
    
    /**
     * A burst arms the count to 5 and schedules the next burst; each later check emits one bubble
     * until the count is spent.
     */
    private int mRandomBubbleRepeat = 0;
    private long mRandomBubbleTime = 0;
    
    private boolean mIsCreateTouchBubble = false;
    /**
     * An action of ACTION_DOWN marks a burst waiting to start; createTouchBubble consumes it by
     * switching to ACTION_MOVE and arming the repeat count.
     */
    private int mTouchBubbleX = 0, mTouchBubbleY = 0, mTouchBubbleAction = MotionEvent.ACTION_MOVE;
    private int mTouchBubbleRepeat = 0;
    private long mTouchBubbleTime = 0;
    
    private boolean mIsCreate2ndTouchBubble = false;
    private int m2ndTouchBubbleX = 0, m2ndTouchBubbleY = 0, m2ndTouchBubbleAction = MotionEvent.ACTION_UP;
    private int m2ndTouchBubbleRepeat = 0;
    
    //for calculateHorizonPosition
    private float mTimePeriod = 0, mTimePeriodInc = 0.01f;
    private float mAmplitude = MIN_AMPLITUDE;
    
    //for Mesh
    private static final int MESH_WIDTH = 40;
    private static final int MESH_HEIGHT = 1;
    private static final int COUNT = (MESH_WIDTH+1) * (MESH_HEIGHT+1);
    private final float[] mVerts = new float[COUNT*2];
    
    /**
     * Water body rectangle in the horizon-local frame: centred on x 0, with its top 40 px above
     * the bottom of the front strip so the two overlap.
     */
    private RectF mDstHorizonRect = new RectF();
    
    /**
     * mHorizonX/Y is the waterline centre in screen coordinates; the boat position and the mesh
     * are relative to it.
     */
    private float mHorizonX = 0, mHorizonY = 0;
    private int mHorizonH = 0, mHorizonW = 0;
    private float mBoatX = 0, mBoatY = 0;
    private int mBoatW = 0, mBoatH = 0;
    private float mBoatOffset = OFFSET_UNDEFINE;
    
    private RectF mBoatClip = new RectF();
    
    /**
     * Filled each run by Utils.Graph.calculateBoundingRect from the horizon centre, angle and
     * screen rect; createChargingBubble uses its bottom as the spawn depth and its left and right
     * extents to count side bubbles.
     */
    private Rect mContainRect = new Rect();
    private Rect mScreenRect = new Rect();
    
    public WaterBatteryPhysics() {
    }

    /**
     * Recycles and drops every bubble; clearing the shader makes the next onDraw build a new one.
     */
    public void onDestroy() {
        for (Bubble bubble : mBubbleList) {
            bubble.recycle();
        }
        mBubbleList.clear();
        
        mWaterShader = null;
    }

    public void setHorizonSize(int w, int h){
        mHorizonH = h;
        mHorizonW = w;
    }
    
    public void setBoatSize(int w, int h){
        mBoatH = h;
        mBoatW = w;
    }

    public void setContinueCreateChargingBubble(boolean bool) {
        // The test_force_charge setting keeps charging bubbles on whatever the argument is.
        if (ConfigLoader.getInstance().test_force_charge) {
            mIsCreateChargingBubble = true;
        } else {
            mIsCreateChargingBubble = bool;
        }
    }

    public void setContinueCreateTouchBubble(boolean bool) {
        mIsCreateTouchBubble = bool;
    }

    public void setContinueCreate2ndTouchBubble(boolean bool) {
        mIsCreate2ndTouchBubble = bool;
    }

    /**
     * The position is stored for every action. A down or move that starts a touch is turned into
     * ACTION_DOWN, and a pending ACTION_DOWN is not overwritten by later moves until
     * createTouchBubble consumes it. Any other action stops continuous creation, but an armed
     * burst still finishes.
     */
    public void setTouchBubbleCreatePostion(int x, int y, int action) {
        mTouchBubbleX = x;
        mTouchBubbleY = y;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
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
     * Unlike the first pointer, the position is only stored on down or move.
     */
    public void set2ndTouchBubbleCreatePostion(int x, int y, int action) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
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
     * Returns false only while the initial fill is running.
     */
    public boolean getIsDelayFPS() {
        return (mCurState != STATE_INITIAL);
    }
    
    public void run(long time) {
        float speedFactor;
        // A time earlier than or equal to the last frame is lifted to last + 1 ms.
        final long currentTime = Math.max(time, mPreviousTime+1);
        // A frame that took twice fix_ms_per_frame gives 2; a faster frame still counts as 1 and a
        // very long one is capped at 6, so a stall cannot make the motion jump too far.
        speedFactor = MyFloatMath.bound((currentTime - mPreviousTime) / ConfigLoader.getInstance().fix_ms_per_frame, 1.0f, 6.0f);
        
        mCurrentTime = currentTime;
        // Long division truncates: a 30 ms delta shows 33.
        mFPS = 1000 / (currentTime - mPreviousTime);
        
        float curDegree = mScreen.mScreenRotation;
        // During the fill the water follows the screen rotation directly; otherwise mDegree eases
        // toward the sensor angle.
        if (mCurState != STATE_INITIAL) {
            curDegree = increaseDegree(speedFactor);
        }
        // The angle relative to the screen; its cos and sin are reused to spawn and move bubbles
        // along the rotated vertical.
        final float horizonDegree = mScreen.eraseScreenOrientation(curDegree);
        final float horizonRadian = MyFloatMath.toRadians(horizonDegree);
        final float cos = FloatMath.cos(horizonRadian);
        final float sin = FloatMath.sin(horizonRadian);

        mScreenRect.set(0, 0, mScreen.mWidth, mScreen.mHeight);
        Utils.Graph.calculateBoundingRect(mHorizonX, mHorizonY, horizonDegree, mScreenRect, mContainRect);

        switch (mCurState) {
        case STATE_INITIAL:
            // The fill runs at full wave speed, so the amplitude is 8, and rises 4 px per speed
            // unit; reaching mWaterHeight schedules the first random burst and starts the decay.
            mTimePeriodInc = MAX_PERIODINC;
            mInitWaterHeight += speedFactor * 4;
            mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            
            if (mInitWaterHeight >= mWaterHeight) {
                mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
                changeState(STATE_OSCILLATE);
            }
            break;
        case STATE_PEACE:
            checkCreateBubble(cos, sin);
            break;
        case STATE_LEFT:
            // While the angle is still moving the boat drifts 3 px per speed unit; once
            // increaseDegree reports a zero step the wave begins to settle.
            mBoatX -= 3 * speedFactor;
            if (mDegreeIncrease == 0) {
                changeState(STATE_OSCILLATE);
            }
            checkCreateBubble(cos, sin);
            break;
        case STATE_RIGHT:
            mBoatX += 3 * speedFactor;
            if (mDegreeIncrease == 0) {
                changeState(STATE_OSCILLATE);
            }
            checkCreateBubble(cos, sin);
            break;
        case STATE_OSCILLATE:
            // The decay step is not scaled by speedFactor, so settling takes a fixed number of
            // frames, not a fixed time.
            mTimePeriodInc -= PERIODINCDEC;
            mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            
            if (mTimePeriodInc <= MIN_PERIODINC) {
                mTimePeriodInc = MIN_PERIODINC;
                mAmplitude = MIN_AMPLITUDE;
                changeState(STATE_PEACE);
            }
            checkCreateBubble(cos, sin);
            break;
        }

        // Scaling by speedFactor keeps the wave speed tied to elapsed time within the 1 to 6
        // clamp.
        mTimePeriod += mTimePeriodInc * speedFactor;
        
        // calculate horizon position
        calculateHorizonPosition();
        // x is centred on 0 because onDraw translates to mHorizonX; the bottom is replaced by the
        // clip bottom in onDraw when a body bitmap is given.
        mDstHorizonRect.left = -mHorizonW / 2;
        mDstHorizonRect.right = mHorizonW / 2;
        mDstHorizonRect.top = mHorizonH - 40;
        mDstHorizonRect.bottom = mScreen.mHeight - mHorizonY;
        //calculate mVerts
        prepareHorizonMesh(mHorizonW, mHorizonH, mVerts);
        
        //calculate boat position
        calculateBoatPosition(mHorizonW);
        
        // calculate all position of bubbles
        calculateAllBubblePositions(horizonRadian, cos, sin, speedFactor);

        // Stored last so the next run measures its delta from this frame.
        mPreviousTime = currentTime;
    }
    
    /**
     * Drawing order: water body, the melded front everywhere except the boat rect, the lower front
     * inside it, the boat, then the upper front inside the boat rect, so the surface both backs
     * and partly covers the boat.
     */
    public void onDraw(Canvas canvas, Bitmap bmpWaterFrontBelow, Bitmap bmpWaterFrontAbove, Bitmap bmpWaterFrontMeld, Bitmap bmpWaterBody, int bmpWaterBodyColor, Bitmap bmpboat, 
            Bitmap[] bmpBubbles, Bitmap[] bmpChargeBubbles, Paint p) {
        
        canvas.save();//save canvas1
        canvas.translate(mHorizonX, mHorizonY);
        // -1 tells drawBubbles to skip rotating charge bubbles, which holds during the fill.
        float bubble_degree = -1;
        //rotate canvas1
        if (mCurState != STATE_INITIAL) {
            canvas.rotate(-mScreen.eraseScreenOrientation(mDegree));
            bubble_degree = -mScreen.eraseScreenOrientation(mDegree);
        }
        
        // Returned in the translated and rotated frame, so its bottom reaches the lowest visible
        // point below the waterline.
        Rect clipbounds = canvas.getClipBounds();
        // Same box the boat bitmap is drawn into at the drawBitmap call: its top sits a third of
        // its height above mBoatY.
        mBoatClip.left = mBoatX - mBoatW/2;
        mBoatClip.top = mBoatY - mBoatH/3;
        mBoatClip.right = mBoatClip.left + mBoatW;
        mBoatClip.bottom = mBoatClip.top + mBoatH;
        
        if (bmpWaterBody != null) {
            mDstHorizonRect.bottom = clipbounds.bottom;
            
            final Paint p3 = Utils.Graph.sTmpPaint;
            
            if (mWaterShader == null) {
                mWaterShader = new BitmapShader(bmpWaterBody, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            mWaterLocalMatrix.reset();
            // Starts the texture tiles at the rectangle's left edge, not at the local origin.
            mWaterLocalMatrix.preTranslate(mDstHorizonRect.left, 0);
            mWaterShader.setLocalMatrix(mWaterLocalMatrix);
            p3.setShader(mWaterShader);
            canvas.drawRect(mDstHorizonRect, p3);
            
        } else {
            // Without a body bitmap, the clip area below the body top is filled with the solid
            // colour; the returned Rect is changed in place.
            clipbounds.top = mHorizonH - 40;
            final Paint p3 = Utils.Graph.sSystemPaintLowQuality;
            p3.setColor(bmpWaterBodyColor);
            canvas.drawRect(clipbounds, Utils.Graph.sSystemPaintLowQuality);
        }
        
        canvas.save(Canvas.CLIP_SAVE_FLAG);//save canvas2
        canvas.clipRect(mBoatClip, Region.Op.DIFFERENCE);
        canvas.drawBitmapMesh(bmpWaterFrontMeld, MESH_WIDTH, MESH_HEIGHT, mVerts, 0, null, 0, p);
        canvas.restore();//restore canvas2

        canvas.save(Canvas.CLIP_SAVE_FLAG);//save canvas3
        canvas.clipRect(mBoatClip);
        canvas.drawBitmapMesh(bmpWaterFrontBelow, MESH_WIDTH, MESH_HEIGHT, mVerts, 0, null, 0, p);
        canvas.restore();//restore canvas3
        
        canvas.drawBitmap(bmpboat, mBoatX - mBoatW/2, mBoatY - mBoatH/3, p);

        // This clip has no save of its own; the restore below undoes it along with the translation
        // and rotation, so bubbles and text are drawn in screen coordinates.
        canvas.clipRect(mBoatClip);
        canvas.drawBitmapMesh(bmpWaterFrontAbove, MESH_WIDTH, MESH_HEIGHT, mVerts, 0, null, 0, p);
        canvas.restore();//restore canvas1
        
        // Bubbles are not drawn during the fill, though run still moves them.
        if (mCurState != STATE_INITIAL) {
            drawBubbles(canvas, bmpBubbles, bmpChargeBubbles, bubble_degree);
        }
                
        if (ConfigLoader.getInstance().test_show_framerate) {
            drawText(canvas, Utils.Debug.RED);
        }
    }
    
    /**
     * Charge bubbles are turned by the same angle as the water frame before drawing. For other
     * types bitmapid comes from createBubble in the range 0..5, so bmpBubbles needs at least six
     * entries.
     */
    private void drawBubbles(Canvas canvas, Bitmap[] bmpBubbles, Bitmap[] bmpChargeBubbles, float degree) {
        for (Bubble b : mBubbleList) {
            if (b.type==Bubble.TYPE_CHARGE) {
                if (degree!=-1) {
                    b.m.preRotate(degree);
                }
                canvas.drawBitmap(bmpChargeBubbles[b.bitmapid], b.m, Utils.Graph.sSystemPaintLowQuality);
            } else {
                canvas.drawBitmap(bmpBubbles[b.bitmapid], b.m, Utils.Graph.sSystemPaintLowQuality);
            }
        }
    }
    
    /**
     * Debug overlay at fixed screen positions, x 10 and y 220 to 280.
     */
    public void drawText(Canvas canvas, Paint p) {
        mStringBuilder.setLength(0);
        canvas.drawText(mStringBuilder.append("mDegree:").append(mDegree).toString(),
                10, 220, p);
        mStringBuilder.setLength(0);
        canvas.drawText(mStringBuilder.append("mScreenDegree:")
                .append(mScreen.mScreenRotation).toString(), 10, 240, p);
        mStringBuilder.setLength(0);
        canvas.drawText(mStringBuilder.append("FPS:")
                .append(mFPS).toString(), 10, 260, p);
        mStringBuilder.setLength(0);
        canvas.drawText(mStringBuilder.append("Battery:")
                .append(mScreen.mBatteryLife).toString(), 10, 280, p);
    }
    
    /**
     * Once PEACE is reached, only a sensor change (to LEFT or RIGHT) or a screen rotation (to
     * INITIAL) leaves it; a tilt then passes through OSCILLATE back to PEACE.
     */
    private void changeState(int state) {
        switch (state) {
        case STATE_PEACE:
            if (mCurState != STATE_OSCILLATE) {
                return;
            }
            break;
        case STATE_OSCILLATE:
            if (mCurState == STATE_PEACE || mCurState == STATE_OSCILLATE) {
                return;
            }
            break;
        case STATE_INITIAL:
            // Restarting the fill snaps the water angle to the screen so no easing is drawn.
            mInitWaterHeight = 0;
            mDegree = mScreen.mScreenRotation;
            break;
        }
        
        mCurState = state;
    }
    
    /**
     * Linear map from wave speed to height; for example 0.0225 gives 3 + 5 × 0.0075 / 0.015 = 5.5.
     */
    private static float getCurrentAmplitude(float timePeriodInc) {
        return MIN_AMPLITUDE + (MAX_AMPLITUDE-MIN_AMPLITUDE)*(timePeriodInc-MIN_PERIODINC)/(MAX_PERIODINC-MIN_PERIODINC);
    }

    private void checkCreateBubble(float cos, float sin) {
        //check create charging bubble
        if (mCurrentTime >= mChargingBubbleTime && mIsCreateChargingBubble) {
            createChargingBubble(cos, sin);
            mChargingBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_DENSITY;
        }
        
        //check create random bubble
        if (mRandomBubbleRepeat <= 0 && mCurrentTime >= mRandomBubbleTime) {
            mRandomBubbleRepeat = DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES;
            mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
        } else if (mRandomBubbleRepeat > 0) {
            mRandomBubbleRepeat--;
            createRandomBubble(cos, sin);
        }
        
        //check create touch bubble
        if (mTouchBubbleRepeat > 0 || mTouchBubbleAction == MotionEvent.ACTION_DOWN
                || m2ndTouchBubbleRepeat > 0 || m2ndTouchBubbleAction == MotionEvent.ACTION_DOWN) {
            mTouchBubbleTime = mCurrentTime;
            createTouchBubble();
        } else if (mIsCreateTouchBubble && mCurrentTime >= mTouchBubbleTime) {
            mTouchBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_TOUCHBUBBLE_DELAY;
            createTouchBubble();
        }
    }
    
    /**
     * Spawns at mWaterHeight down the rotated vertical from the horizon centre, shifted sideways
     * by a uniform value in [-range/2, range/2); on a 720 × 1280 screen that is [-360, 360).
     */
    private void createRandomBubble(float cos, float sin) {
        final int range = Math.min(mScreen.mHeight, mScreen.mWidth);
        final int shift = range / 2;

        float x_offset = (float) Math.random() * range - shift;
        float x = mHorizonX + mWaterHeight * sin + x_offset * cos;
        float y = mHorizonY + mWaterHeight * cos - x_offset * sin;
        
        createBubble(x, y, Bubble.TYPE_RANDOM);
    }
    
    private void createChargingBubble(float cos, float sin) {
        // The main bubble sits at mContainRect.bottom straight down the rotated vertical.
        float y = mHorizonY + mContainRect.bottom * cos;
        float x = mHorizonX + mContainRect.bottom * sin;
        
        createBubble(x, y, Bubble.TYPE_CHARGE, 0);
        
        final int offset = 200;
        final int extra_offset = offset / 2;
        // Side counts: left = -500 gives (500 - 100) / 200 = 2 bubbles at 200 and 400 px; an
        // extent under 300 gives 0, since Java division truncates toward zero.
        int numLeft = (Math.abs(mContainRect.left) - extra_offset) / offset;
        int numRight = (Math.abs(mContainRect.right) - extra_offset) / offset;
        for (int i=1;i<=numLeft;i++) {
            float x_offset = x - offset*i*cos;
            float y_offset = y + offset*i*sin;
            createBubble(x_offset, y_offset, Bubble.TYPE_CHARGE, i);
        }
        for (int i=1;i<=numRight;i++) {
            float x_offset = x + offset*i*cos;
            float y_offset = y - offset*i*sin;
            createBubble(x_offset, y_offset, Bubble.TYPE_CHARGE, i);
        }
    }
    
    /**
     * The first call after ACTION_DOWN arms 5 repeats and each call uses one. While repeats
     * remain, the x shift (repeat << 4 & 0x111) is 16 for odd counts and 0 for even ones, and y
     * moves 1 for odd counts. The first pointer gets a bubble on every call at its last stored
     * position. The second pointer gets one only during its burst or while it is held.
     */
    private void createTouchBubble() {
        if (mTouchBubbleAction == MotionEvent.ACTION_DOWN) {
            mTouchBubbleAction = MotionEvent.ACTION_MOVE;
            mTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
        }
        mTouchBubbleRepeat--;
        if (mTouchBubbleRepeat > 0) {
            createBubble(mTouchBubbleX+(mTouchBubbleRepeat<<4&0x00000111), mTouchBubbleY+(mTouchBubbleRepeat&0x00000001), Bubble.TYPE_TOUCH);
        } else {
            createBubble(mTouchBubbleX, mTouchBubbleY, Bubble.TYPE_TOUCH);
        }

        if (m2ndTouchBubbleAction == MotionEvent.ACTION_DOWN) {
            m2ndTouchBubbleAction = MotionEvent.ACTION_MOVE;
            m2ndTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
        }
        m2ndTouchBubbleRepeat--;
        if (m2ndTouchBubbleRepeat > 0) {
            createBubble(m2ndTouchBubbleX+(m2ndTouchBubbleRepeat<<4&0x00000111), m2ndTouchBubbleY+(m2ndTouchBubbleRepeat&0x00000001), Bubble.TYPE_TOUCH);
        } else if (mIsCreate2ndTouchBubble) {
            createBubble(m2ndTouchBubbleX, m2ndTouchBubbleY, Bubble.TYPE_TOUCH);
        }
    }
    
    /**
     * The random id in [0, 1) picks the bitmap. For charge types it indexes CHARGEBUBBLEIDS
     * directly. For other types temp's parity sets the drift direction, temp % 3 picks a pair, and
     * temp % 8 < 3 picks the odd member, giving 0..5; for example temp 10 gives a positive drift
     * and index 3.
     */
    private final Bubble createBubble(float x, float y, int type) {
        final Bubble b;
        final float id = (float) Math.random();
        
        if (type==Bubble.TYPE_CHARGE) {
            int index = (int) (WaterBatteryPainting.CHARGEBUBBLEIDS.length * id);
            b = Bubble.obtain(id, x, y, type, index);
            mBubbleList.add(b);
        } else {
            int temp = (int) (WaterBatteryPainting.BUBBLEIDS.length * id*4);
            int id_shift = temp % 2;
            int id_index = temp % 3;
            id_index = (temp % 8) < 3 ? (id_index<<1 | 1) : (id_index<<1);
            
            b = Bubble.obtain(id, x, y, type, id_index);
            b.shift = id_shift < 1 ? ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (id_index+1+id) : -ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (id_index+1-id);
            mBubbleList.add(b);
        }

        return b;
    }
    
    private void createBubble(float x, float y, int type, int offset) {
        // Staggers the wobble start: i = 0, 1, 2, 3, 4 give 0, 2, 4, 1, 3.
        createBubble(x, y, type).offset = (offset<<1)%5;
    }
    
    private static void calculateBubblePostion(Bubble bubble, float cos, float sin, float speedFactor) {
        switch (bubble.type) {
        case Bubble.TYPE_CHARGE:
            // Charge bubbles rise straight up the rotated vertical; their speed grows by 0.10 per
            // frame, not scaled by speedFactor.
            bubble.speed += 0.10f;
            float offset = bubble.speed + ConfigLoader.BUBBLE_SPEED * speedFactor;
            float x = bubble.x - offset * sin;
            float y = bubble.y - offset * cos;
            bubble.set(x, y);
            bubble.setTranslate(x, y);
            break;
        case Bubble.TYPE_RANDOM:
        case Bubble.TYPE_TOUCH:
            // Larger bitmap indices and ids accelerate faster.
            bubble.speed += ConfigLoader.BUBBLE_VERTICAL_ACCELARATION * (bubble.bitmapid+1+bubble.id);
            offset = (10.0F + bubble.speed) * speedFactor;
            x = bubble.x - offset * sin;
            y = bubble.y - offset * cos;
            // The stored position excludes the sideways wobble, which is only added to the draw
            // matrix, so the wobble does not build up.
            bubble.set(x, y);
            
            // The wobble bounces between about ±(bitmapid + 1) × 5 by flipping the drift sign once
            // it passes the bound.
            final int max = (bubble.bitmapid + 1)*5;
            if (bubble.offset > max || bubble.offset < -max){
                bubble.shift = -bubble.shift;
            }

            bubble.offset += bubble.shift;
            x += cos * bubble.offset;
            y -= sin * bubble.offset;
            bubble.setTranslate(x, y);
            break;
        default:
            // Other types rise 10 px per speed unit with an 8 px sideways sine driven by
            // wall-clock milliseconds.
            final float time = (System.currentTimeMillis() % 1000000L);
            offset = 10.0f * speedFactor;
            float offset2 = 8.0f * FloatMath.sin(time + bubble.id * MyFloatMath.PI);
            x =  bubble.x - offset * sin + offset2 * cos;
            y =  bubble.y - offset * cos - offset2 * sin;
            bubble.set(x, y);
            bubble.setTranslate(x, y);
            break;
        }
    }
    
    private void calculateAllBubblePositions(float horizonRadian, float cos, float sin, float speedFactor) {
        // trans_Y is the bubble's distance down the rotated vertical from the horizon centre. At
        // angle 0 it is bubble.y - mHorizonY, so with a strip 80 px high a bubble is removed once
        // it is within 40 px below the centre line or above it. The iterator's remove keeps the
        // loop valid while removing.
        final float waterHeight = mHorizonH>>1;
        float trans_Y;
        
        Iterator<Bubble> itr = mBubbleList.iterator();
        while (itr.hasNext()) {
            Bubble bubble = itr.next();
            calculateBubblePostion(bubble, cos, sin, speedFactor);
            trans_Y = -(bubble.x - mHorizonX)*FloatMath.sin(-horizonRadian) + (bubble.y - mHorizonY)*FloatMath.cos(-horizonRadian);
            if (trans_Y<=waterHeight) {
                bubble.recycle();
                itr.remove();
            }
        }
    }
    
    /**
     * The first call only records x; later calls move the boat by the change in x.
     */
    public void moveBoatPosition(float touchx) {
        if (mBoatOffset <= OFFSET_UNDEFINE) {
            mBoatOffset = touchx;
        } else {
            mBoatX += touchx - mBoatOffset;
            mBoatOffset = touchx;
        }
    }
    
    private void calculateBoatPosition(float width) {
        // Clamped to ± (half the shorter side − half the boat); 720 wide with a 100 px boat gives
        // [-310, 310].
        final int halfSurfaceWidth = Math.min(mScreen.mHeight, mScreen.mWidth)>>1;
        final int halfBoatWidth = mBoatW/2;
        
        if (mBoatX < -halfSurfaceWidth+halfBoatWidth) {
            mBoatX = -halfSurfaceWidth+halfBoatWidth;
        } else if (mBoatX > halfSurfaceWidth-halfBoatWidth) {
            mBoatX = halfSurfaceWidth-halfBoatWidth;
        }

        // Maps the boat x to a mesh column using the same phase formula as prepareHorizonMesh, so
        // mBoatY equals the surface height there; mBoatX 0 lands on column 20, the middle vertex.
        float boatX = mBoatX*MESH_WIDTH/width + MESH_WIDTH/2;
        float bPY = boatX / MESH_WIDTH + mTimePeriod;
        float bTY = WAVE_CONST * bPY;
        mBoatY = mAmplitude * FloatMath.sin(bTY);
    }
    
    /**
     * Steps mDegree toward the sensor angle by a step from getAppropriateIncValue scaled by
     * speedFactor. mDegreeIncrease drops to zero only on the run after the target is reached, and
     * the LEFT and RIGHT states wait for that.
     */
    private float increaseDegree(float speedFactor) {
        if (mScreen.mSensorOrientation != mDegree) {
            float differ = MyFloatMath.getCircleDegreeDiffer(mScreen.mSensorOrientation, mDegree);
            mDegreeIncrease = MyFloatMath.getAppropriateIncValue(differ, MAX_DEGREEINC, MIN_DEGREEINC, FACTOR_DEGREEINC);
            float degreeinc = mDegreeIncrease * speedFactor;
            
            // snap to the target once the remaining difference fits in one step (unit: deg)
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
    
    private void prepareHorizonMesh(float width, float height, float[] verts) {
        // Columns span -width/2 to width/2 (800 px gives 20 px spacing). Both rows get the same
        // sine offset, so each column keeps the full strip height.
        int index = 0;
        for (int y = 0; y <= MESH_HEIGHT; y++) {
            float fy = height * y / MESH_HEIGHT;
            for (int x = 0; x <= MESH_WIDTH; x++) {
                float fx = (x-MESH_WIDTH/2) * width / MESH_WIDTH;
                float pX = x;
                float pY = pX / MESH_WIDTH + mTimePeriod;

                float tY = WAVE_CONST * pY;

                float tempfy = (y > MESH_HEIGHT) ? height : fy + mAmplitude * FloatMath.sin(tY);

                verts[index * 2 + 0] = fx;
                verts[index * 2 + 1] = tempfy;
                index += 1;
            }
        }
    }
    
    /**
     * A non-static inner class: its callbacks read and write the outer mDegree, mTimePeriodInc,
     * mAmplitude and mCurState and call changeState.
     */
    class DeviceEnvironment {
        
        int mHeight = Utils.System.DEFAULT_SCREEN_HEIGHT, mWidth = Utils.System.DEFAULT_SCREEN_WIDTH,
                mStatusbarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT, mBatteryLife = 100;
        int mScreenRotation = 0, mSensorOrientation = 0;
        
        final void onBatteryChanged(int level) {
            if (ConfigLoader.getInstance().test_default_battery >= 0) {
                mBatteryLife = ConfigLoader.getInstance().test_default_battery;
            } else {
                // Clamped to 5..97 (100 becomes 97) unless the test_default_battery setting is 0
                // or more.
                mBatteryLife = MyFloatMath.bound(level, 5, 97);
            }
        }
        
        final void onScreenRotationChanged(int curOrientation) {
            mScreenRotation = curOrientation;
            // Any rotation restarts the fill animation.
            changeState(STATE_INITIAL);
        }
        
        final void onSensorOrientationChanged(int rotation) {
            if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                // An unknown reading falls back to the screen rotation.
                mSensorOrientation = mScreenRotation;
            } else {
                mSensorOrientation = rotation;
            }
            float differ = MyFloatMath.getCircleDegreeDiffer(mSensorOrientation, mDegree);
            // The tilt can only raise the wave speed, never lower it, and the amplitude follows.
            float tempinc = Math.abs(MyFloatMath.getAppropriateIncValue(differ, MAX_PERIODINC, MAX_PERIODINC-0.01f, 0.001f));
            if (tempinc > mTimePeriodInc) {
                mTimePeriodInc = tempinc;
                mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            }
            
            if (mCurState != STATE_INITIAL) {
                // Every reading outside the fill moves to LEFT or RIGHT, even a zero difference
                // (LEFT). This wakes PEACE, and the state settles again once the angle stops.
                if (differ >= 0) {
                    changeState(STATE_LEFT);
                } else {
                    changeState(STATE_RIGHT);
                }
            }
        }
        
        /**
         * Only stores the values; no state change or fill restart.
         */
        final void onSurfaceChanged(int width, int height, int degree, int statusbarHeight) {
            mHeight = height;
            mWidth = width;
            mScreenRotation = degree;
            mStatusbarHeight = statusbarHeight;
        }
        
        /**
         * All three angles are aligned so the first frames show no easing.
         */
        final void onSurfaceCreated(int screenOrientation) {
            mScreenRotation = screenOrientation;
            mSensorOrientation = screenOrientation;
            mDegree = screenOrientation;
        }
        
        /**
         * Plain subtraction without wrapping to 0..360.
         */
        final float eraseScreenOrientation(float degree) {
            return (degree - mScreenRotation);
        }
        
        void calculateWaterFront() {
            final int half_height = mHeight>>1, half_width = mWidth>>1;
            final int margin = ConfigLoader.WATER_DEPTH_BOUND, oridiff = 50;
            final int maxDiffHeight = half_height - mStatusbarHeight - margin;
            final int maxDiffWidth = half_width - mStatusbarHeight - margin;
            final int diff = Math.abs(mBatteryLife - oridiff);
            // For example, height 800 and status bar 25 give maxDiffHeight = 400 - 25 - 30 = 345;
            // battery 80 gives 345*30/50 = 207.
            final int diffHeight = (maxDiffHeight * diff / 50);
            final int diffWidth = (maxDiffWidth * diff / 50);
            int offset;
            float radian;
            
            // With the example above, battery 80 sets the fill target to 207 + 400 = 607 px from
            // the bottom, so the fill ends at y 193.
            if (mCurState == STATE_INITIAL) {
                mHorizonX = half_width;
                mHorizonY = mHeight - mInitWaterHeight;
                mWaterHeight = (mBatteryLife >= 50 ? diffHeight : -diffHeight) + half_height;
            } else {
                // Below 50 % the offset turns 180°, moving the centre the other way. At angle 0,
                // battery 80 gives y = 400 - 207 = 193, matching the fill's end; battery 20 gives
                // 400 + 207 = 607.
                offset = (mBatteryLife >= 50) ? 0 : 180;
                radian = MyFloatMath.toRadians(mDegree - mScreenRotation + offset);
                mHorizonX = half_width - FloatMath.sin(radian) * (diffWidth);
                mHorizonY = half_height - FloatMath.cos(radian) * (diffHeight);
            }
        }
    }
}
