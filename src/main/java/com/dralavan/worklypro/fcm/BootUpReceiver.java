/*
 * Declares a broadcast receiver whose onReceive does nothing, so every broadcast delivered to it
 * is ignored.
 */
package com.dralavan.worklypro.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    static final String TAG = "BootUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
