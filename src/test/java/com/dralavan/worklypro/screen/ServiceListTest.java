/*
 * Drives the service list screen against a live backend: each test signs a user up, creates posts
 * through the backend, opens the list from home and checks both the rows shown and what the
 * backend holds. Backend replies arrive asynchronously, so each screen check first waits with
 * idleUntil on a visible value, usually the count text, before reading rows. The first test covers
 * row rendering, the five-post limit and long-press deletion; the second stops the backend and
 * checks that a failed delete or a failed fetch leaves the screen matching AppState.serviceAL.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

public class ServiceListTest extends AppHost {

    /** The user's posts as the backend lists them now. */
    static JSONArray backendPosts(String username) throws Exception {
        // The callback fills the reference on a later turn of the looper, so idleUntil spins until
        // a reply exists; the reply is raw JSON text whose service_list array holds one object per
        // post.
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverGetServiceList(username, reply::set);
        idleUntil(() -> reply.get() != null);
        return new JSONObject(reply.get()).getJSONArray("service_list");
    }

    /**
     * Works only for rows the RecyclerView has laid out; findViewHolderForAdapterPosition gives
     * null otherwise and this throws NullPointerException.
     */
    static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPostsWithBidsLimitsToFiveAndDeletesOnLongPress() throws Exception {
        String user = signUp("Sam");
        // Bids pair an amount in cents with a word, so 500 and 1250 render as $5.00 and $12.50,
        // one per line, each line ending in a newline.
        post(user, "Sam Plumbing", 37.77, -122.43, 5000, bids("500", "plumber", "1250", "roof repair"));
        // The returned value is kept to compare with the dt_created field of backend posts, which
        // is how the deleted post is recognised at the end.
        String second = post(user, "Agent 2", 37.77, -122.43, 5000, bids("100", "painter"));
        for (int i = 3; i <= 5; i++) post(user, "Agent " + i, 37.77, -122.43, 5000, bids("100", "word" + i));
        ActivityMain main = loggedIn(user);
        main.onClickHome_ServiceListPro(null);
        idle();
        TextView count = (TextView) view(main, R.id.service_list_count_tv);
        idleUntil(() -> "5".equals(count.getText().toString()));

        RecyclerView rv = (RecyclerView) view(main, R.id.service_list_rv);
        assertEquals("Sam Plumbing", rowText(rv, 0, R.id.row_service_list_agent_name_tv));
        assertEquals("$5.00\n$12.50\n", rowText(rv, 0, R.id.row_service_list_bid_amt_tv));
        assertEquals("plumber\nroof repair\n", rowText(rv, 0, R.id.row_service_list_bid_word_tv));
        // With five posts the add button is disabled; once the delete below brings the count to
        // four it is enabled again.
        assertFalse(view(main, R.id.service_list_add_a_new_service_post_b).isEnabled());

        // "No" keeps the post; "yes" deletes the long-pressed one on the backend
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(main.getString(R.string.delete_selected_service_),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, backendPosts(user).length());
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "4".equals(count.getText().toString()));
        assertTrue(view(main, R.id.service_list_add_a_new_service_post_b).isEnabled());
        assertEquals("Agent 3", rowText(rv, 1, R.id.row_service_list_agent_name_tv));

        JSONArray left = backendPosts(user);
        assertEquals(4, left.length());
        // No remaining post may carry the deleted post's creation value, so the backend removed
        // that exact post, not just any one.
        for (int i = 0; i < left.length(); i++) {
            assertFalse(second.equals(left.getJSONObject(i).getString("dt_created")));
        }
    }

    @Test
    public void offlineTheListShowsWhatItHolds() throws Exception {
        String user = signUp("Sol");
        post(user, "Agent 1", 37.77, -122.43, 5000, bids("100", "word1"));
        post(user, "Agent 2", 37.77, -122.43, 5000, bids("100", "word2"));
        ActivityMain main = loggedIn(user);
        main.onClickHome_ServiceListPro(null);
        idle();
        TextView count = (TextView) view(main, R.id.service_list_count_tv);
        idleUntil(() -> "2".equals(count.getText().toString()));
        // This screen has no area image for an area update
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO")
                        .putExtra("iparam_service_area_map_course", "/none/a_map.jpg"));
        // The map path points to no file; idling after the broadcast checks that it is handled
        // without throwing.
        idle();

        // A delete that fails keeps its row
        stopBackend();
        ((RecyclerView) view(main, R.id.service_list_rv)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The checks come after the failed request has had time to finish, and cover both the
        // visible count and the shared AppState.serviceAL.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        quietBackendCalls();
        idle();
        assertEquals("2", count.getText().toString());
        assertEquals(2, AppState.serviceAL.size());

        // A list that fails to come empties the screen with the list
        main.onBackPressed();
        // Going back and reopening issues a new fetch while the backend is still stopped, so the
        // two cached posts must not survive it.
        main.onClickHome_ServiceListPro(null);
        idle();
        quietBackendCalls();
        idle();
        assertEquals(0, AppState.serviceAL.size());
        assertEquals(View.VISIBLE, view(main, R.id.service_list_tv).getVisibility());
        assertEquals(View.GONE, view(main, R.id.service_list_rv).getVisibility());
    }
}
