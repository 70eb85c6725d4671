package wallpaperhost;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the window that the wallpaper system attaches to an engine: each engine's
 * getSurfaceHolder gives its own BitmapSurfaceHolder. Registered in robolectric.properties.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    private final BitmapSurfaceHolder mHolder = new BitmapSurfaceHolder();

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return mHolder;
    }
}
