package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's EGL10, the GPU's side of EGL: it hands out a display, a config,
 * contexts and window surfaces, and swaps succeed unless a test has set the next one to fail.
 * Only the calls the app makes are answered. Its state lives here, in javax, because this
 * package is loaded once, outside Robolectric's sandbox.
 */
public final class StandInEgl implements InvocationHandler {

    public static final EGL10 INSTANCE = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, new StandInEgl());

    /** The error the next eglSwapBuffers fails with; EGL_SUCCESS lets it succeed. */
    public static int sNextSwapError = EGL10.EGL_SUCCESS;
    /** Contexts and window surfaces created and not yet destroyed. */
    public static int sLiveContexts = 0;
    public static int sLiveSurfaces = 0;

    private static final EGLConfig CONFIG = new EGLConfig() {
    };
    private long mNextHandle = 1;
    private int mError = EGL10.EGL_SUCCESS;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
        case "eglGetDisplay":
            return new EGLDisplayImpl(mNextHandle++);
        case "eglInitialize":
            return true;
        case "eglChooseConfig":
            if (args[2] != null) {
                ((EGLConfig[]) args[2])[0] = CONFIG;
            }
            ((int[]) args[4])[0] = 1;
            return true;
        case "eglCreateContext":
            sLiveContexts++;
            return new EGLContextImpl(mNextHandle++);
        case "eglCreateWindowSurface":
            sLiveSurfaces++;
            return new EGLSurfaceImpl(mNextHandle++);
        case "eglSwapBuffers":
            if (sNextSwapError == EGL10.EGL_SUCCESS) {
                return true;
            }
            mError = sNextSwapError;
            sNextSwapError = EGL10.EGL_SUCCESS;
            return false;
        case "eglGetError":
            int error = mError;
            mError = EGL10.EGL_SUCCESS;
            return error;
        case "eglDestroySurface":
            sLiveSurfaces--;
            return true;
        case "eglDestroyContext":
            sLiveContexts--;
            return true;
        case "eglMakeCurrent":
        case "eglTerminate":
            return true;
        default:
            throw new UnsupportedOperationException(method.getName());
        }
    }
}
