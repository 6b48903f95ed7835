/*
 * Fixed string values shared by the notification, token and message-routing code, read through
 * value.
 */
package ralterel.sdk.network;

/**
 * Names that the SDK shares between its parts.
 */
public enum RalterelKey {
    // the click type of a tap on the notification itself
    ORIGINAL_CLICK_TYPE("original"),
    // the click type of a tap on one of its action buttons
    BUTTON_CLICK_TYPE("button"),
    // the files-folder file that holds the last token the server accepted
    FIREBASE_TOKEN("ralterel_firebase_token"),
    // the data key that marks a push message as the SDK's
    MESSAGE_MARKER("ralterel");

    /**
     * The literal that is compared or stored under; renaming FIREBASE_TOKEN's file, for example,
     * loses the token already held.
     */
    public final String value;

    RalterelKey(String value) {
        this.value = value;
    }
}
