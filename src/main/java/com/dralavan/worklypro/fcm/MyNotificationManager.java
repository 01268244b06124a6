/*
 * Builds and posts a system notification for a chat title and body. A lazily created singleton
 * keeps the first Context it is given, and later getInstance calls ignore their argument. Tapping
 * the notification opens ActivityMain with the title and body as extras, and the notification then
 * cancels itself. Any exception raised while building or posting is swallowed.
 */
package com.dralavan.worklypro.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dralavan.worklypro.screen.ActivityMain;

public class MyNotificationManager {

    private Context context;
    private static MyNotificationManager myNotificationManager;
    private static String TAG = "Workly.Pro:msg:2";

    MyNotificationManager(Context context){
        this.context = context;
    }

    public static synchronized MyNotificationManager getInstance(Context context){

        if (myNotificationManager == null)
            myNotificationManager = new MyNotificationManager(context);

        return myNotificationManager;
    }

    public void displayNotification(String title, String body) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title)
                    .setContentText(body)
            ;

            Intent notifIntent = new Intent(context, ActivityMain.class);
            notifIntent.putExtra("iparam_notification_title", title);
            notifIntent.putExtra("iparam_notification_body", body);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and each call
            // replaces its extras with the newest title and body.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0
                    , notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                // The fixed id 1 means each new notification replaces the previous one instead of
                // stacking.
                manager.notify(1, builder.build());
            }

        }
        catch (Exception ignored) {

        }
    }
}
