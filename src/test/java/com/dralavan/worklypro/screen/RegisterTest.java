/*
 * Drives the registration screen through a refused form, a new account that then logs in, and a
 * username the backend rejects. register builds a fresh activity, fills the four fields, taps
 * register and runs pending work. A successful registration finishes and starts the login screen
 * with an intent that makes it show the email-verification notice. That same intent is used to
 * build a real login activity that completes the flow.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppHost {

    private static ActivityRegister register(String firstname, String username, String email, String password) {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        ((EditText) view(register, R.id.register_firstname_et)).setText(firstname);
        ((EditText) view(register, R.id.register_username_et)).setText(username);
        ((EditText) view(register, R.id.register_email_et)).setText(email);
        ((EditText) view(register, R.id.register_password_et)).setText(password);
        view(register, R.id.register_register_b).performClick();
        idle();
        return register;
    }

    @Test
    public void registeredAccountLogsInAndRefusalsAreShown() {
        // An empty field is refused before the backend
        ActivityRegister refused = register("Rita", "  ", "r@mail.test", "pw2");
        // A username of spaces counts as empty; the check runs before any backend call, so no
        // activity is started.
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());

        // A new account goes back to a login screen that asks for the email verification
        String username = "rita" + System.nanoTime();
        ActivityRegister done = register("Rita", username, "r@mail.test", "pw2");
        idleUntil(done::isFinishing);
        Intent next = shadowOf(done).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // Building the login from the exact started intent carries over the extras the
        // registration set.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        idle();
        assertEquals(View.VISIBLE, view(login, R.id.login_emailed_verified).getVisibility());

        // ... where the new account logs in
        ((EditText) view(login, R.id.login_username_et)).setText(username);
        ((EditText) view(login, R.id.login_password_et)).setText("pw2");
        view(login, R.id.login_login_b).performClick();
        idle();
        // A first login by this username raises the agreement dialog, which must be accepted
        // before the login goes on.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(login::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The same username again is refused by the backend
        ActivityRegister taken = register("Other", username, "o@mail.test", "pw3");
        // The refusal arrives asynchronously, so the toast is polled for, and the screen stays
        // open for another try.
        idleUntil(() -> "This username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(taken.isFinishing());
    }
}
