/*
 * Base for textured quads drawn through a Grid. It holds size, texture name, a world offset, a
 * local offset and a 2D angle. draw binds the texture and loads identity on the modelview. It then
 * translates to the world point, rotates about z and translates by the local offset before drawing
 * the grid. Each sprite's placement therefore does not depend on matrices left by earlier items.
 */
package com.teltario.livewallpaper.gl;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLSprites {

    Grid mGrid;
    float mAngle2D;
    float mX;
    float mY;
    float mZ;
    float mWorldX;
    float mWorldY;
    /**
     * GL_INVALID_VALUE and -1 mark no texture; draw does nothing until setTexture supplies another
     * name.
     */
    int mTexture = GL10.GL_INVALID_VALUE;
    float mWidth;
    float mHeight;

    void draw(GL10 gl) {
        draw(gl, mTexture);
    }

    void draw(GL10 gl, int texture) {
        // Nothing is drawn until a grid exists and a texture name has been set.
        if (mGrid != null && texture != GL10.GL_INVALID_VALUE && texture != -1) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            gl.glPushMatrix();
            // Identity is loaded inside the push, so the pop restores the caller's matrix.
            gl.glLoadIdentity();

            gl.glTranslatef(mWorldX, mWorldY, 0);
            // Rotation sits between the two translations, so the sprite turns about its world
            // point and its local offset turns with it.
            gl.glRotatef(mAngle2D, 0.0F, 0.0F, 1.0F);
            gl.glTranslatef(mX, mY, mZ);
            mGrid.draw(gl, true, false);

            gl.glPopMatrix();
        }
    }

    void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    void setTexture(int textureName) {
        mTexture = textureName;
    }

    void moveToWorld(float x, float y) {
        mWorldX = x;
        mWorldY = y;
    }

    /**
     * Sets the local offset and angle; the world offset is kept until moveToWorld changes it.
     */
    void moveTo(float x, float y, float z, float rotate2d) {
        mX = x;
        mY = y;
        mZ = z;
        mAngle2D = rotate2d;
    }
}
