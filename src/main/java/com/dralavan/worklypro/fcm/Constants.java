/*
 * Notification channel strings; CHANNEL_ID is the channel that MyNotificationManager builds its
 * notifications on.
 */
package com.dralavan.worklypro.fcm;

public class Constants {

    public final static String CHANNEL_ID="mychannelid";
    public final static String CHANNEL_NAME="mychannelname";
    public final static String CHANNEL_DESCRIPTION="mychanneldesc";
}
