/*
 * Water surface strip built as a mesh of 41 by 2 vertices, 2272 wide and 80 tall.
 * prepareHorizonMesh writes x, y pairs into mVerts, raising both rows by a sine wave that spans
 * two full periods across the width. loadMesh copies those values into the Grid, either with
 * texture coordinates or through setVertexs without them. The constructor runs both once with a
 * flat wave and texture assignment.
 */
package com.teltario.livewallpaper.gl;

import android.util.FloatMath;

public class GLSurfaceItem extends GLSprites {
    static final float WAVE_CONST = (float) (Math.PI * 4);
    static final int MESH_WIDTH = 40;
    static final int MESH_HEIGHT = 1;
    
    /**
     * 41 * 2 = 82 vertices, so mVerts holds 164 floats.
     */
    static final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
    final float[] mVerts = new float[COUNT << 1];

    public GLSurfaceItem() {
        mGrid = new Grid(MESH_WIDTH + 1, MESH_HEIGHT + 1, false);

        setSize(2272.0F, 80.0F);
        prepareHorizonMesh(0.0F, 0.0F);
        loadMesh(true);
    }

    public void loadMesh(boolean assign_texture) {
        final int w = MESH_WIDTH;
        final int h = MESH_HEIGHT;
        final float[] verts = mVerts;
        
        int index = 0;
        for (int j = 0; j <= h; j++) {
            for (int i = 0; i <= w; i++) {
                int idx2 = (index << 1);
                
                if (assign_texture) {
                    // y is lowered by mHeight so the top row sits at the wave height and the
                    // bottom row 80 below it; u runs i / 40 across the strip and the bottom row
                    // takes v = 1.
                    mGrid.set(i, j, verts[idx2], verts[idx2 + 1] - mHeight, 0.0F, (float) i / w, ((float) h - j) / h, null);
                } else {                
                    // This branch passes the shifted y to setVertexs and no texture coordinates.
                    mGrid.setVertexs(i, j, true, 0.0F, false, verts[idx2 + 1] - mHeight, true, 0.0F);
                }
                ++index;
            }
        }
    }

    
    void prepareHorizonMesh(final float period, final float amp) {
        final float w = mWidth;
        final float h = mHeight;
        final float[] verts = mVerts;

        int index  = 0;
        for (int y = 0; y <= MESH_HEIGHT; ++y) {
            final float fy = y * h / MESH_HEIGHT;
            
            for (int x = 0; x <= MESH_WIDTH; ++x) {
                // x is centred on zero: column 0 gives -20 * 2272 / 40 = -1136 and column 40 gives
                // 1136.
                final float fx = (x - MESH_WIDTH / 2) * w / MESH_WIDTH;
                
                // With period 0, column 5 gives theta π/2 (full amplitude) and column 10 gives π
                // (zero); period shifts the whole wave sideways.
                float theta = (x / (float) MESH_WIDTH + period) * WAVE_CONST;
                // y never exceeds MESH_HEIGHT, so both rows take the wave offset.
                final float f = (y > MESH_HEIGHT) ? h : fy + amp * FloatMath.sin(theta);

                int i = (index << 1);
                verts[i  ] = fx;
                verts[i+1] = f;
                
                ++index;
            }
        }
    }
}
