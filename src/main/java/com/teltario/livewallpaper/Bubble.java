/*
 * Describes one bubble sprite (position, drawable index, kind, motion values and a transform
 * matrix) and keeps a pool of spare instances. Callers get bubbles from obtain, which reuses a
 * pooled one or builds a new one, and return them with recycle. The pool is a singly linked list
 * through mNext, guarded by sCacheLock and capped at MAX_RECYCLED entries. releaseCache drops the
 * whole list at once.
 */
package com.teltario.livewallpaper;

import android.graphics.Matrix;

public class Bubble {
	// -----------------------------------------
	// Constants
	// -----------------------------------------

	public static final int bound = 5;
	public static final int TYPE_CHARGE = 0;
	public static final int TYPE_RANDOM = 1;
	public static final int TYPE_TOUCH = 2;

	// -----------------------------------------
	// Data members
	// -----------------------------------------

	public float id = 0;
	public int type = TYPE_CHARGE;
	public int bitmapid = 0;
	public float x = 0;
	public float y = 0;
	public Matrix m = new Matrix();
	public float speed = 0;
	public float offset = 0;
	public float shift = 0.5f;

	// -----------------------------------------
	// Cache feature
	// -----------------------------------------

	private static final int MAX_RECYCLED = 200;
	private static int sCacheUsed = 0;
	private static int[] sCacheLock = new int[1];
	private static Bubble sCache = null;
	private boolean mRecycled = false;
	private Bubble mNext = null;

	/**
	 * Takes the list head when there is one. Every field is reassigned and the matrix reset so
	 * nothing from the bubble's earlier use carries over, and mNext is cleared to detach it from
	 * the list.
	 */
	public static Bubble obtain(float id, float x, float y, int type,
			int bitmapid) {
		Bubble tmp = null;
		synchronized (sCacheLock) {
			if (sCache == null) {
				tmp = new Bubble(id, x, y, type, bitmapid);
			} else {
				tmp = sCache;
				sCache = sCache.mNext;
				sCacheUsed--;
				tmp.mNext = null;
				tmp.mRecycled = false;
				tmp.id = id;
				tmp.bitmapid = bitmapid;
				tmp.x = x;
				tmp.y = y;
				tmp.type = type;
				tmp.speed = 0;
				tmp.offset = 0;
				tmp.shift = 0.5f;
				tmp.m.reset();
			}
		}
		return tmp;
	}

	public static void releaseCache() {
		synchronized (sCacheLock) {
			sCache = null;
			sCacheUsed = 0;
		}
	}

	// -----------------------------------------
	// Functions
	// -----------------------------------------

	private Bubble(float id, float x, float y, int type, int bitmapid) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.type = type;
		speed = 0;
		offset = 0;
		shift = 0.5f;
		this.bitmapid = bitmapid;
	}

	/**
	 * Pushing one bubble twice would make the list loop, so mRecycled guards against it. Once 200
	 * are pooled, the bubble is simply not kept and its flag stays false.
	 */
	public void recycle() {

		if (mRecycled) {
			return;
		}

		synchronized (sCacheLock) {
			if (sCacheUsed < MAX_RECYCLED) {
				sCacheUsed++;
				mRecycled = true;
				mNext = sCache;
				sCache = this;
			}
		}
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setTranslate(float dx, float dy) {
		m.reset();
		m.setTranslate(dx, dy);
	}
}
