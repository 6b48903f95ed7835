/*
 * Base class for the Robolectric tests: before each test it starts a new server, initializes the
 * SDK with Firebase disabled and that server's URL, and clears the static SdkUtils fields; after
 * each test it stops the server.
 */
package ralterel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseOptions;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import ralterel.stubs.SdkServerStandIn;

/**
 * Starts the server stand-in and the SDK as a host app does.
 */
public abstract class SdkTestHost {
    protected SdkServerStandIn server;
    protected Application context;

    @Before
    public void startSdk() throws Exception {
        server = new SdkServerStandIn();
        context = RuntimeEnvironment.getApplication();
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("1:1000:android:0001").setApiKey("test-key").setProjectId("ralterel-test").build();
        // firebaseEnabled false makes init create the secondary "ralterel" app, or skip that when
        // one already exists.
        RalterelClient.init(context, new RalterelConfiguration(false, options, server.getUrl()));
        // Static fields outlive a test, so the previous test's values are cleared here.
        SdkUtils.tokenId = null;
        SdkUtils.apiKey = null;
        SdkUtils.websiteId = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, which delivers Volley's responses, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails the test once the condition has gone unmet for 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets Volley's network threads progress between idles.
            Thread.sleep(20);
        }
    }
}
