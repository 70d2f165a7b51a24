/* Stand-in for the host app's interface: the binder interface of the plug-in's QlinkService (used in-process). */
package cooperation.qlink;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQlinkService extends IInterface {

    void sendMsg(SendMsg msg) throws RemoteException;

    abstract class Stub extends Binder implements IQlinkService {

        private static final String DESCRIPTOR = "cooperation.qlink.IQlinkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's binder as the interface, or null when it is not one from this process. */
        public static IQlinkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Unlike an AIDL-generated Stub, which wraps a remote binder in a proxy, this gives
            // null then.
            return local instanceof IQlinkService ? (IQlinkService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
