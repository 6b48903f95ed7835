/*
 * Turns one of the SDK's push messages into a posted notification: isRalterelMessage picks out the
 * SDK's messages, createContentIntent and addActionButton make the tap targets, and
 * showNotification or showBigPictureNotification posts the finished builder. The big-picture path
 * fetches its image on the shared Volley queue and posts from the callbacks, so the notification
 * appears only after that request ends.
 */
package ralterel.sdk.notification;

import ralterel.sdk.network.Logger;
import ralterel.sdk.network.RalterelKey;
import ralterel.sdk.network.RequestManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Builds and posts the notifications of the SDK's push messages.
 */
public class NotificationHelper {
    // the click action that opens the message's url
    public static final String CLICK_OPEN_URL = "open_url";
    // the click action that opens the host app
    public static final String CLICK_OPEN_APP = "open_app";

    /**
     * @return true when the message's data carries the SDK's marker key
     */
    public boolean isRalterelMessage(@NonNull Context context, RemoteMessage remoteMessage) {
        // Only the key's presence counts, whatever its value; the context is not consulted.
        return remoteMessage.getData().containsKey(RalterelKey.MESSAGE_MARKER.value);
    }

    /**
     * @return the intent that a tap fires, or null for a click action this SDK doesn't know
     */
    @Nullable
    public PendingIntent createContentIntent(@NonNull Context context, String clickAction, int notificationId, String url,
                                             String content, String messageId, String clickType, int buttonIndex, String payload) {
        Intent intent;
        // Unknown actions, including "" from a button without onclick_action, fall to the last
        // branch and give no intent.
        if (CLICK_OPEN_URL.equals(clickAction)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (CLICK_OPEN_APP.equals(clickAction)) {
            // Null when the package has no launchable activity, in which case no tap target is
            // made.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null)
                return null;
        } else {
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_content", content);
        intent.putExtra("message_id", messageId);
        intent.putExtra("click_type", clickType);
        intent.putExtra("button_index", buttonIndex);
        // Request code below: notificationId * 10 + buttonIndex + 1, so buttons 0 and 1 of
        // notification 41 get 411 and 412; codes stay apart across notifications while buttonIndex
        // + 1 stays within 0 to 9. FLAG_UPDATE_CURRENT lets a later intent with the same code
        // replace the earlier one's extras.
        intent.putExtra("json", payload);
        // The tap on the notification and each button get their own request code.
        return PendingIntent.getActivity(context, notificationId * 10 + buttonIndex + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Adds an action made from the button's "title", "onclick_action", "url" and "index".
     */
    public void addActionButton(@NonNull Context context, @NonNull Notification.Builder builder, int notificationId,
                                String messageId, @NonNull JSONObject button) {
        // optString yields "" for missing keys, and json falls back to null, so a button without a
        // payload passes null.
        PendingIntent intent = createContentIntent(context, button.optString("onclick_action"), notificationId,
                button.optString("url"), button.optString("notification_content"), messageId,
                RalterelKey.BUTTON_CLICK_TYPE.value, button.optInt("index"), button.optString("json", null));
        builder.addAction(new Notification.Action.Builder(null, button.optString("title"), intent).build());
    }

    public void showNotification(@NonNull Context context, @NonNull Notification.Builder builder, String messageId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating them on every post leaves an existing
        // channel's importance as it was, and the builder must name one of these two ids for the
        // notification to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("Ralterel_high_priority",
                    "High priority", NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("Ralterel_low_priority",
                    "Low priority", NotificationManager.IMPORTANCE_LOW));
        }
        // The system rejects a notification without a small icon, so the app's own icon is set
        // here.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        // The message id's hash is the notify id: "m-1" always maps to the same number, so
        // reposting it replaces the earlier notification, and a null messageId throws here.
        manager.notify(messageId.hashCode(), builder.build());
    }

    /**
     * Fetches the image and shows the notification with it as a big picture, or without it when
     * the fetch fails.
     */
    public void showBigPictureNotification(@NonNull final Context context, @NonNull final Notification.Builder builder,
                                           String imageUrl, final String title, final String text, final String messageId) {
        // Volley decodes the image to at most 1200 by 1200 pixels, center-cropped, and calls one
        // of the listeners below on the main thread.
        ImageRequest request = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap picture) {
                builder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(picture)
                        .setBigContentTitle(title)
                        .setSummaryText(text));
                showNotification(context, builder, messageId);
            }
        }, 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo("NotificationHelper", "big picture not fetched: " + error);
                // A failed fetch still posts the notification, only without the picture.
                showNotification(context, builder, messageId);
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
