/*
 * Robolectric tests of RalterelPushNotificationHandler.updateToken: an accepted token is sent once
 * with its api key and website id and then held in the FIREBASE_TOKEN file, and a refused one is
 * sent but not held.
 */
package com.ralterel.sdk.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ralterel.sdk.SdkTestHost;
import ralterel.sdk.SdkUtils;
import ralterel.sdk.network.RalterelKey;

@RunWith(RobolectricTestRunner.class)
public class TokenTest extends SdkTestHost {

    @Before
    public void setUp() throws Exception {
        // Shows up as the string "12" in the website_id param.
        SdkUtils.setWebsiteId(12);
    }

    private String heldToken() {
        return SdkUtils.readFilesFile(context, RalterelKey.FIREBASE_TOKEN.value);
    }

    @Test
    public void newTokenIsSentOnce() throws Exception {
        SdkUtils.saveApiKey(context, "key-1");
        RalterelPushNotificationHandler.updateToken(context, "token-1");
        // The held file appears only after the server's success answer is delivered on the main
        // looper.
        idleUntil(() -> heldToken() != null);

        Map<String, String> params = server.at("/token").get(0).params;
        assertEquals("token-1", params.get("token_id"));
        assertEquals("key-1", params.get("api_key"));
        assertEquals("12", params.get("website_id"));
        assertEquals("token-1", heldToken());

        // The same token again must not reach the server: 300 ms gives a second request time to
        // arrive, and the count stays at 1.
        RalterelPushNotificationHandler.updateToken(context, "token-1");
        Thread.sleep(300);
        assertEquals(1, server.at("/token").size());
    }

    @Test
    public void refusedTokenIsNotHeld() throws Exception {
        RalterelPushNotificationHandler.updateToken(context, "token-2");

        // The error is logged once the server has refused the token, which has no api key.
        idleUntil(() -> server.at("/log").stream().anyMatch(log -> log.params.get("tag").equals("TokenSyncer")));
        assertEquals(1, server.at("/token").size());
        // The failure leaves no file, so a later token callback would send again.
        assertNull(heldToken());
    }
}
