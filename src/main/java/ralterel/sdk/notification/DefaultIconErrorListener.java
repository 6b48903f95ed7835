/*
 * Handles a failed icon fetch by logging it; it posts no notification.
 */
package ralterel.sdk.notification;

import ralterel.sdk.network.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Logs a failed icon fetch.
 */
public class DefaultIconErrorListener implements Response.ErrorListener {
    protected final NotificationHelper helper;

    public DefaultIconErrorListener(NotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // getClass() gives the runtime class, so ImageErrorListener logs under its own name.
        Logger.logInfo(getClass().getSimpleName(), "icon not fetched: " + error);
    }
}
