/*
 * Drives the add-funds screen against the backend. The test reaches the screen from settings and
 * from bidding, then buys while Billing reports unpaid and again while it reports paid. After each
 * purchase it compares the balance on screen with the one the backend returns. Amounts typed as
 * dollars come back from the backend in cents, so "5.25" on screen must match 525 there. Because
 * the paid flag is static, it is cleared after every test.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.billing.Billing;

public class AddFundsTest extends AppHost {

    /**
     * Runs after every test, including failed ones, so the paid flag set in one test cannot make a
     * later test's purchase succeed.
     */
    @After
    public void unpaid() {
        Billing.setPaidForTest(false);
    }

    /** Clicks the screen's "Add funds" button and returns the intent it started. */
    private static Intent addFunds(Activity activity, View root) {
        // Finds the button by its visible text rather than by an id, so the same helper works on
        // the settings fragment and on the bidding activity. It clicks the first match and asserts
        // that the next started activity is ActivityAddFunds.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, activity.getString(R.string.add_funds), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAddFunds.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Asks the backend for the user's balance and blocks until the callback fills the reference.
     * It returns the "balance" field, which is in cents, for example 525 for $5.25.
     */
    private static long backendBalance(String username) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverGetUserBalance(username, reply::set);
        idleUntil(() -> reply.get() != null);
        return new JSONObject(reply.get()).getLong("balance");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Types the amount, clicks buy, then idles the main looper so the click's handlers have run
     * before the test asserts.
     */
    private static void buy(ActivityAddFunds addFunds, String amount) {
        ((EditText) view(addFunds, R.id.add_funds_amount_et)).setText(amount);
        view(addFunds, R.id.add_funds_buy_b).performClick();
        idle();
    }

    @Test
    public void fundsOpenFromBiddingAndSettingsAndGrowOnlyWhenPaid() throws Exception {
        String user = signUp("Fay");
        ActivityMain main = loggedIn(user);
        view(main, R.id.main_nav_settings_b).performClick();
        idle();
        Intent fromSettings = addFunds(main, current(main).getView());
        // The bidding screen needs an "iparam_bidding" extra to start. Its only purpose here is to
        // show that it also has an add-funds button.
        ActivityBidding bidding = Robolectric.buildActivity(ActivityBidding.class,
                new Intent().putExtra("iparam_bidding", bids("100", "paint"))).setup().get();
        addFunds(bidding, bidding.getWindow().getDecorView());

        // The intent recorded from the settings click is reused to start the screen, so
        // ActivityAddFunds gets exactly the extras that settings passes.
        ActivityAddFunds addFunds = Robolectric.buildActivity(ActivityAddFunds.class, fromSettings).setup().get();
        // The current balance is loaded asynchronously, so the test waits for the new user's $0.00
        // before buying. Otherwise the later checks could read a balance that has not loaded yet.
        idleUntil(() -> "$0.00".equals(text(addFunds, R.id.add_funds_balance_current_tv)));

        // Unpaid: refused, nothing added here or on the backend
        buy(addFunds, "5");
        assertEquals(addFunds.getString(R.string.payment_not_completed), text(addFunds, R.id.add_funds_status_tv));
        assertEquals("$0.00", text(addFunds, R.id.add_funds_balance_current_tv));
        // Checking the backend as well as the screen shows that a refused payment does not reach
        // the server.
        assertEquals(0, backendBalance(user));

        // Paid: the balance grows on screen and on the backend
        Billing.setPaidForTest(true);
        buy(addFunds, "5.25");
        // Waits instead of asserting at once, because the new balance appears only after the
        // backend call returns; 5.25 dollars turns into 525 cents below.
        idleUntil(() -> "$5.25".equals(text(addFunds, R.id.add_funds_balance_current_tv)));
        assertEquals(addFunds.getString(R.string.funds_added), text(addFunds, R.id.add_funds_status_tv));
        assertEquals(525, backendBalance(user));
    }
}
