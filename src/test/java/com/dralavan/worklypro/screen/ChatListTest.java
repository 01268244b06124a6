/*
 * Tests the chat-list screen against the backend. Chats are first created between a user, a pro
 * with a post and a client. The test then checks that partners appear latest first, each on the
 * row layout for its kind, and that a tap opens the chat with that partner. A long press asks for
 * confirmation, and only "Yes" removes the partner both on screen and on the backend. A second
 * test pauses the activity while data may arrive and checks that resuming loads the list.
 */
package com.dralavan.worklypro.screen;

import static com.dralavan.worklypro.screen.ChatTest.chat;
import static com.dralavan.worklypro.screen.ChatTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ChatListTest extends AppHost {

    /**
     * Returns the backend's raw reply for the user's chat partners. The tests only check whether
     * it contains a username, so the reply is not parsed.
     */
    private static String partners(String username) {
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverGetProChats(username, reply::set);
        idleUntil(() -> reply.get() != null);
        return reply.get();
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void chatPartnersShowOpenAndDelete() {
        String me = signUp("Cat");
        String pro = signUp("Pam");
        String client = signUp("Carl");
        // Only the pro has a post, so the pro's row can show the agent name and a title derived
        // from it ("PamPlumbing title").
        post(pro, "PamPlumbing", 37.77, -122.43, 20000, bids("300", "pipes"));
        // The client's message is sent after the one to the pro, so the client is the more recent
        // partner and is expected in row 0.
        chat(me, pro, "Can you come today?");
        chat(client, me, "Hi Cat");

        // The latest partner first: the client on the client row, the pro on the pro row
        ActivityMain main = loggedIn(me);
        view(main, R.id.main_nav_chat_list_b).performClick();
        // The count text shows when the list has loaded, so the test waits on it before it reads
        // rows.
        idleUntil(() -> "Total: 2".equals(((TextView) view(main, R.id.chat_list_count_tv)).getText().toString()));
        List<RecyclerView.ViewHolder> list = rows(current(main).getView(), R.id.chat_list_rv);
        assertEquals(2, list.size());
        assertEquals("Carl", text(list.get(0), R.id.row_chat_list_client_firstname_tv));
        assertEquals(client, text(list.get(0), R.id.row_chat_list_client_username_tv));
        assertEquals("PamPlumbing", text(list.get(1), R.id.row_chat_list_pro_agent_name_tv));
        assertEquals("PamPlumbing title", text(list.get(1), R.id.row_chat_list_pro_title_tv));

        // A tap opens the chat with that partner
        list.get(1).itemView.performClick();
        idle();
        assertTrue(current(main) instanceof FragChat);
        assertEquals("Chat with Pam", ((TextView) view(main, R.id.chat_with_tv)).getText().toString());
        // The earlier message was sent by this user, so it appears on the sent layout and is
        // prefixed with ">".
        idleUntil(() -> ChatTest.messages(main).equals(List.of(">Can you come today?")));

        // A long press asks first; "No" keeps the partner, "Yes" deletes the chats on the backend
        view(main, R.id.main_nav_chat_list_b).performClick();
        // Coming back to the list reloads it, so the test waits for both rows again before it
        // long-presses row 0, the client.
        idleUntil(() -> rows(current(main).getView(), R.id.chat_list_rv).size() == 2);
        rows(current(main).getView(), R.id.chat_list_rv).get(0).itemView.performLongClick();
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Yes", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(current(main).getView(), R.id.chat_list_rv).size());
        rows(current(main).getView(), R.id.chat_list_rv).get(0).itemView.performLongClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        list = rows(current(main).getView(), R.id.chat_list_rv);
        assertEquals(1, list.size());
        assertEquals("PamPlumbing", text(list.get(0), R.id.row_chat_list_pro_agent_name_tv));
        // Deleting on the backend is asynchronous, so the test polls until the client is gone, and
        // then checks that the other partner is still there.
        idleUntil(() -> !partners(me).contains(client));
        assertTrue(partners(me).contains(pro));
    }

    @Test
    public void aListThatCameWhilePausedIsFetchedOnResume() throws Exception {
        String me = signUp("Dot");
        chat(me, signUp("Pat"), "Hello");
        // Logs the user in through stored preferences only, so that ActivityMain starts as that
        // user without the loggedIn helper.
        PrefMgr.putUser(new User(me, me, me + "@mail.test", "Y", Util.hashPwd("pw")));
        ActivityController<ActivityMain> app = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = app.get();
        view(main, R.id.main_nav_chat_list_b).performClick();
        // Forces the fragment transaction so the chat list is attached before the pause. Without
        // it the pause could happen before the fragment exists.
        main.getSupportFragmentManager().executePendingTransactions();
        app.pause();
        quietBackendCalls();
        idle();
        app.resume();
        // One chat was created, so after resume the list must load and show "Total: 1".
        idleUntil(() -> "Total: 1".equals(((TextView) view(main, R.id.chat_list_count_tv)).getText().toString()));
        assertEquals(1, rows(current(main).getView(), R.id.chat_list_rv).size());
    }
}
