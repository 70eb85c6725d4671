/*
 * Loads and owns the bitmaps for the water scene, and draws each frame by tiling the background
 * down the screen and handing the rest to WaterBatteryPhysics.onDraw. The constructor sets the
 * decode sample size before loading, then passes the sizes of the surface and boat images to the
 * physics object. onDestory recycles every bitmap, after which doDraw must not be called.
 */
package com.teltario.livewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class WaterBatteryPainting {

	// -----------------------------------------
	// Constants
	// -----------------------------------------

	static final String TAG = "WaterBatteryPainting";

	// -----------------------------------------
	// Resource data members
	// -----------------------------------------

	Context mContext;

	/**
	 * Three sizes, small, medium and big, each in two variants, decoded in this order into
	 * mBmpBubbles.
	 */
	static final int[] BUBBLEIDS = {

	R.drawable.bubble1_small1, R.drawable.bubble_small1,
			R.drawable.bubble1_medium, R.drawable.bubble_medium,
			R.drawable.bubble1_big, R.drawable.bubble_big };

	/**
	 * Later sets repeat more often across the 20 entries: set 1 appears once and set 6 six times.
	 * Each entry is decoded on its own, so repeated ids become separate bitmaps.
	 */
	static final int[] CHARGEBUBBLEIDS = { R.drawable.white_bubble_sets_1,
			R.drawable.white_bubble_sets_2, R.drawable.white_bubble_sets_2,
			R.drawable.white_bubble_sets_3, R.drawable.white_bubble_sets_3,
			R.drawable.white_bubble_sets_3, R.drawable.white_bubble_sets_4,
			R.drawable.white_bubble_sets_4, R.drawable.white_bubble_sets_4,
			R.drawable.white_bubble_sets_4, R.drawable.white_bubble_sets_5,
			R.drawable.white_bubble_sets_5, R.drawable.white_bubble_sets_5,
			R.drawable.white_bubble_sets_5, R.drawable.white_bubble_sets_6,
			R.drawable.white_bubble_sets_6, R.drawable.white_bubble_sets_6,
			R.drawable.white_bubble_sets_6, R.drawable.white_bubble_sets_6,
			R.drawable.white_bubble_sets_6 };

	// -----------------------------------------
	// Bitmap data members
	// -----------------------------------------

	private Bitmap mBmpWater;
	private Bitmap mBmpBG;
	private Bitmap mBmpSplitWater;
	private Bitmap mBmpSurfaceAbove;
	private Bitmap mBmpSurfaceBelow;
	private Bitmap mBmpBoat;
	private Bitmap mBmpSurfaceMeld;
	private Bitmap[] mBmpBubbles;
	private Bitmap[] mBmpChargeBubbles;

	// -----------------------------------------
	// Functions
	// -----------------------------------------

	public WaterBatteryPainting(Context ctx, WaterBatteryPhysics physics) {
		mContext = ctx;
		// Must precede loadBitmaps because the sample size goes into the shared options that every
		// decode uses. The physics sizes in turn need the decoded bitmaps.
		loadConfig();
		loadBitmaps(ctx, Utils.System.getDisplayWidth(ctx),
				Utils.System.getDisplayHeight(ctx));
		physics.setHorizonSize(mBmpSurfaceBelow.getWidth(),
				mBmpSurfaceBelow.getHeight());
		physics.setBoatSize(mBmpBoat.getWidth(), mBmpBoat.getHeight());
	}

	private void loadConfig() {
		BitmapFactory.Options opts = Utils.Graph.sSystemBitmapOptions;
		// Writes into the static options shared through Utils.Graph, so every later decode with
		// them uses this sample size.
		opts.inSampleSize = ConfigLoader.getInstance().bitmap_sample_size;
	}

	private void loadBitmaps(Context ctx, int destwidth, int destheight) {
		Resources res = ctx.getResources();
		BitmapFactory.Options opts = Utils.Graph.sSystemBitmapOptions;

		mBmpWater = BitmapFactory.decodeResource(res, R.drawable.water_body_re,
				opts);
		// Decoded from the same resource as mBmpWater; doDraw reads only its pixel at (0, 0) as a
		// color.
		mBmpSplitWater = BitmapFactory.decodeResource(res,
				R.drawable.water_body_re, opts);
		mBmpBG = BitmapFactory.decodeResource(res, R.drawable.background, opts);
		mBmpSurfaceAbove = BitmapFactory.decodeResource(res,
				R.drawable.water_surface_above_re, opts);
		mBmpSurfaceBelow = BitmapFactory.decodeResource(res,
				R.drawable.water_surface_below_re, opts);
		// A mutable copy of the below-surface image with the above-surface image drawn over it at
		// the origin, giving one combined surface bitmap.
		mBmpSurfaceMeld = mBmpSurfaceBelow.copy(
				mBmpSurfaceBelow.getConfig(), true);

		Canvas meldCanvas = new Canvas(mBmpSurfaceMeld);
		meldCanvas.drawBitmap(mBmpSurfaceAbove, 0, 0,
				Utils.Graph.sSystemPaintLowQuality);
		mBmpBoat = BitmapFactory.decodeResource(res, R.drawable.ice_cube, opts);
		mBmpBubbles = new Bitmap[BUBBLEIDS.length];
		for (int i = 0; i < BUBBLEIDS.length; i++) {
			mBmpBubbles[i] = BitmapFactory.decodeResource(res, BUBBLEIDS[i],
					opts);
		}
		mBmpChargeBubbles = new Bitmap[CHARGEBUBBLEIDS.length];
		for (int i = 0; i < CHARGEBUBBLEIDS.length; i++) {
			mBmpChargeBubbles[i] = BitmapFactory.decodeResource(res,
					CHARGEBUBBLEIDS[i], opts);
		}
	}

	public void doDraw(Canvas canvas, WaterBatteryPhysics physics) {

		// ---draw BG
		int h = physics.mScreen.mHeight;
		int bg_h = mBmpBG.getHeight();

		// Tiles from the top in steps of the image height until the screen height is covered; the
		// last tile may run past the bottom.
		for (int i = 0; i < h; i += bg_h) {
			canvas.drawBitmap(mBmpBG, 0, i, Utils.Graph.sSystemPaintLowQuality);
		}

		physics.onDraw(canvas, mBmpSurfaceBelow, mBmpSurfaceAbove,
				mBmpSurfaceMeld, mBmpWater,
				mBmpSplitWater.getPixel(0, 0), mBmpBoat, mBmpBubbles,
				mBmpChargeBubbles, Utils.Graph.sSystemPaint);

	}

	public void onDestory() {

		if (mBmpWater != null)
			mBmpWater.recycle();
		if (mBmpBG != null)
			mBmpBG.recycle();
		if (mBmpSplitWater != null)
			mBmpSplitWater.recycle();

		if (mBmpSurfaceAbove != null)
			mBmpSurfaceAbove.recycle();
		if (mBmpSurfaceBelow != null)
			mBmpSurfaceBelow.recycle();

		if (mBmpBoat != null)
			mBmpBoat.recycle();
		if (mBmpSurfaceMeld != null)
			mBmpSurfaceMeld.recycle();

		for (Bitmap b : mBmpBubbles) {
			b.recycle();
		}

		for (Bitmap b : mBmpChargeBubbles) {
			b.recycle();
		}
	}

}
