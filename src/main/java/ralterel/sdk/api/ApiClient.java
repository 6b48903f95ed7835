/*
 * Builds form POSTs to the configured base URL with the stored cookies attached and puts them on
 * the process-wide Volley queue; answers come back through the caller's listeners.
 */
package ralterel.sdk.api;

import ralterel.sdk.network.CookieStore;
import ralterel.sdk.network.CookieStringRequest;
import ralterel.sdk.network.RequestManager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ralterel.sdk.RalterelClient;

import java.util.Map;

/**
 * The SDK's calls to its server, at the base URL of the configuration.
 */
public class ApiClient {
    private final Context context;

    public ApiClient(@NonNull Context context) {
        // Kept as the application context, since requests outlive any calling activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Posts a token's identity params as a form. Null values are left out.
     */
    public void sendToken(@NonNull Map<String, String> params, @NonNull Response.Listener<String> listener,
                          @NonNull Response.ErrorListener errorListener) {
        // RalterelClient.configuration is null before init, so a call made earlier throws a
        // NullPointerException here.
        CookieStringRequest request = new CookieStringRequest(Request.Method.POST,
                RalterelClient.configuration.getBaseUrl() + "/token", listener, errorListener);
        // Each call makes a new CookieStore, but all of them read the same preferences file, so
        // cookies set by one answer go with later requests.
        request.setCookieStore(new CookieStore(context));
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null)
                request.addParam(param.getKey(), param.getValue());
        }
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
