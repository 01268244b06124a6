// Stand-in for Firebase, which needs Google Play services and Google's servers, and whose served
// versions lack FirebaseInstanceIdService.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Hands out a messaging token made on the device: random the first time, then kept in the app's
 * SharedPreferences and returned again.
 */
public final class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    /**
     * Never throws here, unlike Firebase; an uninitialized FirebaseApp fails getToken instead.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** @throws IllegalStateException if FirebaseApp was not initialized. */
    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /** A completed Task with the token, or failed if FirebaseApp was not initialized. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        try {
            token = getToken();
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(() -> token);
    }
}
