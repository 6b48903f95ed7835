/*
 * Volley listener for the icon fetch of a notification without a big picture: it sets the bitmap
 * as the large icon and posts through NotificationHelper under messageId.
 */
package ralterel.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

/**
 * Makes the fetched icon the large icon and shows the notification.
 */
public class DefaultIconResponseListener implements Response.Listener<Bitmap> {
    private final NotificationHelper helper;
    private final Notification.Builder builder;
    private final Context context;
    private final String messageId;

    public DefaultIconResponseListener(NotificationHelper helper, Notification.Builder builder, Context context, String messageId) {
        this.helper = helper;
        this.builder = builder;
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Bitmap icon) {
        // Must come before showNotification, which builds the notification from the builder's
        // current state.
        builder.setLargeIcon(icon);
        helper.showNotification(context, builder, messageId);
    }
}
