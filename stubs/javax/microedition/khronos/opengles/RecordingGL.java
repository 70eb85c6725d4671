package javax.microedition.khronos.opengles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's OpenGL ES 1 (GL10, GL11, GL11Ext): it records each call with its
 * arguments in CALLS, so a run can tell where each sprite was drawn. glGenTextures hands out new
 * names and glGetError reports no error. Its state lives here, in javax, because this package is
 * loaded once, outside Robolectric's sandbox.
 */
public final class RecordingGL implements InvocationHandler {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = (args == null) ? new Object[0] : args;
        }

        public float f(int index) {
            return ((Number) args[index]).floatValue();
        }
    }

    public static final List<Call> CALLS = new ArrayList<Call>();
    private static int sNextTexture = 1;

    public static GL create() {
        return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new RecordingGL());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        synchronized (CALLS) {
            CALLS.add(new Call(method.getName(), args));
        }
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = sNextTexture++;
            }
        }
        // glGetError is the only call the app reads a value from: GL_NO_ERROR.
        return (method.getReturnType() == int.class) ? GL10.GL_NO_ERROR : null;
    }
}
