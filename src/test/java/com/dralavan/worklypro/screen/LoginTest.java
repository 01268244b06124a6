/*
 * Drives the login screen through its end-user agreement and the backend login. typeAndLogin fills
 * both fields, taps login and runs pending work, so each dialog or toast it causes can be checked
 * right after. One test shows that the agreement comes before any field check, that declining it
 * stops the login, that the backend refuses a wrong password and that the right one opens the main
 * activity with the user stored. The other shows that refusing the location prompt closes the
 * screen.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHost {

    private ActivityLogin login;

    private void typeAndLogin(String username, String password) {
        ((EditText) login.findViewById(R.id.login_username_et)).setText(username);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_login_b).performClick();
        idle();
    }

    @Test
    public void loginGoesThroughAgreementAndBackend() {
        String username = signUp("Ann");
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        idle();

        // Empty fields: the agreement first, then the "fill" toast and no server call
        typeAndLogin("", "");
        // Even with both fields empty the agreement dialog comes first; only after accepting it
        // does the empty-field check run.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please fill username and password fields", ShadowToast.getTextOfLatestToast());
        // getFCM stays null here and after the refusals below, as a sign that no login went
        // through.
        assertNull(PrefMgr.getFCM());

        // First login of a username: only "agree" goes on
        typeAndLogin(username, "wrong");
        assertEquals(login.getString(R.string.eula), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining the agreement stops the attempt, so nothing is stored and the next try asks
        // again.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(PrefMgr.getFCM());
        typeAndLogin(username, "wrong");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The refusal comes back from the backend asynchronously, hence polling for the toast
        // instead of reading it at once.
        idleUntil(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));

        // The agreement is not asked again; the right password opens ActivityMain
        typeAndLogin(username, "pw");
        // No dialog is clicked this time: the earlier acceptance covers this username, and
        // finishing marks the switch to ActivityMain.
        idleUntil(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals(username, PrefMgr.getUser().getUsername());
        // The stored user carries the email-verified flag returned by the login.
        assertEquals("Y", PrefMgr.getUser().getEmailVerified());
    }

    @Test
    public void refusingLocationClosesLogin() {
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        idle();
        // A fresh activity with no permission granted asks about location first.
        assertEquals(login.getString(R.string.ok_to_use_your_location_),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }
}
