/*
 * Robolectric tests that send the SDK's log requests and cookie-carrying requests through
 * RequestManager to the SdkServerStandIn that SdkTestHost keeps in server, then check what that
 * server received and what came back. Requests complete asynchronously, so every check first waits
 * with idleUntil on a server record, a future or a listener value. Cookies the server sets on one
 * request must come back on later ones, even through a new CookieStore over the same context. The
 * log counter kept in the file at Logger.counterPath must wrap after 999.
 */
package ralterel.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import ralterel.sdk.SdkTestHost;
import ralterel.sdk.SdkUtils;
import ralterel.stubs.SdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SdkTestHost {

    /**
     * Polls until a /log request carrying exactly this tag has reached the server, then returns
     * the first such request.
     */
    private SdkServerStandIn.Received awaitLog(String tag) throws InterruptedException {
        idleUntil(() -> server.at("/log").stream().anyMatch(r -> r.params.get("tag").equals(tag)));
        return server.at("/log").stream().filter(r -> r.params.get("tag").equals(tag)).findFirst().get();
    }

    @Test
    public void logReachesServerCutToItsLimits() throws Exception {
        // The Firebase app named ralterel must already be set up before anything is logged.
        assertNotNull(FirebaseApp.getInstance("ralterel"));
        String tag = "T".repeat(80);
        Logger.logInfo(tag, "m".repeat(450));

        SdkServerStandIn.Received log = awaitLog(tag.substring(0, 70));
        assertEquals(400, log.params.get("message").length());
        assertEquals("I", log.params.get("log_type"));
        assertEquals("0", log.params.get("counter"));
    }

    @Test
    public void counterWrapsAfter999() throws Exception {
        // Starting the counter file at 999, the log goes out with 999 and the file then holds 0,
        // so the value sent is the one read before the step and the count wraps instead of
        // reaching 1000.
        SdkUtils.writeFile(Logger.counterPath, "999");
        Logger.writeLog("CounterTest", "last", "D");

        assertEquals("999", awaitLog("CounterTest").params.get("counter"));
        assertEquals("0", SdkUtils.readFile(Logger.counterPath));
    }

    /**
     * Builds a POST with the given params and a new CookieStore over context, queues it, and
     * returns it so callers can wait on its future; the error listener is set on the builder field
     * directly and stores any VolleyError in error.
     */
    private CookieJsonRequest jsonRequest(String path, Map<String, String> params, AtomicReference<VolleyError> error) {
        CookieJsonRequest.Builder builder = new CookieJsonRequest.Builder()
                .setMethod(Request.Method.POST)
                .setUrl(server.getUrl() + path)
                .addParams(params)
                .setCookieStore(new CookieStore(context))
                .setSync(false);
        builder.errorListener = error::set;
        CookieJsonRequest request = builder.build();
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    @Test
    public void jsonRequestSendsJsonAndCookieBack() throws Exception {
        // The server answers /token by echoing the params as JSON, and the response must also
        // carry the response headers under a headers key, including the session cookie the server
        // set.
        Map<String, String> params = Map.of("token_id", "t1", "api_key", "k1", "website_id", "7");
        AtomicReference<VolleyError> error = new AtomicReference<>();
        CookieJsonRequest first = jsonRequest("/token", params, error);
        idleUntil(first.future::isDone);

        JSONObject response = first.future.get();
        assertEquals("t1", response.getString("token_id"));
        assertTrue(response.getJSONObject("headers").toString().contains("session="));
        assertEquals(params, server.at("/token").get(0).params);

        // The second request gets a new CookieStore of its own yet must still send the session
        // cookie from the first response, so stored cookies outlive a single store instance.
        CookieJsonRequest second = jsonRequest("/token", params, error);
        idleUntil(second.future::isDone);
        assertTrue(server.at("/token").get(1).cookie.contains("session="));
    }

    @Test
    public void bodyThatIsNotJsonIsParseError() throws Exception {
        AtomicReference<VolleyError> error = new AtomicReference<>();
        // All four fields the server requires for /log are given, so it answers 200 with the plain
        // text ok, and the failure comes from that body not being JSON rather than from the
        // status.
        CookieJsonRequest request = jsonRequest("/log", Map.of("tag", "x", "message", "y", "log_type", "D", "counter", "1"), error);

        // The ParseError must reach both the error listener and the future, whose get wraps it in
        // an ExecutionException.
        idleUntil(() -> error.get() != null);
        assertTrue(error.get() instanceof ParseError);
        assertTrue(request.future.isDone());
        ExecutionException failure = assertThrows(ExecutionException.class, request.future::get);
        assertTrue(failure.getCause() instanceof ParseError);
    }

    @Test
    public void stringRequestSendsFormAndStoresEachCookie() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        // The error listener is null, and the string listener stores the body, which is how the
        // test knows the response arrived.
        CookieStringRequest request = new CookieStringRequest(Request.Method.POST, server.getUrl() + "/token", body::set, null);
        CookieStore cookieStore = new CookieStore(context);
        request.setCookieStore(cookieStore);
        request.addParam("token_id", "t2");
        request.addParam("api_key", "k2");
        request.addParam("website_id", "3");
        RequestManager.getInstance(context).addToRequestQueue(request);

        // When a request brings no session, the server sets session and csrf_token in two separate
        // Set-Cookie headers, so finding both names in the store shows that each header was kept,
        // not only one.
        idleUntil(() -> body.get() != null);
        assertEquals("t2", server.at("/token").get(0).params.get("token_id"));
        assertTrue(cookieStore.getCookie().contains("session="));
        assertTrue(cookieStore.getCookie().contains("csrf_token="));
    }

    @Test
    public void addedHeadersAreSentWithoutCookieStore() throws Exception {
        // A header added with addHeader must come back from getHeaders even with no cookie store
        // set and without the request ever being queued.
        CookieStringRequest request = new CookieStringRequest(Request.Method.POST, server.getUrl() + "/token", null, null);
        request.addHeader("X-Host", "demo");
        assertEquals("demo", request.getHeaders().get("X-Host"));
    }
}
