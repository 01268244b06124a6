// Stand-in for Firebase, which needs Google Play services and Google's servers, and whose served
// versions lack FirebaseInstanceIdService.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push message: only its data payload. */
public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data != null ? new HashMap<>(data) : new HashMap<>();
    }

    public Map<String, String> getData() {
        return data;
    }
}
