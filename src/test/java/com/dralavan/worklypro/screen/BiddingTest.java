/*
 * Exercises the bidding screen, which edits a list of (amount, word) bids passed in and returned
 * through the "iparam_bidding" extra. The test gives the user a backend balance, then adds a bid,
 * replaces one, deletes one after a confirm dialog, and saves. The saved result must hold exactly
 * the remaining bids. With the backend stopped it reopens the screen to check the stored balance,
 * and shows that cancel returns no result. Bid amounts are cents: "500" is displayed as $5.00.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class BiddingTest extends AppHost {

    /**
     * Set by open() and read by the helpers below, so each helper acts on the screen most recently
     * opened.
     */
    private ActivityBidding bidding;

    /**
     * Builds and sets up ActivityBidding with the bid JSON as its only extra, taking it through
     * create, start and resume.
     */
    private ActivityBidding open(String biddingJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBidding.class).putExtra("iparam_bidding", biddingJson);
        return Robolectric.buildActivity(ActivityBidding.class, intent).setup().get();
    }

    /**
     * Calls the click handler directly with a null view, so the handler must not depend on its
     * view argument. It idles afterwards so toasts and list updates have happened.
     */
    private void setBid(String amount, String word) {
        ((EditText) view(bidding, R.id.bidding_search_bid_amount_et)).setText(amount);
        ((EditText) view(bidding, R.id.bidding_search_word_actv)).setText(word);
        bidding.onClickBidding_SetBidAmountSearch(null);
        idle();
    }

    /** The rows as shown, "amount word" each. */
    private String rows() {
        // Reads each row through its view holder, so the result shows what is displayed rather
        // than what the adapter holds. A row that has no holder yet makes this fail with a
        // NullPointerException.
        RecyclerView rv = (RecyclerView) view(bidding, R.id.bidding_rv);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            sb.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.row_bid_bid_tv)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.row_bid_word_tv)).getText());
        }
        return sb.toString();
    }

    @Test
    public void bidsAreAddedReplacedDeletedAndReturnedOnSaveOnly() throws Exception {
        String user = signUp("Bo");
        // The screen reads the logged-in user from both PrefMgr and Util.user, so both are set
        // before it opens.
        PrefMgr.putUser(new User(user, user, user + "@mail.test", "Y", Util.hashPwd("pw")));
        Util.user = PrefMgr.getUser();
        AtomicReference<String> funded = new AtomicReference<>();
        // 1250 cents are added so that the screen later shows $12.50. The token string only has to
        // be unique per user.
        Util.serverAddFunds(user, 1250, "token-" + user, funded::set);
        idleUntil(() -> funded.get() != null);

        bidding = open(bids("500", "plumber", "300", "painter"));
        TextView balance = (TextView) view(bidding, R.id.bidding_bidding_balance_current_tv);
        idleUntil(() -> "$12.50".equals(balance.getText().toString()));
        // Rows keep the order of the passed JSON, and each amount in cents is shown as dollars:
        // 500 becomes $5.00 and 300 becomes $3.00.
        assertEquals("$5.00 plumber, $3.00 painter", rows());

        setBid("700", "roofer");
        assertEquals("$5.00 plumber, $3.00 painter, $7.00 roofer", rows());
        ShadowToast.reset();
        // Bidding again on an existing word removes the old row and appends the new one at the
        // end, with a toast. That is why plumber moves from first place to last, at $9.00.
        setBid("900", "plumber");
        assertEquals(bidding.getString(R.string.word_bid_was_replaced), ShadowToast.getTextOfLatestToast());
        assertEquals("$3.00 painter, $7.00 roofer, $9.00 plumber", rows());

        // A long press asks; "yes" deletes that row
        ((RecyclerView) view(bidding, R.id.bidding_rv)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(bidding.getString(R.string.delete_), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$3.00 painter, $9.00 plumber", rows());

        bidding.onClickBidding_AddFundsToBidding(null);
        assertEquals(ActivityAddFunds.class.getName(),
                shadowOf(bidding).getNextStartedActivity().getComponent().getClassName());

        // Saving finishes the screen with RESULT_OK and the bids in their displayed order,
        // serialized the same way as bids() builds its input.
        view(bidding, R.id.bidding_save_b).performClick();
        assertTrue(bidding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bidding).getResultCode());
        assertEquals(bids("300", "painter", "900", "plumber"),
                shadowOf(bidding).getResultIntent().getStringExtra("iparam_bidding"));

        // Cancel returns nothing; offline, the balance stays the one the backend gave last
        stopBackend();
        bidding = open(bids("500", "plumber"));
        quietBackendCalls();
        idle();
        assertEquals("$12.50", ((TextView) view(bidding, R.id.bidding_bidding_balance_current_tv)).getText().toString());
        assertEquals(1250, PrefMgr.getBalance());
        // A bid added before cancelling must not leak out, because cancel sets RESULT_CANCELED and
        // no result intent.
        setBid("100", "tiler");
        bidding.onClickBidding_Cancel(null);
        assertTrue(bidding.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bidding).getResultCode());
        assertNull(shadowOf(bidding).getResultIntent());
    }
}
