/*
 * Handles each incoming Firebase data message. It plays the default notification sound, copies the
 * title and body into the shared AppState chat fields, and calls Util.populateAppStateChat. If
 * AppState.chatUserTo matches the logged-in username and the chat fragment is visible, the message
 * goes to the open chat screen by local broadcast; otherwise a system notification is posted.
 */
package com.dralavan.worklypro.fcm;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.screen.FragChat;
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        playNotificationSound();

        AppState.chatTitle = message.getData().get("title");
        AppState.chatMsg   = message.getData().get("body");

        // This runs only after chatTitle and chatMsg are set; the check below reads
        // AppState.chatUserTo.
        Util.populateAppStateChat();

        String userTo = PrefMgr.getUser().getUsername();

        // Deliver straight to the open chat screen, otherwise raise a notification
        if (AppState.chatUserTo.equals(userTo) && FragChat.isFragVisible) {
            Intent msgIntent = new Intent("com.dralavan.worklypro.IACTION_ADD_ONE_CHAT");
            msgIntent.putExtra("iparam_chat_list_json", AppState.chatTitle);
            msgIntent.putExtra("iparam_chat_msg_decoded", AppState.chatMsg);

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(msgIntent);
        }
        else {
            MyNotificationManager.getInstance(App.context)
                    .displayNotification(AppState.chatTitle, AppState.chatMsg);
        }
    }

    public void playNotificationSound() {
        // Sound failures are caught and printed, so they never stop the message from being
        // delivered.
        try {
            RingtoneManager.getRingtone(App.context, Settings.System.DEFAULT_NOTIFICATION_URI).play();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
