/*
 * Static helpers for a live wallpaper, grouped into nested classes. System reads the status bar
 * height, rotation and display size from a Context. Its RotationWatcher keeps a single callback
 * registered with the window manager and passes each rotation on to local listeners added through
 * enable. Graph builds shared bitmap options and paints once in a static initializer, and computes
 * the bounds of a rotated rectangle. Debug holds translucent paints and rectangle-drawing
 * shortcuts.
 */
package com.teltario.livewallpaper.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.WindowManager;

import com.teltario.livewallpaper.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Utils {

    static final boolean DEBUGV = false;

    static final class System {
        static final int DEFAULT_STATUS_BAR_HEIGHT = 25;
        static final int DEFAULT_SCREEN_WIDTH      = 320;
        static final int DEFAULT_SCREEN_HEIGHT     = 480;

        // Falls back to the default height when the resource cannot be read.
        static final int getStatusBarHeight(Context ctx)
        {
            // Any failure to read the dimension, including a missing resource, is swallowed and
            // this pixel value is returned instead.
            int height = DEFAULT_STATUS_BAR_HEIGHT;
            try {
                height = ctx.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            } catch (Exception ex) {}
            return height;
        }

        static final int getWindowOrientation(Context ctx)
        {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            // Returns one of the Surface.ROTATION_* constants for the default display.
            return wm.getDefaultDisplay().getRotation();
        }

        static final int getDisplayHeight(Context ctx)
        {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            // Display height and width come from the default display, so they follow its current
            // orientation and swap when it rotates.
            return wm.getDefaultDisplay().getHeight();
        }

        static final int getDisplayWidth(Context ctx)
        {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getWidth();
        }

        public static final class RotationWatcher
        {
            public static final String TAG = "RotationWatcher";
            /**
             * Null until the first getInstance call; every later call returns this same object.
             */
            public static RotationWatcher sSelf = null;

            private IRotationWatcher mRemoteWatcher = null;
            /**
             * Copy-on-write, so the dispatch loop iterates a snapshot and listeners added or
             * removed during a rotation callback cause no ConcurrentModificationException;
             * duplicates are allowed and get called once per entry.
             */
            private List<ILocalRotationWatcher> mLocalWatchers = new CopyOnWriteArrayList<ILocalRotationWatcher>();

            public static RotationWatcher getInstance() {
                if (sSelf == null) {
                    sSelf = new RotationWatcher();
                }
                return sSelf;
            }

            public void enable(ILocalRotationWatcher watcher)
            {
                // The listener is added before registration so it already receives rotations
                // reported right after watchRotation returns.
                mLocalWatchers.add(watcher);
                // Only the first successful enable registers with the window manager; later calls
                // just add to the local list.
                if (mRemoteWatcher == null)
                {
                    try {
                        mRemoteWatcher = new IRotationWatcher.Stub()
                        {
                            @Override
                            public void onRotationChanged(int rotation) throws RemoteException {
                                for (ILocalRotationWatcher w: mLocalWatchers)
                                    w.onRotationChanged(rotation);
                            }
                        };
                        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
                        windowManager.watchRotation(mRemoteWatcher, Display.DEFAULT_DISPLAY);
                    }
                    catch (Exception ex) {
                        Log.w(TAG, "Fail to register rotation watcher:" + ex.toString());
                        // Resetting to null lets a later enable try the registration again, and
                        // removing the listener keeps it from waiting on a callback that was never
                        // registered.
                        mRemoteWatcher = null;
                        mLocalWatchers.remove(watcher);
                    }
                }
            }

            public void disable(ILocalRotationWatcher watcher)
            {
                // Only the local listener is removed; the remote registration stays, so later
                // rotations still reach any remaining listeners.
                mLocalWatchers.remove(watcher);
            }

            public static interface ILocalRotationWatcher {
                // rotation = Surface.ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
                void onRotationChanged(int rotation);
            }
        }
    }

    static final class Graph {
        static final BitmapFactory.Options sSystemBitmapOptions;
        static final Paint   sSystemPaint;
        static final Paint   sSystemPaintLowQuality;
        static final Paint   sSystemPaintHighQuality;
        /**
         * Surfaces using this format have no alpha channel.
         */
        static final int     sSystemSurfaceFormat = PixelFormat.OPAQUE;

        static final Paint   sTmpPaint;

        /**
          * Resize bitmap and return resized bitmap version
          *
          * @param    bitmap    original bitmap
          * @param    newWidth  new Bitmap's width
          * @param    newHeight new Bitmap's height
          * @return   resized bitmap
          */
        static Bitmap resizedBitmap(Bitmap bitmap, int newWidth, int newHeight, boolean filter)
        {
            //start resizing
            Bitmap newBitmap   = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
            //resize complete, origin bitmap is not used and have to be recycle
            bitmap.recycle();
            //return resized bitmap
            return newBitmap;
        }

        // Get the associative rectangle after rotating R with pivot point (pivotX, pivotY)
        static void calculateBoundingRect(float pivotX, float pivotY, float degree, Rect R, Rect filledRect)
        {
            // The normalized degree picks a quadrant by integer division by 90, and the negated
            // angle gives the sine and cosine used below.
            degree = MyFloatMath.normalizedDegree(degree);
            float theta = MyFloatMath.toRadians(-degree);
            float COS = FloatMath.cos(theta);
            float SIN = FloatMath.sin(theta);

            // Edges are made relative to the pivot, and the result is written in these
            // pivot-relative coordinates without adding the pivot back.
            float o_left    = R.left   - pivotX;
            float o_top     = R.top    - pivotY;
            float o_right   = R.right  - pivotX;
            float o_bottom  = R.bottom - pivotY;

            float left, top, right, bottom;

            // Each quadrant pairs different corners so left stays the minimum and right the
            // maximum after rotation. For example, at 90 degrees SIN is -1 and COS about 0, so R =
            // (0,0,10,20) with pivot (0,0) gives left -20, top 0, right 0, bottom 10.
            switch ((int)degree / 90) {
                case 1 :
                    left   =  SIN*o_bottom + COS*o_right;
                    top    = -SIN*o_left   + COS*o_bottom;
                    right  =  SIN*o_top    + COS*o_left;
                    bottom = -SIN*o_right  + COS*o_top;
                    break;
                case 2 :
                    left   =  SIN*o_top    + COS*o_right;
                    top    = -SIN*o_right  + COS*o_bottom;
                    right  =  SIN*o_bottom + COS*o_left;
                    bottom = -SIN*o_left   + COS*o_top;
                    break;
                case 3 :
                    left   =  SIN*o_top    + COS*o_left;
                    top    = -SIN*o_right  + COS*o_top;
                    right  =  SIN*o_bottom + COS*o_right;
                    bottom = -SIN*o_left   + COS*o_bottom;
                    break;
                // Quadrant 0 ends up here; at 0 degrees SIN is 0 and COS is 1, so the rectangle
                // comes back unchanged.
                default:
                    left   =  SIN*o_bottom + COS*o_left;
                    top    = -SIN*o_left   + COS*o_top;
                    right  =  SIN*o_top    + COS*o_right;
                    bottom = -SIN*o_right  + COS*o_bottom;
            }

            // Flooring the minimums and ceiling the maximums widens fractional bounds outward, so
            // the integer rectangle fully covers the rotated one.
            filledRect.set((int)FloatMath.floor(left  ), (int)FloatMath.floor(top   ),
                           (int)FloatMath.ceil(right  ), (int)FloatMath.ceil(bottom));
        }

        static {
            // System option for Bitmap Loading
            sSystemBitmapOptions = new BitmapFactory.Options();
            // Decoding with this option halves width and height, so a 640x960 image loads as
            // 320x480 with a quarter of the pixels.
            sSystemBitmapOptions.inSampleSize = 2;
            sSystemBitmapOptions.inDither = true;

            // System Paint setting
            sSystemPaint = new Paint();
            sSystemPaint.setAntiAlias(false);
            sSystemPaint.setDither(false);
            // The three shared paints differ only in dither and bitmap filtering: the default one
            // filters, the low quality one does neither, and the high quality one does both.
            sSystemPaint.setFilterBitmap(true);

            sSystemPaintLowQuality = new Paint();
            sSystemPaintLowQuality.setAntiAlias(false);
            sSystemPaintLowQuality.setDither(false);
            sSystemPaintLowQuality.setFilterBitmap(false);

            sSystemPaintHighQuality = new Paint();
            sSystemPaintHighQuality.setAntiAlias(false);
            sSystemPaintHighQuality.setDither(true);
            sSystemPaintHighQuality.setFilterBitmap(true);

            // A copy rather than a reference, so settings changed on the temporary paint never
            // affect the shared low quality paint.
            sTmpPaint = new Paint(sSystemPaintLowQuality);
        }

    }
    static final class Debug {
        static Paint RED,   RED_STROKE;
        static Paint GREEN, GREEN_STROKE;
        static Paint BLUE,  BLUE_STROKE;

        static void drawRect(Canvas canvas, RectF r, Paint P) {
            // Both Rect overloads forward their edges to the float version.
            drawRect(canvas, r.left, r.top, r.right, r.bottom, P);
        }
        static void drawRect(Canvas canvas, Rect r, Paint P) {
            drawRect(canvas, r.left, r.top, r.right, r.bottom, P);
        }
        static void drawRect(Canvas canvas, float left, float top, float right, float bottom, Paint P) {
            canvas.drawRect(left, top, right, bottom, P);
        }

        static {
            RED = new Paint();
            // An alpha of 0x3F (63 of 255, about a quarter) keeps the debug fills see-through, so
            // the drawing beneath stays visible.
            RED.setARGB(0x3F, 0xFF, 0x00, 0x00);
            // The stroke variants copy the color and alpha and switch to outline-only drawing.
            RED_STROKE = new Paint(RED);
            RED_STROKE.setStyle(Paint.Style.STROKE);

            GREEN = new Paint();
            GREEN.setARGB(0x3F, 0x00, 0xFF, 0x00);
            GREEN_STROKE = new Paint(GREEN);
            GREEN_STROKE.setStyle(Paint.Style.STROKE);

            BLUE = new Paint();
            BLUE.setARGB(0x3F, 0x00, 0x00, 0xFF);
            BLUE_STROKE = new Paint(BLUE);
            BLUE_STROKE.setStyle(Paint.Style.STROKE);
        }
    }
}
