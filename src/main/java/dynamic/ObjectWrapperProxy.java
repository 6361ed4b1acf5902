package dynamic;

import android.os.IBinder;

/**
 * An ObjectWrapper over a binder that has no local implementation (one from another process).
 */
public class ObjectWrapperProxy implements ObjectWrapper {
    private final IBinder remote;

    public ObjectWrapperProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        // The remote binder as given; the proxy holds no object of its own.
        return remote;
    }
}
