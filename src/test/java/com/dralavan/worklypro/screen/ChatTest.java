/*
 * Shared chat helpers and two end-to-end chat tests. Screens are switched by sending a local
 * "IACTION_FRAG_SWITCH" broadcast with a fragment id. Messages are read back from the chat list,
 * which is laid out into a fixed size so that every row gets a holder. The first test opens a
 * pro's page through a word search, sends messages and reads them from the partner's side. The
 * second feeds pushes straight to MyFirebaseMessagingService and checks whether each one joins the
 * open chat or becomes a notification whose tap reopens the chat. ChatListTest reuses rows,
 * messages and chat.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.fcm.MyFirebaseMessagingService;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ChatTest extends AppHost {

    /**
     * The extra is optional: it is put on the intent only when a name is given. The helper idles
     * so that the fragment switch has happened when it returns.
     */
    static void switchTo(int id, String extra, String value) {
        Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH").putExtra("iparam_id", id);
        if (extra != null) intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    /** Lays the list out and returns its row holders, as a screen shows them. */
    static List<RecyclerView.ViewHolder> rows(View root, int rvId) {
        RecyclerView rv = root.findViewById(rvId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            out.add(rv.findViewHolderForAdapterPosition(i));
        }
        return out;
    }

    /** Each chat row as "<text" on the received layout or ">text" on the sent one. */
    static List<String> messages(ActivityMain main) {
        List<String> out = new ArrayList<>();
        for (RecyclerView.ViewHolder h : rows(current(main).getView(), R.id.chat_rv)) {
            String text = ((TextView) h.itemView.findViewById(R.id.text_message_body)).getText().toString();
            out.add((h.getClass().getSimpleName().startsWith("Received") ? "<" : ">") + text);
        }
        return out;
    }

    /**
     * Sends a chat through the backend directly, not through the UI, and blocks until the reply
     * arrives so that the message exists before a screen loads it.
     */
    static void chat(String from, String to, String message) {
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverSendChat(from, to, message, reply::set);
        idleUntil(() -> reply.get() != null);
    }

    private static void send(ActivityMain main, String text) {
        ((EditText) view(main, R.id.chat_message_et)).setText(text);
        view(main, R.id.chat_send_b).performClick();
        idle();
    }

    @Test
    public void messagesSentFromAProsPageReachThePartner() {
        String ann = signUp("Ann");
        String bob = signUp("Bob");
        // A word unique to this run ensures that the search finds only Bob's post, so the wait for
        // exactly one row can succeed.
        String word = "chatword" + System.nanoTime();
        post(bob, "BobPro", 37.77, -122.43, 20000, bids("300", word));

        // Ann finds Bob's post, opens it and chats with him from there
        ActivityMain main = loggedIn(ann);
        // A search point about a kilometre from the post, with a 10000 m radius, so the post at
        // 37.77, -122.43 lies inside the area.
        PrefMgr.putDouble("key_gps_lat", 37.78);
        PrefMgr.putDouble("key_gps_lng", -122.42);
        PrefMgr.putInt("key_gps_radius", 10000);
        AppState.questWord = word;
        switchTo(-12, null, null);
        idleUntil(() -> rows(current(main).getView(), R.id.pro_list_rv).size() == 1);
        rows(current(main).getView(), R.id.pro_list_rv).get(0).itemView.performClick();
        idle();
        view(main, R.id.pro_service_chat_with_b).performClick();
        idle();
        assertTrue(current(main) instanceof FragChat);
        assertEquals("Chat with BobPro", ((TextView) view(main, R.id.chat_with_tv)).getText().toString());

        // A blank message is not sent; the others are, and the field is cleared
        send(main, "   ");
        send(main, "Hello Bob");
        idleUntil(() -> messages(main).size() == 1);
        send(main, "Second");
        idleUntil(() -> messages(main).size() == 2);
        assertEquals(List.of(">Hello Bob", ">Second"), messages(main));
        assertEquals("", ((EditText) view(main, R.id.chat_message_et)).getText().toString());
        assertFalse(ShadowToast.showedToast("Empty message"));

        // Bob's chat with Ann shows both, on the received layout
        ActivityMain bobMain = loggedIn(bob);
        // The extra is "username,name"; the name part is what the screen puts in its title.
        switchTo(-7, "user_data", ann + ",Ann");
        idleUntil(() -> messages(bobMain).size() == 2);
        assertEquals(List.of("<Hello Bob", "<Second"), messages(bobMain));
    }

    /**
     * Builds the data payload the messaging service reads. The title is JSON naming sender,
     * receiver and time, and the body is the message text in Base64 of its UTF-8 bytes. The
     * service is called directly, and the test idles so that screen updates or notifications have
     * happened before it returns.
     */
    private static void push(String from, String to, String text) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", new JSONObject().put("user_from", from).put("user_to", to)
                .put("dt_created", "2024-05-01 10:00:00").toString());
        data.put("body", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        idle();
    }

    @Test
    public void pushGoesToTheOpenChatOrToANotificationThatOpensIt() throws Exception {
        String ann = signUp("Ann");
        String bob = signUp("Bob");
        chat(ann, bob, "Hi Bob");
        ActivityMain main = loggedIn(bob);
        switchTo(-7, "user_data", ann + ",Ann");
        idleUntil(() -> messages(main).size() == 1);
        push(ann, bob, "Are you free?");
        // A push from the partner of the open chat is appended to that chat as a received message,
        // and no notification is posted.
        assertEquals(List.of("<Hi Bob", "<Are you free?"), messages(main));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // Another sender's push does not join this chat: it is notified
        push(signUp("Carl"), bob, "Hello from Carl");
        assertEquals(List.of("<Hi Bob", "<Are you free?"), messages(main));
        assertEquals(1, shadowOf(nm).size());

        // With the chat closed the push becomes a notification
        view(main, R.id.main_nav_home_b).performClick();
        idle();
        push(ann, bob, "Tomorrow then");
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tomorrow then", shadowOf(notification).getContentText().toString());

        // Its tap opens ActivityMain on the chat with the sender
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), tap.getComponent().getClassName());
        ActivityMain opened = Robolectric.buildActivity(ActivityMain.class, tap).setup().get();
        idle();
        assertTrue(current(opened) instanceof FragChat);
        assertEquals("Chat with " + ann, ((TextView) view(opened, R.id.chat_with_tv)).getText().toString());
        // Only "Hi Bob" went through the backend; the pushed messages were delivered to the
        // service alone, so the reopened chat loads just that one.
        idleUntil(() -> messages(opened).equals(List.of("<Hi Bob")));
    }
}
