/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * The ads settings service; every call is a no-op, m (is an ad loaded) answers false.
 */
package b.d.b.c.i.a;

import android.os.RemoteException;

public class di2 {
    public void M4(kb adapter) throws RemoteException {
    }

    public void initialize() throws RemoteException {
    }

    public void c4(String appId, b.d.b.c.f.b_2<?> listener) throws RemoteException {
    }

    public void T3(ek2 configuration) throws RemoteException {
    }

    public boolean m() throws RemoteException {
        return false;
    }
}
