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
    public static void handleMessage(@NonNull Context context, @NonNull RemoteMessage admMessage) {
        NotificationHelper notificationController = new NotificationHelper();
        String notificationId = admMessage.getMessageId();
        Map<String, String> data = admMessage.getData();


        Logger.logInfo("RalterelPushNotifHandler", "new notification received");
        if (notificationController.isRalterelMessage(context, admMessage)) {
            // When "notification-type" is missing, the fallback string matches none of the
            // branches below, so the message is handled as a simple notification.
            String notificationType = null != data.get("notification-type") ? data.get("notification-type") : "notification-type";
            if (notificationType.equals("json-data")) {
                String jsonData = data.get("json-data");
                Logger.logInfo("RalterelPushNotifHandler", "sendNotification>>>jsonData: " + jsonData);
                // A missing or empty payload is dropped. Otherwise it is processed on the main
                // thread.
                if (null != jsonData && !jsonData.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new JsonDataRunnable(jsonData, context));
                }
            } else if (notificationType.equals("config")) {
                Logger.logDebug("RalterelPushNotifHandler", "sendNotification>>>sdk config: ");
                ConfigManager.applyConfig(context, data, notificationId);

            } else if (notificationType.equals("in-app-message")) {
                Intent in_app_message = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
                in_app_message.putExtra("action", "in-app-message");
                in_app_message.putExtra("in-app", data.get("in-app"));
                context.sendBroadcast(in_app_message);
            } else {
                assert notificationId != null;
                Logger.logDebug("RalterelPushNotifHandler", "sendNotification>>>simpleNotification: " + data.toString());
                // The application context is used for the builder, intents and image requests,
                // which may finish after the receiving component is gone.
                Context context1 = context.getApplicationContext();
                String notificationID = data.get("notification_id");
                String url = data.get("url");
                String clickAction = data.get("onclick_action");
                String notifContent = data.get("notification_content");
                String simpleNotifPriority = data.get("priority");
                Logger.logDebug("NotificationUtils", data.toString());
                if (null == notifContent) {
                    notifContent = "";
                }

                assert clickAction != null;
                assert notificationID != null;
                assert url != null;
                String payload = data.get("json");
                PendingIntent pendingIntent =
                        notificationController.createContentIntent(context1, clickAction, Integer.parseInt(notificationID),
                        url, notifContent, notificationId, RalterelKey.ORIGINAL_CLICK_TYPE.value, -1, payload);


                String notifTitle = data.get("title");
                String notifText = data.get("body");

                assert notifTitle != null;
                assert notifText != null;

                Notification.Builder notifBuilder = new Notification.Builder(context1)
                        .setContentTitle(notifTitle)
                        .setContentText(notifText)
                        .setAutoCancel(true);

                // Bodies of 50 or more characters get BigTextStyle so the expanded view can show
                // more than one line.
                if (notifText.length() >= 50) {
                    Logger.logDebug("NotificationUtils",
                            "big text");
                    notifBuilder.setContentText(notifText);
                    notifBuilder.setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle(notifTitle)
                            .bigText(notifText));
                }


                // On O and later the channel decides importance. Any value other than "High",
                // ignoring case, goes to the low channel. Here a missing priority throws.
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
                // notification_id must parse as an int. A non-numeric value throws
                // NumberFormatException, and the notification is never shown.
                intent.putExtra("notification_id", Integer.parseInt(notificationID));

                // The numeric notification_id is the request code. With FLAG_CANCEL_CURRENT, a
                // later notification with the same id cancels this delete intent and replaces it.
                PendingIntent deleteIntent = PendingIntent.getBroadcast(context1,
                        Integer.parseInt(notificationID), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notifBuilder.setDeleteIntent(deleteIntent);


                String lightUp = data.get("light_up_screen");
                if (lightUp != null) {
                    if (lightUp.equalsIgnoreCase("true")) {

                        PowerManager powerManager = (PowerManager) context1.getSystemService(Context.POWER_SERVICE);
                        // The screen is woken only when it is off. Both locks time out after 10000
                        // ms, so they release themselves. ON_AFTER_RELEASE keeps the screen lit
                        // briefly after the full lock ends.
                        if (!powerManager.isScreenOn()) {
                            PowerManager powerManager1 = (PowerManager) context1.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock1 = powerManager1.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");

                            wakeLock1.acquire(10000);

                            PowerManager.WakeLock af = powerManager1.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                            af.acquire(10000);

                        }
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    JSONArray btnArray = null;
                    // A missing or unparsable "buttons" field is only logged. A missing one reads as
                    // "null", which is not an array. The notification is still shown, keeping any
                    // buttons added before the failure.
                    try {
                        btnArray = new JSONArray(String.valueOf(data.get("buttons")));
                        for (int i = 0; i < btnArray.length(); i++) {
                            notificationController.addActionButton(context1, notifBuilder, Integer.parseInt(notificationID), notificationId, btnArray.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Logger.logDebug("NotificationUtils", "Notification has no buttons");
                    }
                }

                String iconUrl = data.get("icon");
                String bigImageUrl = data.get("image");

                // Four cases. With no icon and no image, the notification is shown at once. With
                // only an image, a big-picture notification is built. With only an icon, the icon
                // is fetched at 1200x1200 and its listener shows the notification. With both, the
                // icon is fetched and the listener builds the big picture. In the fetch cases the
                // notification appears asynchronously, so the client broadcast below can arrive
                // first.
                if (iconUrl == null) {
                    if (bigImageUrl != null) {
                        notificationController.showBigPictureNotification(context1, notifBuilder, bigImageUrl, notifTitle, notifText, notificationId);
                    } else {
                        notificationController.showNotification(context1, notifBuilder, notificationId);
                    }
                } else {
                    if (bigImageUrl == null) {
                        ImageRequest iconRequest = new ImageRequest(iconUrl,
                                new DefaultIconResponseListener(notificationController, notifBuilder, context1, notificationId),
                                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new DefaultIconErrorListener(notificationController));
                        RequestManager.getInstance(context1).addToRequestQueue(iconRequest);
                    } else {
                        String image = data.get("image");
                        String title = data.get("title");
                        String text = data.get("body");

                        assert image != null;
                        assert title != null;
                        assert text != null;


                        // This fetches the icon URL. The big image URL is handed to the listener,
                        // which loads and attaches it.
                        ImageRequest imageRequest = new ImageRequest(data.get("icon"),
                                new ImageResponseListener(notificationController, notifBuilder, context1, image, title, text, notificationId),
                                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new ImageErrorListener(notificationController));

                        RequestManager.getInstance(context1).addToRequestQueue(imageRequest);

                    }
                }

                // send broadcast mechanism for receiving clients callbacks
                Intent intent2 = new Intent();
                intent2.putExtra("message_id", admMessage.getMessageId());
                intent2.putExtra("ralterel_tag", admMessage.getData().get("ralterel_tag"));

                // Lets the host app react to received notifications. It carries the FCM message id
                // and the optional ralterel_tag.
                Intent intent3 = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
                intent3.putExtra("action", "notification-receiver");
                intent3.putExtras(intent2);
                context.sendBroadcast(intent3);
                Log.d("NotificationUtils", "broadcastRalterelNotification: " + intent2.toString());

            }
        }
    }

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

    public static boolean isRalterelMessage(@NonNull Context context, RemoteMessage remoteMessage){
        NotificationHelper notificationHelper = new NotificationHelper();
        return notificationHelper.isRalterelMessage(context, remoteMessage);
    }

    public static void updateToken(Context context, String token) {
        Log.d("PushNotificationHandler", "new token: " + token);
        String oldToken = SdkUtils.readFilesFile(context, RalterelKey.FIREBASE_TOKEN.value);
        // Sync only when no token is stored or the new one differs. This avoids a network sync for
        // every repeated token callback.
        boolean ext = (null == oldToken || !oldToken.equals(token));

        if (ext) {
            SdkUtils.setTokenId(token);
            TokenSyncer tokenSyncer = new TokenSyncer(context, new PreferenceStore(context),
                    new ApiClient(context), SdkUtils.getIdentityParams());
            tokenSyncer.sync();
        }
    }
}
