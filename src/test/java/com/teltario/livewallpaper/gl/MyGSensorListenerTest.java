/*
 * Feeds one GSensorJitterFilter with threshold 1 a sequence of readings; each result depends on
 * the readings before it.
 */
package com.teltario.livewallpaper.gl;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import org.junit.Test;

public class MyGSensorListenerTest {

    @Test
    public void jitterFilterIgnoresOneDegreeStepsThatStartOrReverseATurn() {
        MyGSensorListener.GSensorJitterFilter filter = new MyGSensorListener.GSensorJitterFilter(1);
        assertEquals(30, filter.watch(30));
        assertEquals(31, filter.watch(31));
        // From 31, a one-degree step back to 30 is held; the two-degree step to 29 then passes.
        assertEquals(31, filter.watch(30));
        assertEquals(29, filter.watch(29));
        assertEquals(29, filter.watch(29));
        // Likewise 29 to 30 is held.
        assertEquals(29, filter.watch(30));
        assertEquals(35, filter.watch(35));
        assertEquals(-1, filter.watch(OrientationEventListener.ORIENTATION_UNKNOWN));
        assertEquals(-1, filter.watch(34));
        assertEquals(0, filter.watch(0));
        assertEquals(359, filter.watch(359));
    }
}
