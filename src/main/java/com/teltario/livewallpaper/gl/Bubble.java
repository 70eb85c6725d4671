/*
 * Pooled bubble record shared between physics and drawing. obtain takes an instance from a singly
 * linked free list guarded by sCacheLock, or allocates one when the list is empty. recycle pushes
 * an instance back until the pool holds MAX_RECYCLED. releaseCache drops the whole list. Public
 * fields hold identity, kind, sprite index, position, drawn position and motion values.
 */
package com.teltario.livewallpaper.gl;

public class Bubble {
    public static final int TYPE_CHARGE = 0;
    public static final int TYPE_RANDOM = 1;
    public static final int TYPE_TOUCH = 2;
    private boolean mRecycled = false;
    private static final int MAX_RECYCLED = 200;
    /**
     * Array used only as the shared lock object for the static pool.
     */
    private static int[] sCacheLock = new int[1];
    private static int sCacheUsed = 0;
    private static Bubble sCache = null;

    private Bubble mNext = null;

    // constant value
    public static final int bound = 5;
    //id           0  1  2   3   4   5
    //original size:23 18 31 23 42 29 
    public static int[] BUBBLEIDS = {0, 1, 2, 3, 4, 5};
    /**
     * Sprite indexes for charging bubbles; bitmapid 0..19 selects an entry, and the repeats make
     * later sprites more likely to be chosen uniformly, e.g. 11 appears six times and 6 once.
     */
    public static int[] CHARGEBUBBLEIDS = {6, 7, 7, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11};

    /*
    アイテムを取得
     */
    public static Bubble obtain(float id, float x, float y, int type, int bitmapid) {
        // A reused bubble gets every field reset except tX and tY, which keep the previous owner's
        // values until setTranslate is called.
        synchronized (sCacheLock) {
            Bubble tmp;
            if (sCache == null) {
                tmp = new Bubble(id, x, y, type, bitmapid);
            } else {
                tmp = sCache;
                sCache = tmp.mNext;
                sCacheUsed--;

                tmp.mNext = null;
                tmp.mRecycled = false;
                tmp.id = id;
                tmp.bitmapid = bitmapid;
                tmp.x = x;
                tmp.y = y;
                tmp.type = type;
                tmp.speed = 0.0f;
                tmp.offset = 0.0f;
                tmp.shift = 0.5f;
            }

            return tmp;
        }
    }

    public static void releaseCache() {
        synchronized (sCacheLock) {
            sCache = null;
            sCacheUsed = 0;
        }
    }

    private Bubble(float id, float x, float y, int type, int bitmapid) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.type = type;
        speed = 0.0f;
        offset = 0.0f;
        shift = 0.5f;
        this.bitmapid = bitmapid;
    }

    /*
    キャッシュを再利用
     */
    public void recycle() {
        // The flag stops a second recycle from linking the same object into the list twice, which
        // would let obtain hand it out twice.
        if (mRecycled) {
            return;
        }

        synchronized (sCacheLock) {
            // Once 200 are pooled, extra bubbles are not linked and stay unflagged.
            if (sCacheUsed < MAX_RECYCLED) {
                sCacheUsed++;

                mRecycled = true;
                mNext = sCache;
                sCache = this;
            }
        }
    }

    public float id = 0.0f;
    public int type = 0;
    public int bitmapid = 0;
    public float x = 0.0f;
    public float y = 0.0f;
    /**
     * Drawn position, kept separate from x and y; GLBubbleItems reads only these.
     */
    public float tX = 0.0f;
    public float tY = 0.0f;
    public float speed = 0.0f;
    public float offset = 0.0f;
    public float shift = 0.5f;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setTranslate(float dx, float dy) {
        tX = dx;
        tY = dy;
    }

}
