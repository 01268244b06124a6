/*
 * Checks two parts of the messaging setup under Robolectric: that a token refresh in the
 * instance-id service leaves the current Firebase token in PrefMgr, and that the app's manifest
 * answers the boot-completed broadcast with BootUpReceiver.
 */
package com.dralavan.worklypro.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dralavan.worklypro.support.PrefMgr;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTokenTest {

    @Test
    public void refreshedTokenIsStoredAndBootReceiverRegistered() {
        // The service has to be created through Robolectric before onTokenRefresh is called, so
        // that it has a context to store preferences with.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        assertNotNull(PrefMgr.getFCM());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PrefMgr.getFCM());

        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to the app's own package, so only receivers this app declares can
        // match, and the match is made on the receiver's class name.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertTrue(receivers.stream().anyMatch(r -> BootUpReceiver.class.getName().equals(r.activityInfo.name)));
    }
}
