package ralterel.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' advertising id service, which can't be had here: a Binder
 * that checks the interface token and answers transaction 1 with the id and transaction 2 with
 * the limit ad tracking flag.
 */
public class AdIdServiceStandIn extends Binder {
    private final String id;
    private final boolean limitAdTracking;

    public AdIdServiceStandIn(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            data.readInt();
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}
