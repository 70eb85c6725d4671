package wallpaperhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for the window surface the wallpaper system gives an engine: lockCanvas draws into a
 * Bitmap of the surface's size, and that Bitmap is the screen.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {

    private final Rect mFrame = new Rect();
    private Bitmap mScreen;

    /** The system sizes the surface, as a window of width x height. */
    public void setSurfaceSize(int width, int height) {
        mFrame.set(0, 0, width, height);
        mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getScreen() {
        return mScreen;
    }

    @Override
    public Canvas lockCanvas() {
        return (mScreen == null) ? null : new Canvas(mScreen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return mFrame;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
