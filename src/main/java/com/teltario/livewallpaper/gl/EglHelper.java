package com.teltario.livewallpaper.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * One EGL display, config and context, and the window surface of the engine's holder.
 */
public class EglHelper {

    /**
     * Used when no attribute list is given: the first configuration EGL offers.
     */
    private static final int[] DEFAULT_CONFIG_SPEC = { EGL10.EGL_NONE };

    private final int[] mConfigSpec;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mErrorCode = EGL10.EGL_SUCCESS;

    /**
     * configSpec is an eglChooseConfig attribute list; null means the default configuration.
     */
    public EglHelper(int[] configSpec) {
        mConfigSpec = (configSpec == null) ? DEFAULT_CONFIG_SPEC : configSpec;
    }

    public void start() {
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mEglDisplay, new int[2])) {
            throw new RuntimeException("eglInitialize failed: " + mEgl.eglGetError());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        if (!mEgl.eglChooseConfig(mEglDisplay, mConfigSpec, configs, 1, numConfig) || numConfig[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + mEgl.eglGetError());
        }
        mEglConfig = configs[0];
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
        if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + mEgl.eglGetError());
        }
        mEglSurface = null;
    }

    /**
     * Replaces any current surface with a window surface for holder, makes it current and
     * returns the context's GL.
     */
    public GL createSurface(SurfaceHolder holder) {
        destroySurface();
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
        if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + mEgl.eglGetError());
        }
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + mEgl.eglGetError());
        }
        return mEglContext.getGL();
    }

    /**
     * Returns false when the swap fails; getErrorCode then tells why.
     */
    public boolean swap() {
        if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
            mErrorCode = mEgl.eglGetError();
            return false;
        }
        return true;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void destroySurface() {
        if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }
        mEglSurface = null;
    }

    /**
     * Releases the surface, the context and the display.
     */
    public void finish() {
        destroySurface();
        if (mEglContext != null) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null) {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
    }
}
