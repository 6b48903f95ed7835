/*
 * A ServiceConnection whose callback puts the service's binder in an unbounded blocking queue, so
 * another thread can wait on binderQueue until the bind completes.
 */
package push.sdk.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The connection to the advertising id service: it hands the binder over through binderQueue.
 */
public class AdIdConnection implements ServiceConnection {
    public final Context context;
    // whether the binder was taken; it may be taken once
    public boolean retrieved = false;
    public final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

    public AdIdConnection(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // offer never fails on an unbounded LinkedBlockingQueue, so a second connect would queue a
        // second binder.
        binderQueue.offer(service);
    }

    /**
     * A disconnect leaves any queued binder in place.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
