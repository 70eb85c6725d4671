/*
 * Checks Grid's triangle indices per cell and which coordinates setVertexs keeps, reading its
 * buffers directly.
 */
package com.teltario.livewallpaper.gl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Test
    public void twoTrianglesCoverEachCell() {
        Grid grid = new Grid(3, 2, false);
        assertEquals(12, grid.mIndexCount);
        for (int cell = 0; cell < 2; cell++) {
            Set<Short> corners = new HashSet<Short>();
            for (int k = 0; k < 6; k++) {
                corners.add(grid.mIndexBuffer.get(cell * 6 + k));
            }
            // Rows hold three vertices, so cell 0 uses vertices 0, 1, 3, 4 and cell 1 uses 1, 2,
            // 4, 5; triangle order is not checked.
            assertEquals(new HashSet<Short>(Arrays.asList((short) cell, (short) (cell + 1), (short) (cell + 3),
                    (short) (cell + 4))), corners);
        }
    }

    @Test
    public void setVertexsKeepsTheFlaggedCoordinates() {
        Grid grid = new Grid(3, 2, false);
        grid.set(1, 1, 5, 6, 7, 0.5f, 0.25f, null);
        grid.setVertexs(1, 1, true, 0, false, 9, true, 0);
        // Vertex (1, 1) is 1 + 1 * 3 = 4, so x, y, z sit at 12 to 14; the true flags kept 5 and 7,
        // the false one took 9.
        assertEquals(5, grid.mVertexBuffer.get(12), 0);
        assertEquals(9, grid.mVertexBuffer.get(13), 0);
        assertEquals(7, grid.mVertexBuffer.get(14), 0);
        assertEquals(0.25f, grid.mTexCoordBuffer.get(9), 0);
    }
}
