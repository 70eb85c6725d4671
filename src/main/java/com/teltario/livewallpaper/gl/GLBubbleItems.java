/*
 * Draws a list of Bubble records using a table of twelve sprites: 0-5 for ordinary bubbles and
 * 6-11 for charging streams. draw(gl, list) stores the list, then each bubble's bitmapid is mapped
 * through Bubble.BUBBLEIDS or CHARGEBUBBLEIDS to a sprite. That sprite is repositioned and drawn
 * at once, so one sprite object serves many bubbles in a frame.
 */
package com.teltario.livewallpaper.gl;

import com.teltario.livewallpaper.R;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GLBubbleItems extends GLDrawItem {
    public GLBubbleItem[] mBubbleItem = new GLBubbleItem[12];
    private LinkedList<Bubble> mBubbleList;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Rotation applied only to charging bubbles, set through setRotate.
     */
    private float mAngle2D = 0;

    public GLBubbleItems() {
        //original size:23 18 31 23 42 29         
        mBubbleItem[0] = new GLBubbleItem(R.drawable.bubble1_small1, 23, 23);
        mBubbleItem[1] = new GLBubbleItem(R.drawable.bubble_small1, 18, 18);
        mBubbleItem[2] = new GLBubbleItem(R.drawable.bubble1_medium, 31, 31);
        mBubbleItem[3] = new GLBubbleItem(R.drawable.bubble_medium, 23, 23);
        mBubbleItem[4] = new GLBubbleItem(R.drawable.bubble1_big, 42, 40);
        mBubbleItem[5] = new GLBubbleItem(R.drawable.bubble_big, 29, 29);

        //original size:25 126 25 92 25 73 25 87 25 78 25 106
        mBubbleItem[6] = new GLBubbleItem(R.drawable.white_bubble_sets_1, 25, 126);
        mBubbleItem[7] = new GLBubbleItem(R.drawable.white_bubble_sets_2, 25, 92);
        mBubbleItem[8] = new GLBubbleItem(R.drawable.white_bubble_sets_3, 25, 73);
        mBubbleItem[9] = new GLBubbleItem(R.drawable.white_bubble_sets_4, 25, 87);
        mBubbleItem[10] = new GLBubbleItem(R.drawable.white_bubble_sets_5, 25, 78);
        mBubbleItem[11] = new GLBubbleItem(R.drawable.white_bubble_sets_6, 25, 106);

    }

    @Override
    public void draw(GL10 gl) {
        // mBubbleList is set only by draw(gl, list), so the one-argument draw relies on an earlier
        // call having supplied it.
        for (Bubble b : mBubbleList) {
            if (b.type == Bubble.TYPE_CHARGE) {
                //backing index saved id
                final int index = Bubble.CHARGEBUBBLEIDS[b.bitmapid];
                // Charging sprites pivot at the bubble's position and rotate by mAngle2D there; y
                // is flipped from top-down screen to bottom-up GL, e.g. height 800 and tY 100 give
                // 700.
                mBubbleItem[index].moveToWorld(b.tX, mScreenHeight - b.tY);
                mBubbleItem[index].moveTo(0.0F, 0.0F, 0.0F, mAngle2D);
                mBubbleItem[index].draw(gl);
            } else {
                final int index = Bubble.BUBBLEIDS[b.bitmapid];
                // Sprites 0-5 never get moveToWorld here, so their world offset stays zero and the
                // position goes into the local offset with no rotation.
                mBubbleItem[index].moveTo(b.tX, mScreenHeight - b.tY, 0.0F, 0.0F);
                mBubbleItem[index].draw(gl);
            }
        }
    }

    public void setRotate(float rotate2d) {
        mAngle2D = rotate2d;
    }

    public void draw(GL10 gl, LinkedList<Bubble> bubbleList) {
        mBubbleList = bubbleList;
        draw(gl);
    }

    public void setScreen(int width, int height) {
        // Only the height is read when drawing, to flip y.
        mScreenWidth = width;
        mScreenHeight = height;
    }
}
