/*
 * Wraps a service binder in a final field, set once at construction.
 */
package push.sdk.adid;

import android.os.IBinder;

/**
 * Holds the binder of the advertising id service.
 */
public class AdIdServiceProxy {
    public final IBinder binder;

    public AdIdServiceProxy(IBinder binder) {
        this.binder = binder;
    }
}
