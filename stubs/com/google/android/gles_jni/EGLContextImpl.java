package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.RecordingGL;

/**
 * Stand-in for android-all's EGLContextImpl, ahead of it on the test class path: its GL is a
 * RecordingGL instead of the native GLImpl, which cannot load on the host.
 */
public class EGLContextImpl extends EGLContext {

    final long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return RecordingGL.create();
    }
}
