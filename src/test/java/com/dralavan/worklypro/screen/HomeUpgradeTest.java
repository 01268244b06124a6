/*
 * Checks the upgrade prompt the home screen shows when the backend reports a newer version. An
 * optional upgrade can be put off and the activity stays open. A required upgrade's negative
 * button exits, finishing the activity. Each case restarts the backend with its version options,
 * signs up a fresh user and waits for the dialog. The finally block restarts the backend without
 * those options.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dralavan.worklypro.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeUpgradeTest extends AppHost {

    /** Opens the home screen against a backend that offers version 13; the dialog is the latest. */
    private static ActivityMain home(String required) {
        // Both the version code and the name are newer than the 1.0.11 that the dialog text
        // reports as installed.
        restartBackend("--latest-version-code", "13", "--latest-version-name", "1.0.12",
                "--upgrade-required", required);
        // Cleared so the idle wait below sees only a dialog raised by this launch, not one left
        // from the earlier call.
        ShadowAlertDialog.reset();
        ActivityMain main = loggedIn(signUp("Hal"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(current(main) instanceof FragHome);
        return main;
    }

    @Test
    public void newerVersionOffersUpgradeAndRequiredOneExits() {
        try {
            ActivityMain stays = home("N");
            AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Version 1.0.12 is available; you have 1.0.11. This upgrade is optional.",
                    shadowOf(optional).getMessage());
            assertEquals("Later", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Upgrade", optional.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // Later dismisses the optional prompt without closing anything.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(stays.isFinishing());

            ActivityMain exits = home("Y");
            AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Version 1.0.12 is available; you have 1.0.11. This upgrade is required.",
                    shadowOf(required).getMessage());
            assertEquals("Exit app", required.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // On the required dialog the negative button is the exit, so pressing it must leave
            // the activity finishing.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(exits.isFinishing());
        } finally {
            restartBackend();
        }
    }
}
