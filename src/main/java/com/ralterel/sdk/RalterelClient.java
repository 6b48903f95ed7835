/*
 * Keeps the host app's configuration in a static field that the SDK's network code reads, points
 * Logger's counter at a files-folder file, and starts the secondary Firebase app "ralterel" when
 * the host app runs no Firebase of its own.
 */
package com.ralterel.sdk;

import ralterel.sdk.SdkUtils;
import ralterel.sdk.network.Logger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

/**
 * The SDK's start: the host app calls {@link #init} once, before any other call of the SDK.
 */
public class RalterelClient {

    /**
     * Null until init runs; ApiClient and LogSender read the base URL from it.
     */
    public static RalterelConfiguration configuration;

    public static void init(@NonNull Context context, @NonNull RalterelConfiguration configuration) {
        RalterelClient.configuration = configuration;
        Logger.counterPath = SdkUtils.getFilesFile(context, "ralterel_log_counter", false).getPath();

        // Without the host app's own Firebase, tokens come from the secondary app "ralterel".
        if (!configuration.isFirebaseEnabled()) {
            for (FirebaseApp app : FirebaseApp.getApps(context)) {
                // FirebaseApp.initializeApp throws when an app of that name already exists, so a
                // repeated init returns here.
                if (app.getName().equals("ralterel"))
                    return;
            }
            FirebaseApp.initializeApp(context, configuration.getFirebaseOptions(), "ralterel");
        }
    }
}
