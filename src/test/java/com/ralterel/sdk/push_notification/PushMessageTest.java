/*
 * Robolectric tests that feed SDK messages to RalterelPushNotificationHandler and check the
 * results: posted notifications with their channel, actions, icon and picture, broadcasts to the
 * host app, saved config values, and that messages without the marker key are ignored. Image
 * fetches go to the test server, so the notification checks wait with idleUntil.
 */
package com.ralterel.sdk.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import ralterel.sdk.SdkTestHost;
import ralterel.sdk.storage.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends SdkTestHost {
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // Read back through shadowOf to inspect what was posted.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every built message has id "m-1" and the marker key "ralterel"; a null type leaves out
     * "notification-type", as the notification tests need.
     */
    private static RemoteMessage.Builder message(String type) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm").setMessageId("m-1").addData("ralterel", "1");
        return type == null ? builder : builder.addData("notification-type", type);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertFalse(broadcasts.isEmpty());
        // Only the newest broadcast is checked, and its action must be the SDK's receiver action.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.ralterel.sdk.RalterelCientReceiver.ACTION", intent.getAction());
        return intent;
    }

    @Test
    public void notificationIsPostedWithButtonsIconAndPicture() throws Exception {
        // Turns the screen off before a message that asks to light it up; the wake lock asserted
        // below shows the SDK took one.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // High priority, two buttons, and the same image URL for icon and big picture exercise
        // both Volley fetches.
        RemoteMessage remoteMessage = message(null)
                .addData("notification_id", "41")
                .addData("title", "Sale")
                .addData("body", "Half price today")
                .addData("priority", "high")
                .addData("onclick_action", "open_url")
                .addData("url", "https://example.com/sale")
                .addData("light_up_screen", "true")
                .addData("ralterel_tag", "promo")
                .addData("buttons", "[{\"title\":\"Open\",\"onclick_action\":\"open_url\",\"url\":\"https://example.com/a\",\"index\":0},"
                        + "{\"title\":\"Later\",\"onclick_action\":\"open_url\",\"url\":\"https://example.com/b\",\"index\":1}]")
                .addData("icon", server.getUrl() + "/image.png")
                .addData("image", server.getUrl() + "/image.png")
                .build();
        assertTrue(RalterelPushNotificationHandler.isRalterelMessage(context, remoteMessage));
        RalterelPushNotificationHandler.handleMessage(context, remoteMessage);

        // Checked before any idling, so the notification-receiver broadcast, carrying
        // ralterel_tag, is sent during handleMessage itself.
        Intent broadcast = lastBroadcast();
        assertEquals("notification-receiver", broadcast.getStringExtra("action"));
        assertEquals("promo", broadcast.getStringExtra("ralterel_tag"));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        // The notification appears only after the icon and picture requests finish, so the main
        // looper runs until one is active.
        idleUntil(() -> notificationManager.getActiveNotifications().length == 1);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Priority "high" maps to the high-importance channel.
        assertEquals("Ralterel_high_priority", notification.getChannelId());
        assertEquals(2, notification.actions.length);
        // Actions keep the order of the buttons array.
        assertEquals("Later", notification.actions[1].title);
        assertNotNull(notification.contentIntent);
        assertNotNull(notification.deleteIntent);
        // Both bitmaps come from the fetched image.png.
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void notificationWithoutButtonsIsPosted() throws Exception {
        // No icon or image here, yet the post is still awaited with idleUntil.
        RalterelPushNotificationHandler.handleMessage(context, message(null).addData("notification_id", "43")
                .addData("title", "Plain").addData("body", "No buttons").addData("priority", "low").build());

        idleUntil(() -> notificationManager.getActiveNotifications().length == 1);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // Priority "low" maps to the low-importance channel.
        assertEquals("Ralterel_low_priority", notification.getChannelId());
        // With no buttons data the notification has no actions array at all, rather than an empty
        // one.
        assertEquals(null, notification.actions);
    }

    @Test
    public void jsonDataReachesHost() {
        RalterelPushNotificationHandler.handleMessage(context, message("json-data").addData("json-data", "{\"a\":1}").build());
        // Runs queued main-looper work before the check, unlike the in-app test, which checks at
        // once.
        ShadowLooper.idleMainLooper();

        Intent broadcast = lastBroadcast();
        assertEquals("json-data", broadcast.getStringExtra("action"));
        assertEquals("{\"a\":1}", broadcast.getStringExtra("json-data"));
    }

    @Test
    public void inAppMessageReachesHost() {
        // The in-app payload is broadcast during handleMessage, since nothing is idled before the
        // check.
        RalterelPushNotificationHandler.handleMessage(context, message("in-app-message").addData("in-app", "{\"b\":2}").build());

        Intent broadcast = lastBroadcast();
        assertEquals("in-app-message", broadcast.getStringExtra("action"));
        assertEquals("{\"b\":2}", broadcast.getStringExtra("in-app"));
    }

    @Test
    public void configIsSaved() {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // A prior value shows that the config message overwrites rather than only adds.
        preferenceStore.setString("sync_interval", "10");
        RalterelPushNotificationHandler.handleMessage(context, message("config").addData("sync_interval", "60").build());

        assertEquals("60", preferenceStore.getString("sync_interval"));
        // The routing key itself is never saved.
        assertEquals(null, preferenceStore.getString("notification-type"));
    }

    @Test
    public void messageWithoutMarkerIsLeftAlone() {
        // Looks like a notification message but lacks the "ralterel" key.
        RemoteMessage remoteMessage = new RemoteMessage.Builder("sender@fcm").setMessageId("m-2")
                .addData("notification_id", "42").addData("title", "Host").addData("body", "own").build();
        assertFalse(RalterelPushNotificationHandler.isRalterelMessage(context, remoteMessage));
        // handleMessage is called anyway and must neither post nor broadcast.
        RalterelPushNotificationHandler.handleMessage(context, remoteMessage);
        // Idled so that any queued work would have run before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }
}
