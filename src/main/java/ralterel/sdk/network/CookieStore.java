/*
 * Persists cookie name/value pairs from Set-Cookie headers in a private SharedPreferences file and
 * joins them back into one Cookie header; attributes such as Path or Expires are dropped.
 */
package ralterel.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Keeps the cookies that the SDK's server sets, by name, in the app's SharedPreferences, and gives
 * them back as one Cookie header value.
 */
public class CookieStore {
    private final SharedPreferences preferences;

    public CookieStore(@NonNull Context context) {
        preferences = context.getSharedPreferences("ralterel_cookies", Context.MODE_PRIVATE);
    }

    /**
     * Stores the name=value part of a Set-Cookie header, replacing an earlier value of that name.
     */
    public void storeCookie(@Nullable String setCookieHeader) {
        if (setCookieHeader == null)
            return;
        // Keeps what precedes the first ';': "sid=abc; Path=/; HttpOnly" gives "sid=abc".
        String cookie = setCookieHeader.split(";", 2)[0].trim();
        int equals = cookie.indexOf('=');
        // Rejects a pair with no '=' (index -1) or an empty name (index 0); an empty value, as in
        // "sid=", is stored as "".
        if (equals <= 0)
            return;
        // commit writes at once, so a getCookie right after sees the new value.
        preferences.edit().putString(cookie.substring(0, equals), cookie.substring(equals + 1)).commit();
    }

    /**
     * @return the stored cookies as "name=value; name=value", empty when there are none
     */
    @NonNull
    public String getCookie() {
        StringBuilder cookie = new StringBuilder();
        // getAll returns the entries in no set order, so the header's order can differ between
        // calls.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (cookie.length() > 0)
                cookie.append("; ");
            cookie.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return cookie.toString();
    }
}
