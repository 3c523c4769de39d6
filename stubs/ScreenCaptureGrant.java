package stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen-capture grant: the result Intent of the screen capture request,
 * carrying an IMediaProjection binder, as the system's projection service hands it out. The
 * projection is valid and may project video; it records stop().
 */
public class ScreenCaptureGrant implements InvocationHandler {
    private final Binder binder = new Binder();
    public volatile boolean stopped;

    /** The Intent that the system returns when the user grants screen capture. */
    public Intent resultData() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, this);
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "stop":
                stopped = true;
                return null;
            case "asBinder":
                return binder;
            case "applyVirtualDisplayFlags":
                return args[0];
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            // Callbacks handed to the projection fall here and are dropped, so stop() only sets
            // stopped and never calls onStop, which the system's projection does for its
            // callbacks.
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
        }
    }
}
