/*
 * Checks ObjectWrapperStub.asInterface on three kinds of input: null gives null, a local stub's
 * binder gives back that same stub, and any other Binder is wrapped in an ObjectWrapperProxy whose
 * asBinder returns it.
 */
package dynamic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these library parts need none of the app's start-up
@Config(application = Application.class)
public class ObjectWrapperTest {
    @Test
    public void asInterfaceGivesNullTheLocalObjectOrAProxy() {
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));

        ObjectWrapper local = new ObjectWrapper.ObjectWrapperStub() {};
        assertSame(local, ObjectWrapper.ObjectWrapperStub.asInterface(local.asBinder()));

        // A bare Binder has no local interface attached, so asInterface has to fall back to a
        // proxy.
        Binder remote = new Binder();
        ObjectWrapper wrapped = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertTrue(wrapped instanceof ObjectWrapperProxy);
        assertSame(remote, wrapped.asBinder());
    }
}
