/*
 * Posts the params through ApiClient and, only in the success listener, writes their "token_id" to
 * the FIREBASE_TOKEN file; a failure only logs and leaves the file as it was.
 */
package ralterel.sdk.sync;

import ralterel.sdk.SdkUtils;
import ralterel.sdk.api.ApiClient;
import ralterel.sdk.network.Logger;
import ralterel.sdk.network.RalterelKey;
import ralterel.sdk.storage.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Sends a token's identity params to the server and, once it accepts them, keeps the token in the
 * file that updateToken compares the next token with.
 */
public class TokenSyncer {
    private final Context context;
    private final PreferenceStore preferenceStore;
    private final ApiClient apiClient;
    /**
     * Must hold "token_id" for the file write; ApiClient drops entries with null values.
     */
    private final HashMap<String, String> params;

    public TokenSyncer(@NonNull Context context, @NonNull PreferenceStore preferenceStore,
                       @NonNull ApiClient apiClient, @NonNull HashMap<String, String> params) {
        this.context = context;
        this.preferenceStore = preferenceStore;
        this.apiClient = apiClient;
        this.params = params;
    }

    public void sync() {
        // Read before the send, so the listener writes the token that was sent even if params
        // changes afterward.
        final String token = params.get("token_id");
        apiClient.sendToken(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Written only after the server accepts, so the file never names a token the
                // server refused.
                SdkUtils.writeFilesFile(context, RalterelKey.FIREBASE_TOKEN.value, token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is written, so the next token callback syncs again.
                Logger.logInfo("TokenSyncer", "token sync failed: " + error);
            }
        });
    }
}
