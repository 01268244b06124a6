/*
 * Stores each refreshed Firebase registration token in preferences through PrefMgr.putFCM, so it
 * can be read later.
 */
package com.dralavan.worklypro.fcm;

import com.dralavan.worklypro.support.PrefMgr;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static String TAG = "FB:MyFirebaseInstanceIdService";

    //Automatically called when new token is fetched.
    @Override
    public void onTokenRefresh() {

        // onTokenRefresh receives no argument, so the new token is read back from the singleton
        // instance.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PrefMgr.putFCM(refreshedToken);
    }
}
