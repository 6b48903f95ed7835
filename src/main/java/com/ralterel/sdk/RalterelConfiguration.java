/*
 * An immutable holder of the three values that init and the request code read; nothing checks them
 * at construction.
 */
package com.ralterel.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseOptions;

/**
 * What the host app tells the SDK at {@link RalterelClient#init}: whether it has enabled its own
 * Firebase, the options of the SDK's Firebase app, and the base URL of the SDK's server.
 */
public class RalterelConfiguration {
    /**
     * When false, init hands firebaseOptions to FirebaseApp.initializeApp; when true, init never
     * reads the options.
     */
    private final boolean firebaseEnabled;
    private final FirebaseOptions firebaseOptions;
    private final String baseUrl;

    /**
     * @param firebaseEnabled true when the host app initializes its own default Firebase app
     * @param firebaseOptions the options of the secondary Firebase app "ralterel", used when
     *                        firebaseEnabled is false
     * @param baseUrl         the base URL of the SDK's server, without a trailing slash
     */
    public RalterelConfiguration(boolean firebaseEnabled, @Nullable FirebaseOptions firebaseOptions, @NonNull String baseUrl) {
        this.firebaseEnabled = firebaseEnabled;
        this.firebaseOptions = firebaseOptions;
        this.baseUrl = baseUrl;
    }

    public boolean isFirebaseEnabled() {
        return firebaseEnabled;
    }

    public FirebaseOptions getFirebaseOptions() {
        return firebaseOptions;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
