package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for android-all's EGLContext, ahead of it on the test class path: the host has no
 * native EGL, so getEGL hands out StandInEgl.
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return StandInEgl.INSTANCE;
    }

    public abstract GL getGL();
}
