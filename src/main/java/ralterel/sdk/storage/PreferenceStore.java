/*
 * A string getter and setter over the private "ralterel_sdk" preferences file, which ConfigManager
 * writes.
 */
package ralterel.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The SDK's own SharedPreferences.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(@NonNull Context context) {
        preferences = context.getSharedPreferences("ralterel_sdk", Context.MODE_PRIVATE);
    }

    @Nullable
    public String getString(@NonNull String key) {
        return preferences.getString(key, null);
    }

    public void setString(@NonNull String key, @Nullable String value) {
        // apply writes to disk later but updates memory at once, so getString sees the value right
        // away; a null value removes the key.
        preferences.edit().putString(key, value).apply();
    }
}
