package wallpaperhost;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's window manager service: it keeps the rotation watchers registered
 * with watchRotation and tells them when the display turns. Every other call goes to the
 * service Robolectric already had.
 */
public final class WindowManagerStandIn {

    /** Registrations outlive a test, as the app's RotationWatcher singleton does. */
    private static final List<IRotationWatcher> sWatchers = new ArrayList<IRotationWatcher>();

    private WindowManagerStandIn() {
    }

    public static void install() {
        final IWindowManager previous = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        IWindowManager windowManager = (IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
                new Class<?>[] { IWindowManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("watchRotation")) {
                        sWatchers.add((IRotationWatcher) args[0]);
                        return 0;
                    }
                    return method.invoke(previous, args);
                });
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class, windowManager);
    }

    /** The display turns to rotation, one of Surface.ROTATION_*. */
    public static void rotate(int rotation) throws RemoteException {
        for (IRotationWatcher watcher : sWatchers) {
            watcher.onRotationChanged(rotation);
        }
    }
}
