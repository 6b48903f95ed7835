/*
 * A Volley JSON request that records response cookies into a CookieStore and sends stored cookies
 * back with each request. parseNetworkResponse stores the Set-Cookie value, parses the body as a
 * JSON object and attaches the response headers to it. getHeaders adds the cookie, content type
 * and SDK version when a store is set. Requests are made only through Builder: with sync false the
 * params become the JSON body and success goes to a RequestFuture; with sync true there is no body
 * and the builder's listeners are used.
 */
package ralterel.sdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieJsonRequest extends JsonObjectRequest {
    /**
     * Set only by Builder when sync is false; otherwise null.
     */
    public RequestFuture<JSONObject> future;
    public CookieStore cookieStore;
    /**
     * getHeaders writes its cookie entries into this same map, so they stay in it after the first
     * send.
     */
    public Map<String, String> headers;
    public Map<String, String> params;

    /**
     * Both maps start empty, so getHeaders never sees a null map on a built request.
     */
    private CookieJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        params = new HashMap<>();
        headers = new HashMap<>();
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String setCookieHeader = null;
            try {
                // If the lookup throws, the header stays null and no cookie is stored.
                setCookieHeader = response.headers.get("Set-Cookie");
            } catch (Exception cookieEx) {

            }
            if (setCookieHeader != null && cookieStore != null)
                cookieStore.storeCookie(setCookieHeader);
            // Charset comes from the Content-Type header, falling back to utf-8.
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The body must be a JSON object; an array or invalid text throws JSONException and
            // becomes a ParseError.
            JSONObject responseJson = new JSONObject(jsonString);

            // Response headers are added under the key "headers", replacing any body field with
            // that name.
            responseJson.put("headers", new JSONObject(response.headers));

            return Response.success(responseJson, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without a cookie store only the builder headers are sent, with no cookie or version
        // header.
        if (cookieStore == null)
            return headers == null ? super.getHeaders() : headers;

        if (headers == null)
            headers = new HashMap<>();

        // The cookie is read at send time, so cookies stored from earlier responses are included.
        headers.put("Cookie", cookieStore.getCookie());
        headers.put("Content-Type", "application/json");
        headers.put("ralterel_sdk_version", "1.2.9");
        return headers;
    }

    /**
     * Defaults are GET, listeners that only log, empty maps and a null url until setUrl is called.
     */
    public static class Builder implements Buildable<CookieJsonRequest> {
        public boolean sync;
        public CookieStore cookieStore;
        public int method;
        public Map<String, String> params;
        public Map<String, String> headers;
        public String url;
        public Response.Listener<JSONObject> successListener;
        public Response.ErrorListener errorListener;

        public Builder() {
            method = Request.Method.GET;
            successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logInfo("MetaJsonRequest", "no response listener.");
                }
            };
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logInfo("MetaJsonRequest", "no error listener.");
                }
            };
            params = new HashMap<>();
            headers = new HashMap<>();
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder addParams(@NonNull Map<String, String> params) {
            // Keys added later overwrite earlier ones with the same name.
            this.params.putAll(params);
            return this;
        }

        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        public Builder setCookieStore(@NonNull CookieStore cookieStore) {
            this.cookieStore = cookieStore;
            return this;
        }

        public Builder setSync(boolean sync) {
            this.sync = sync;
            return this;
        }

        @NonNull
        @Override
        public CookieJsonRequest build() {
            // Each param becomes a string field of the body, e.g. params {"a":"1"} give body
            // {"a":"1"}; successListener is not used here, as success goes only to the future.
            if (!sync) {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JSONObject jsonObject = new JSONObject();
                for (String key : params.keySet())
                    try {
                        // A key that put rejects is skipped and the rest are still added.
                        jsonObject.put(key, params.get(key));
                    } catch (JSONException ignored) {
                    }
                // Errors complete the future, then go to errorListener.
                CookieJsonRequest request = new CookieJsonRequest(method, url, jsonObject, future, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The future completes first, so a caller waiting on it wakes even if
                        // errorListener throws.
                        future.onErrorResponse(error);
                        errorListener.onErrorResponse(error);
                    }
                });
                // Kept so callers can block on request.future.get() for the result.
                request.future = future;

                for (String key : headers.keySet())
                    request.headers.put(key, headers.get(key));

                for (String key : params.keySet())
                    request.params.put(key, params.get(key));

                // A missing store is only logged; the request then sends just the builder headers.
                if (cookieStore == null) {
                    Logger.logDebug("MetaJsonRequest", "CookieManager is null");
                }
                request.cookieStore = cookieStore;
                return request;
            } else {
                // No JSON body is sent and the future stays null; responses reach the builder's
                // listeners directly.
                CookieJsonRequest request = new CookieJsonRequest(method, url, null, successListener, errorListener);

                for (String key : headers.keySet())
                    request.headers.put(key, headers.get(key));

                for (String key : params.keySet())
                    request.params.put(key, params.get(key));

                if (cookieStore == null) {
                    Logger.logDebug("MetaJsonRequest", "CookieManager is null");
                }
                request.cookieStore = cookieStore;
                return request;
            }
        }
    }
}
