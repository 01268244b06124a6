// Stand-in for Firebase, which needs Google Play services and Google's servers, and whose served
// versions lack FirebaseInstanceIdService.
package com.google.firebase;

import android.content.Context;

/** Keeps the application context for the other Firebase stand-ins. */
public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Each application start initializes it with that application's context. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Replaces any earlier app; Firebase instead returns the existing one.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** @throws IllegalStateException if initializeApp was not called. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized; call initializeApp first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
