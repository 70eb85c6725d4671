/*
 * A 1280 by 1280 textured quad anchored at its top-left corner and extending down to y = -1280.
 * The lower row takes texture v = 1 and the upper row v = 0.
 */
package com.teltario.livewallpaper.gl;

public class GLBackgroundItem extends GLSprites {

    public GLBackgroundItem() {
        setSize(1280, 1280);

        final float width = mWidth;
        final float height = mHeight;

        mGrid = new Grid(2, 2, false);

        mGrid.set(0, 0, 0.0F, -height, 0.0F, 0.0F, 1.0F, null);
        mGrid.set(1, 0, width, -height, 0.0F, 1.0F, 1.0F, null);
        mGrid.set(0, 1, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, null);
        mGrid.set(1, 1, width, 0.0F, 0.0F, 1.0F, 0.0F, null);
    }
}
