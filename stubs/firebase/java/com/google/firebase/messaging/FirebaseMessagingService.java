// Stand-in for Firebase, which needs Google Play services and Google's servers, and whose served
// versions lack FirebaseInstanceIdService.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base for the app's messaging service; a push is handed over by calling onMessageReceived. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
