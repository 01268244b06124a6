/*
 * Checks the settings screen opened from the bottom navigation: the bidding balance fetched from
 * the backend and cached in PrefMgr, the app version, and the distance unit spinner whose choice
 * PrefMgr keeps and the radius screen reads. Moving to home and back to settings re-creates the
 * screen, which is how the test checks that saved values are restored.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends ScreenTest {

    @Test
    public void unitChoiceIsSavedAndUsedAndBalanceAndVersionShow() throws Exception {
        String user = signUp("Sam");
        AtomicReference<String> reply = new AtomicReference<>();
        // The amount is in cents: 1250 funded here shows as $12.50 and is stored as 1250.
        Util.serverAddFunds(user, 1250, "token-" + user, reply::set);
        idleUntil(() -> reply.get() != null);

        ActivityMain main = loggedIn(user);
        view(main, R.id.main_nav_settings_b).performClick();
        idle();
        assertTrue(current(main) instanceof FragSettings);
        TextView balance = (TextView) view(main, R.id.settings_bidding_balance_current_tv);
        // The balance arrives asynchronously, so the test waits for the formatted text before
        // checking the cached value in PrefMgr.
        idleUntil(() -> "$12.50".equals(balance.getText().toString()));
        assertEquals(1250, PrefMgr.getBalance());
        assertEquals("1.0.11", ((TextView) view(main, R.id.settings_app_version_tv)).getText().toString());

        // Miles by default; choosing kilometres is saved and the radius label follows it
        Spinner measure = (Spinner) view(main, R.id.settings_measure_s);
        // Position 0 maps to PrefMgr.KEY_MILES and 1 to KEY_KILOMETERS; setSelection followed by
        // an idle is enough to write the choice.
        assertEquals(0, measure.getSelectedItemPosition());
        measure.setSelection(1);
        idle();
        assertEquals(PrefMgr.KEY_KILOMETERS, PrefMgr.getMeasure());
        deviceAt(40.0, -100.0);
        ActivityRadiusArea area = openArea(new Intent(main, ActivityRadiusArea.class));
        TextView label = area.findViewById(R.id.radius_area_radius_scale_descr_tv);
        assertTrue(label.getText().toString(), label.getText().toString().endsWith(" km"));

        // Shown again, the saved choice is selected; back to miles
        view(main, R.id.main_nav_home_b).performClick();
        // The settings fragment is built anew here, so the spinner position it shows comes from
        // PrefMgr rather than from the previous view.
        view(main, R.id.main_nav_settings_b).performClick();
        idle();
        measure = (Spinner) view(main, R.id.settings_measure_s);
        assertEquals(1, measure.getSelectedItemPosition());
        measure.setSelection(0);
        idle();
        assertEquals(PrefMgr.KEY_MILES, PrefMgr.getMeasure());

        // Offline, the balance shown and stored stays the one the backend gave last
        stopBackend();
        view(main, R.id.main_nav_home_b).performClick();
        view(main, R.id.main_nav_settings_b).performClick();
        idle();
        quietBackendCalls();
        idle();
        assertEquals("$12.50", ((TextView) view(main, R.id.settings_bidding_balance_current_tv)).getText().toString());
        assertEquals(1250, PrefMgr.getBalance());
    }
}
