/*
 * A 2272 by 1235 quad that hangs below its origin, with its top edge at y = 0. draw repeats it
 * downward until it covers mBundaryHeight. It otherwise uses the same binding, identity and
 * transform order as GLSprites.
 */
package com.teltario.livewallpaper.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLWaterBodyItem extends GLSprites {
    float mBundaryHeight = 0.0F;

    public GLWaterBodyItem() {
        setSize(2272, 1235);

        final float width = mWidth;
        final float half_width = 0.5F * width;

        mGrid = new Grid(2, 2, false);
        mGrid.set(0, 0, -half_width, 0.0F, 0.0F, 0.0F, 0.0F, null);
        mGrid.set(0, 1, half_width, 0.0F, 0.0F, 1.0F, 0.0F, null);
        mGrid.set(1, 0, -half_width, -mHeight, 0.0F, 0.0F, 1.0F, null);
        mGrid.set(1, 1, half_width, -mHeight, 0.0F, 1.0F, 1.0F, null);
    }

    @Override
    void draw(GL10 gl, int texture) {
        if (mGrid != null && texture != GL10.GL_INVALID_VALUE && texture != -1) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            gl.glPushMatrix();
            gl.glLoadIdentity();

            gl.glTranslatef(mWorldX, mWorldY, 0);
            gl.glRotatef(mAngle2D, 0.0F, 0.0F, 1.0F);
            gl.glTranslatef(mX, mY, mZ);

            // Tiles are counted by accumulated height, e.g. a boundary of 2000 draws tiles at 0
            // and 1235 and stops at 2470; a boundary of zero or less draws nothing.
            for (int i = 0; i < mBundaryHeight; i += mHeight) {
                mGrid.draw(gl, true, false);
                // Each shift adds to the current matrix, so successive tiles stack end to end.
                gl.glTranslatef(0, -mHeight, 0);
            }

            gl.glPopMatrix();
        }
    }

    void setBundaryHeight(float bundaryHeight) {
        mBundaryHeight = bundaryHeight;
    }
}
