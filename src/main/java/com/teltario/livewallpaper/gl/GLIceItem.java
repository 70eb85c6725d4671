/*
 * A 324 by 226 quad centred on its origin that is drawn shifted down by a sixth of its height. It
 * also has helpers that place a floating item: calculateBoatX clamps a horizontal offset to the
 * screen's shorter side, and calculateBoatY follows the same sine wave GLSurfaceItem uses for its
 * mesh.
 */
package com.teltario.livewallpaper.gl;

import android.util.FloatMath;

public class GLIceItem extends GLSprites {
    public GLIceItem() {
        setSize(324, 226);

        final float half_width = mWidth / 2.0F;
        final float half_height = mHeight / 2.0F;

        mGrid = new Grid(2, 2, false);

        mGrid.set(0, 0, -half_width, -half_height, 0.0F, 0.0F, 1.0F, null);
        mGrid.set(1, 0, half_width, -half_height, 0.0F, 1.0F, 1.0F, null);
        mGrid.set(0, 1, -half_width, half_height, 0.0F, 0.0F, 0.0F, null);
        mGrid.set(1, 1, half_width, half_height, 0.0F, 1.0F, 0.0F, null);
    }

    @Override
    public void moveTo(float x, float y, float z, float rotate2d) {
        // Lowers the quad by 226 / 6, about 37.7, below the requested point.
        super.moveTo(x, y - mHeight / 6F, z, rotate2d);
    }
    
    public float calculateBoatX(int screen_width, int screen_height, float boat_x) {
        // Uses the shorter side so the limits hold in both orientations. For 1080 by 1920,
        // half_bound is 540 and half_boat is 113 (half of mHeight), giving limits of -427 and 427.
        final int bound = Math.min(screen_width, screen_height);
        final int half_bound = bound >> 1;
        final int half_boat = (int) (mHeight / 2);
        
        if (boat_x < -half_bound + half_boat) {
            boat_x = -half_bound + half_boat;
        } else if (boat_x > half_bound - half_boat) {
            boat_x = half_bound - half_boat;
        }

        return boat_x;
    }
    
    public float calculateBoatY(float period, float Amp, float boat_x, float surface_w) {
        // Maps an offset in surface units onto the mesh column scale, e.g. boat_x 0 with surface_w
        // 2272 gives column 20, the centre of 40.
        final float bx = boat_x * GLSurfaceItem.MESH_WIDTH / surface_w + GLSurfaceItem.MESH_WIDTH / 2;
        // Same phase formula as prepareHorizonMesh; with bx 20 and period 0, theta is 0.5 * 4π =
        // 2π, so y is 0.
        float theta = (bx / GLSurfaceItem.MESH_WIDTH + period) * GLSurfaceItem.WAVE_CONST;
        final float y = Amp * FloatMath.sin(theta);
        
        return y;
    }
}
