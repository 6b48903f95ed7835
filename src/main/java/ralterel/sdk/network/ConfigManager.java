/*
 * Copies a push message's data into the SDK's PreferenceStore, one string per key, then logs the
 * message id.
 */
package ralterel.sdk.network;

import ralterel.sdk.storage.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Applies the settings that a "config" push message carries.
 */
public class ConfigManager {

    /**
     * Saves every data entry but "notification-type" in the SDK's preferences, replacing earlier
     * values.
     */
    public static void applyConfig(@NonNull Context context, @NonNull Map<String, String> data, String notificationId) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // The type key only routes the message here; every other key, the SDK's marker key
            // too, is stored, so {"sync_interval":"60"} replaces an earlier "10".
            if (!entry.getKey().equals("notification-type"))
                preferenceStore.setString(entry.getKey(), entry.getValue());
        }
        Logger.logDebug("ConfigManager", "config applied from message " + notificationId);
    }
}
