package com.teltario.livewallpaper.gl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base type for items that render themselves through a GL10 context in draw.
 */
public abstract class GLDrawItem {

    /** 描画 */
    public abstract void draw(GL10 gl);
}
