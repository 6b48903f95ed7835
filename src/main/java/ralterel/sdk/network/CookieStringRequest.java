package ralterel.sdk.network;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class extends the volley's String request
 * and provides
 * params : the added params
 * headers :
 *  -cookie
 *  -sdk version
 *  -the added headers
 *
 */
public class CookieStringRequest extends StringRequest {
    public RequestFuture<String> future;
    public CookieStore cookieStore;
    public Map<String, String> headers;
    public Map<String, String> params;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public CookieStringRequest(int method, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        Logger.logDebug("MetaRequest", "url: " + url);
        params = new HashMap<>();
        headers = new HashMap<>();
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Stores the cookies of the Set-Cookie headers,
     * then parses the response as a String.
     *
     * @param response Response from the network
     * @return The parsed response
     */
    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String setCookieHeader;
        Map<String, String> responseHeaders = response.headers;
        try {
            // storeCookie may get null here when the header is absent. Any exception from it is
            // dropped.
            setCookieHeader = responseHeaders.get("Set-Cookie");
            if (cookieStore != null)
                cookieStore.storeCookie(setCookieHeader);
        } catch (Exception cookieEx) {
        }


        // Every Set-Cookie header is stored, so the one already stored from the map above can be
        // passed twice.
        List<Header> headerList = response.allHeaders;
        Header header;
        for (int i = 0; i < headerList.size(); i++) {
            header = headerList.get(i);
            if (header.getName().equalsIgnoreCase("Set-Cookie") && cookieStore != null) {
                cookieStore.storeCookie(header.getValue());
            }
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without a cookie store only the added headers are sent.
        if (cookieStore == null)
            return headers;
        // These are put after the added headers, overriding any with the same name. Unlike
        // CookieJsonRequest, no Content-Type is set.
        headers.put("Cookie", cookieStore.getCookie());
        headers.put("ralterel_sdk_version", "1.2.9");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Volley form-encodes these as the body for POST and PUT. This returns the live map, not a
        // copy.
        return params;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }
}
