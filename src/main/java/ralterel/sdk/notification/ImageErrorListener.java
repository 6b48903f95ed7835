/*
 * Adds nothing to DefaultIconErrorListener but its class name in logs.
 */
package ralterel.sdk.notification;

/**
 * Logs a failed icon fetch of a notification that has a big picture too.
 */
public class ImageErrorListener extends DefaultIconErrorListener {

    public ImageErrorListener(NotificationHelper helper) {
        super(helper);
    }
}
