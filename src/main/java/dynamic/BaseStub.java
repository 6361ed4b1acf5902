package dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A local Binder that is its own interface, found by queryLocalInterface under the descriptor it
 * was made with.
 */
public class BaseStub extends Binder implements IInterface {
    public BaseStub(String descriptor) {
        // Registers itself so queryLocalInterface with this descriptor returns this object.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
