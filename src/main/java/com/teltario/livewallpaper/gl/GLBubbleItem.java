/*
 * A square or rectangular bubble quad centred on its origin, sized to one bubble image. The
 * drawable resource id is stored in mDrawableId, which stays -1 only if the constructor is
 * bypassed.
 */
package com.teltario.livewallpaper.gl;

public class GLBubbleItem extends GLSprites {
    public int mDrawableId = -1;

    public GLBubbleItem(int drawableId, float width, float height) {
        setSize(width, height);
        setDrawable(drawableId);

        final float half_width = mWidth / 2.0F;
        final float half_height = mHeight / 2.0F;

        mGrid = new Grid(2, 2, false);

        // Lower corners take v = 1 and upper corners v = 0, so the image is not flipped vertically
        // in the y-up GL frame.
        mGrid.set(0, 0, -half_width, -half_height, 0.0F, 0.0F, 1.0F, null);
        mGrid.set(1, 0, half_width, -half_height, 0.0F, 1.0F, 1.0F, null);
        mGrid.set(0, 1, -half_width, half_height, 0.0F, 0.0F, 0.0F, null);
        mGrid.set(1, 1, half_width, half_height, 0.0F, 1.0F, 0.0F, null);
    }

    private void setDrawable(int drawableId) {
        mDrawableId = drawableId;
    }
}
