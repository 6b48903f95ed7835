/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the SDK. handleMessage first
 * checks the message through NotificationHelper. It then hands JSON data to the main thread,
 * applies a remote config, broadcasts an in-app message, or builds and posts a system
 * notification, loading any icon and large image through a Volley request queue. handleNewToken
 * asks the default or the secondary "ralterel" FirebaseApp for an instance id, and its success
 * callback feeds updateToken. updateToken compares the token with the one stored in a file and
 * starts a TokenSyncer only when they differ. All members are static and the class keeps no state.
 */
package com.ralterel.sdk.push_notification;

import ralterel.sdk.SdkUtils;
import ralterel.sdk.sync.TokenSyncer;
import ralterel.sdk.storage.PreferenceStore;
import ralterel.sdk.notification.DefaultIconErrorListener;
import ralterel.sdk.notification.DefaultIconResponseListener;
import ralterel.sdk.notification.ImageErrorListener;
import ralterel.sdk.notification.ImageResponseListener;
import ralterel.sdk.notification.JsonDataRunnable;
import ralterel.sdk.notification.NotificationHelper;
import ralterel.sdk.api.ApiClient;
import ralterel.sdk.network.ConfigManager;
import ralterel.sdk.network.Logger;
import ralterel.sdk.network.RalterelKey;
import ralterel.sdk.network.RequestManager;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RalterelPushNotificationHandler {
    /**
     * Handles only messages recognised as Ralterel's. Others are ignored without a log. It dispatches
     * on "notification-type": json-data, config, in-app-message, or anything else as a displayed
     * notification.
     */
    public static void handleMessage(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        // A fresh helper is made on each call and is used for the recognition check, the content
        // intent, the action buttons and the final posting.
        NotificationHelper notificationHelper = new NotificationHelper();
        String messageId = remoteMessage.getMessageId();
        Map<String, String> data = remoteMessage.getData();


        Logger.logInfo("RalterelPushNotifHandler", "new notification received");
        if (notificationHelper.isRalterelMessage(context, remoteMessage)) {
            // A missing type falls back to the literal "notification-type", which matches none of
            // the three named cases, so such a message is shown as an ordinary notification.
            String notificationType = null != data.get("notification-type") ? data.get("notification-type") : "notification-type";
            if (notificationType.equals("json-data")) {
                String jsonData = data.get("json-data");
                Logger.logInfo("RalterelPushNotifHandler", "sendNotification>>>jsonData: " + jsonData);
                if (null != jsonData && !jsonData.isEmpty()) {
                    // Posting to the main looper runs the runnable on the UI thread whatever
                    // thread delivered the push. A null or empty payload is dropped without a log
                    // beyond the line above.
                    new Handler(Looper.getMainLooper()).post(new JsonDataRunnable(jsonData, context));
                }
            } else if (notificationType.equals("config")) {
                Logger.logDebug("RalterelPushNotifHandler", "sendNotification>>>sdk config: ");
                // The whole data map is passed on together with the message id.
                ConfigManager.applyConfig(context, data, messageId);

            } else if (notificationType.equals("in-app-message")) {
                // This is the same action string as the notification-receiver broadcast below, so
                // receivers tell the two apart by the "action" extra.
                Intent inAppMessage = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
                inAppMessage.putExtra("action", "in-app-message");
                inAppMessage.putExtra("in-app", data.get("in-app"));
                context.sendBroadcast(inAppMessage);
            } else {
                // Java asserts only run when assertions are enabled. Otherwise the null checks
                // here and below are skipped and a missing field reaches the later calls as null.
                assert messageId != null;
                Logger.logDebug("RalterelPushNotifHandler", "sendNotification>>>simpleNotification: " + data.toString());
                Context appContext = context.getApplicationContext();
                // notification_id must hold a decimal integer, because it is parsed with
                // Integer.parseInt in several places below. A null or non-numeric value throws
                // NumberFormatException out of handleMessage.
                String notificationId = data.get("notification_id");
                String url = data.get("url");
                String clickAction = data.get("onclick_action");
                String notifContent = data.get("notification_content");
                String simpleNotifPriority = data.get("priority");
                Logger.logDebug("NotificationUtils", data.toString());
                // An empty string replaces a missing content field, so createContentIntent always
                // receives a non-null value.
                if (null == notifContent) {
                    notifContent = "";
                }

                assert clickAction != null;
                assert notificationId != null;
                assert url != null;
                String payload = data.get("json");
                // The result may be null, which is handled before it is attached to the builder.
                PendingIntent pendingIntent =
                        notificationHelper.createContentIntent(appContext, clickAction, Integer.parseInt(notificationId),
                        url, notifContent, messageId, RalterelKey.ORIGINAL_CLICK_TYPE.value, -1, payload);


                String notifTitle = data.get("title");
                String notifText = data.get("body");

                assert notifTitle != null;
                assert notifText != null;

                Notification.Builder notifBuilder = new Notification.Builder(appContext)
                        .setContentTitle(notifTitle)
                        .setContentText(notifText)
                        .setAutoCancel(true);

                // The body is compared by character count. A 49-character body stays as the
                // collapsed content text only, while one of 50 or more also gets BigTextStyle so
                // the expanded view shows all of it.
                if (notifText.length() >= 50) {
                    Logger.logDebug("NotificationUtils",
                            "big text");
                    notifBuilder.setContentText(notifText);
                    notifBuilder.setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle(notifTitle)
                            .bigText(notifText));
                }


                // From API 26 the priority picks a channel and must be present. Only "High", in
                // any case, selects the high channel, so a value such as "normal" goes to the low
                // one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    assert simpleNotifPriority != null;
                    if (simpleNotifPriority.equalsIgnoreCase("High")) {
                        notifBuilder.setChannelId("Ralterel_high_priority");
                    } else {
                        notifBuilder.setChannelId("Ralterel_low_priority");
                    }
                } else if (simpleNotifPriority != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    if (simpleNotifPriority.equalsIgnoreCase("High")) {
                        notifBuilder.setPriority(Notification.PRIORITY_HIGH);
                    } else if (simpleNotifPriority.equalsIgnoreCase("Low")) {
                        notifBuilder.setPriority(Notification.PRIORITY_LOW);
                    }
                }

                if (pendingIntent != null) {
                    notifBuilder.setContentIntent(pendingIntent);
                }


                // add pending intent for notification dismiss action
                Intent intent = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
                // The id is sent as an int extra so the delete receiver can identify which
                // notification was dismissed.
                intent.putExtra("notification_id", Integer.parseInt(notificationId));

                // Using the notification id as request code gives each id its own PendingIntent.
                // FLAG_CANCEL_CURRENT makes a second push with the same id, say 7, cancel the
                // first one's delete intent and replace it.
                PendingIntent deleteIntent = PendingIntent.getBroadcast(appContext,
                        Integer.parseInt(notificationId), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notifBuilder.setDeleteIntent(deleteIntent);


                // Only the value "true", in any case, lights the screen. A missing field or any
                // other value is ignored.
                String lightUp = data.get("light_up_screen");
                if (lightUp != null) {
                    if (lightUp.equalsIgnoreCase("true")) {

                        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                        // Both wake locks are taken only when the screen is off. Each is acquired
                        // with a 10,000 ms timeout, so each is released automatically after ten
                        // seconds.
                        if (!powerManager.isScreenOn()) {
                            PowerManager.WakeLock screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");

                            screenWakeLock.acquire(10000);

                            PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                            cpuWakeLock.acquire(10000);

                        }
                    }
                }

                // Action buttons are added only from API 20, KITKAT_WATCH, upward.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    JSONArray btnArray = null;
                    // A missing or unparsable "buttons" field is only logged. A missing one reads as
                    // "null", which is not an array. The notification is still shown, keeping any
                    // buttons added before the failure.
                    try {
                        btnArray = new JSONArray(String.valueOf(data.get("buttons")));
                        for (int i = 0; i < btnArray.length(); i++) {
                            // Each button object is handed over with the notification and message
                            // ids, so a button's action can be matched to its push.
                            notificationHelper.addActionButton(appContext, notifBuilder, Integer.parseInt(notificationId), messageId, btnArray.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Logger.logDebug("NotificationUtils", "Notification has no buttons");
                    }
                }

                String iconUrl = data.get("icon");
                String bigImageUrl = data.get("image");

                // There are four cases. With neither URL the notification is posted at once, and
                // with only an image the big-picture path is taken. Whenever an icon URL exists,
                // posting waits for the icon download, which is capped at 1200 by 1200 pixels and
                // center-cropped. When both URLs exist, the big-image URL rides along in the
                // response listener.
                if (iconUrl == null) {
                    if (bigImageUrl != null) {
                        notificationHelper.showBigPictureNotification(appContext, notifBuilder, bigImageUrl, notifTitle, notifText, messageId);
                    } else {
                        notificationHelper.showNotification(appContext, notifBuilder, messageId);
                    }
                } else {
                    if (bigImageUrl == null) {
                        ImageRequest iconRequest = new ImageRequest(iconUrl,
                                new DefaultIconResponseListener(notificationHelper, notifBuilder, appContext, messageId),
                                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new DefaultIconErrorListener(notificationHelper));
                        // The request goes on the queue held by RequestManager, obtained with the
                        // application context. Success or failure is handled by the listeners
                        // passed in.
                        RequestManager.getInstance(appContext).addToRequestQueue(iconRequest);
                    } else {
                        ImageRequest imageRequest = new ImageRequest(iconUrl,
                                new ImageResponseListener(notificationHelper, notifBuilder, appContext, bigImageUrl, notifTitle, notifText, messageId),
                                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new ImageErrorListener(notificationHelper));

                        RequestManager.getInstance(appContext).addToRequestQueue(imageRequest);

                    }
                }

                // send broadcast mechanism for receiving clients callbacks
                Intent callbackExtras = new Intent();
                callbackExtras.putExtra("message_id", remoteMessage.getMessageId());
                callbackExtras.putExtra("ralterel_tag", remoteMessage.getData().get("ralterel_tag"));

                // Lets the host app react to received notifications. It carries the FCM message id
                // and the optional ralterel_tag.
                Intent receiverIntent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
                receiverIntent.putExtra("action", "notification-receiver");
                receiverIntent.putExtras(callbackExtras);
                context.sendBroadcast(receiverIntent);
                Log.d("NotificationUtils", "broadcastRalterelNotification: " + callbackExtras.toString());

            }
        }
    }

    /**
     * The token is read through the FirebaseInstanceId API, and the id task completes
     * asynchronously, so the token is handled later in a callback.
     */
    public static void handleNewToken(@NonNull final Context context) {
        if (!RalterelClient.configuration.isFirebaseEnabled()) {
            // If the host app has not enabled its own Firebase, the token comes from the secondary
            // FirebaseApp named "ralterel". Otherwise it comes from the default app. Only success is
            // handled. On failure the stored token stays as it is.
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance("ralterel")).getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {

                    String token = instanceIdResult.getToken();
                    RalterelPushNotificationHandler.updateToken(context, token);
                }
            });
        } else {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    RalterelPushNotificationHandler.updateToken(context, token);
                }
            });
        }

    }

    /**
     * Returns exactly what the helper's check returns, so callers outside this class can filter
     * pushes before calling handleMessage.
     */
    public static boolean isRalterelMessage(@NonNull Context context, RemoteMessage remoteMessage){
        NotificationHelper notificationHelper = new NotificationHelper();
        return notificationHelper.isRalterelMessage(context, remoteMessage);
    }

    /**
     * Called from both success callbacks above with the freshly issued token.
     */
    public static void updateToken(Context context, String token) {
        Log.d("PushNotificationHandler", "new token: " + token);
        // The previous token is read from a file stored under the FIREBASE_TOKEN key.
        String oldToken = SdkUtils.readFilesFile(context, RalterelKey.FIREBASE_TOKEN.value);
        // A missing stored token, as on a first run, counts as a change. An identical token skips
        // both the in-memory update and the sync.
        boolean tokenChanged = (null == oldToken || !oldToken.equals(token));

        if (tokenChanged) {
            SdkUtils.setTokenId(token);
            // The syncer is given the context, a preference store, an API client and the current
            // identity parameters, and sync is started straight away.
            TokenSyncer tokenSyncer = new TokenSyncer(context, new PreferenceStore(context),
                    new ApiClient(context), SdkUtils.getIdentityParams());
            tokenSyncer.sync();
        }
    }
}
