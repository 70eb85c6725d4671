package com.teltario.livewallpaper.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A w x h grid of vertices with texture coordinates, drawn as two triangles over each of its
 * (w-1) x (h-1) cells. Vertex (i, j) is stored at j * w + i.
 */
public class Grid {

    final int mW;
    final FloatBuffer mVertexBuffer;
    final FloatBuffer mTexCoordBuffer;
    final FloatBuffer mColorBuffer;
    final ShortBuffer mIndexBuffer;
    final int mIndexCount;

    /**
     * The data is always held as floats; no caller asks for fixed point.
     */
    public Grid(int w, int h, boolean useFixedPoint) {
        mW = w;
        mVertexBuffer = MyGLUtils.makeFloatBuffer(new float[w * h * 3]);
        mTexCoordBuffer = MyGLUtils.makeFloatBuffer(new float[w * h * 2]);
        mColorBuffer = MyGLUtils.makeFloatBuffer(new float[w * h * 4]);

        mIndexCount = (w - 1) * (h - 1) * 6;
        mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int j = 0; j < h - 1; j++) {
            for (int i = 0; i < w - 1; i++) {
                // Corners of cell (i, j): a and b on row j, c and d on row j + 1.
                short a = (short) (j * w + i);
                short b = (short) (a + 1);
                short c = (short) (a + w);
                short d = (short) (c + 1);
                mIndexBuffer.put(a).put(b).put(c);
                mIndexBuffer.put(b).put(d).put(c);
            }
        }
        mIndexBuffer.position(0);
    }

    /**
     * Sets the position and texture coordinates of vertex (i, j); a null color leaves its colour.
     */
    public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
        final int index = j * mW + i;
        mVertexBuffer.put(index * 3, x).put(index * 3 + 1, y).put(index * 3 + 2, z);
        mTexCoordBuffer.put(index * 2, u).put(index * 2 + 1, v);
        if (color != null) {
            for (int k = 0; k < 4; k++) {
                mColorBuffer.put(index * 4 + k, color[k]);
            }
        }
    }

    /**
     * Moves vertex (i, j); a true keep flag leaves that coordinate as it is.
     */
    public void setVertexs(int i, int j, boolean keepX, float x, boolean keepY, float y, boolean keepZ, float z) {
        final int index = j * mW + i;
        if (!keepX) {
            mVertexBuffer.put(index * 3, x);
        }
        if (!keepY) {
            mVertexBuffer.put(index * 3 + 1, y);
        }
        if (!keepZ) {
            mVertexBuffer.put(index * 3 + 2, z);
        }
    }

    public void draw(GL10 gl, boolean useTexture, boolean useColor) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        if (useTexture) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
        }
        if (useColor) {
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        }
        gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    /**
     * Enables the client arrays, and texturing when asked, for the sprites drawn after it.
     */
    public static void beginDrawing(GL10 gl, boolean useTexture, boolean useColor) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (useTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        if (useColor) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }

    public static void endDrawing(GL10 gl) {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
