package dynamic;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface registered under the IObjectWrapper descriptor.
 */
public interface ObjectWrapper
        extends IInterface {
    /**
     * Abstract base; subclasses supply the calls, and the constructor fixes the descriptor that
     * asInterface looks up.
     */
    abstract class ObjectWrapperStub
            extends BaseStub
            implements ObjectWrapper {
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Returns the local implementation when the binder lives in this process, a proxy otherwise.
         */
        public static ObjectWrapper asInterface(IBinder objectBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (objectBinder == null) {
                return null;
            }
            // The descriptor must match the one passed to the constructor, or in-process binders
            // would never be found here and would always be wrapped.
            IInterface localInterface = objectBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if ((localInterface instanceof ObjectWrapper)) {
                return (ObjectWrapper) localInterface;
            }
            // Any binder without a matching local interface, such as one from another process, is
            // wrapped so that calls go across Binder.
            return new ObjectWrapperProxy(objectBinder);
        }
    }
}
