/*
 * First step of a two-request chain: once the icon arrives it becomes the large icon, and the
 * stored image URL, title, text and message id go to showBigPictureNotification, which fetches the
 * picture and posts.
 */
package ralterel.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

/**
 * Makes the fetched icon the large icon and goes on to the big picture.
 */
public class ImageResponseListener implements Response.Listener<Bitmap> {
    private final NotificationHelper helper;
    private final Notification.Builder builder;
    private final Context context;
    private final String imageUrl;
    private final String title;
    private final String text;
    private final String messageId;

    public ImageResponseListener(NotificationHelper helper, Notification.Builder builder, Context context,
                                 String imageUrl, String title, String text, String messageId) {
        this.helper = helper;
        this.builder = builder;
        this.context = context;
        this.imageUrl = imageUrl;
        this.title = title;
        this.text = text;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Bitmap icon) {
        builder.setLargeIcon(icon);
        // The notification is posted from that method's listeners, with or without the picture, so
        // nothing shows before the second fetch ends.
        helper.showBigPictureNotification(context, builder, imageUrl, title, text, messageId);
    }
}
