/*
 * A lazily created, process-wide singleton around one Volley RequestQueue that all of the SDK's
 * requests share.
 */
package ralterel.sdk.network;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process.
 */
public class RequestManager {
    private static RequestManager instance;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        // Application context, since the queue lives as long as the process; only the first
        // caller's context is ever used.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized, so concurrent first calls can't create two queues.
     */
    public static synchronized RequestManager getInstance(@NonNull Context context) {
        if (instance == null)
            instance = new RequestManager(context);
        return instance;
    }

    public <T> void addToRequestQueue(@NonNull Request<T> request) {
        requestQueue.add(request);
    }
}
