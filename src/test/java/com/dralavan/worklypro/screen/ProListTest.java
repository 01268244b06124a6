/*
 * Checks the pro list built from other users' bidding posts, and the service and chat screens
 * reached from it. Four users post at set offsets from one point with bids on two words. The
 * searching user's area, radius, unit and word are put where the find-a-pro screen leaves them,
 * and a switch broadcast opens the list. The list must hold only bids on that word inside the
 * radius, highest bid first, with distances in kilometres. Tapping the top row shows the service
 * with pictures fetched from the backend, and its chat button opens a chat with that pro.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class ProListTest extends ScreenTest {

    /** A picture of the given size saved in the post's folder and uploaded as the app does. */
    static void uploadPic(String username, String dtCreated, String pic, int width, int height) {
        // The bitmap is blank; only its size matters, since picWidth later tells the pictures
        // apart by width.
        Util.util.localBitmapSave(null, username, dtCreated, pic,
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        AtomicReference<String> reply = new AtomicReference<>();
        // The upload reports through the callback asynchronously; the wait below polls until it
        // has fired.
        Util.serverUploadPic(username, dtCreated, pic, reply::set);
        idleUntil(() -> reply.get() != null);
        // The reply doubles as the failure message, so a failed upload shows what the server said.
        assertTrue(reply.get(), reply.get().contains("SERVER_OK"));
    }

    static String text(RecyclerView rv, int position, int id) {
        // Returns null for a position that has not been laid out, which is why the list is
        // measured and laid out before this is called.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void proListRanksBidsInAreaAndOpensTheService() {
        double lat = -30.3, lng = 140.4;
        String ann = signUp("Ann"), bea = signUp("Bea"), cid = signUp("Cid"), me = signUp("Me");
        // Offsets are in latitude only, about 111 km per degree: Ann at 0.02° is about 2.2 km
        // away, Bea at 0.05° about 5.6 km and Far at 3° about 333 km.
        post(ann, "Ann", lat + 0.02, lng, 3000, bids("300", "paintpl"));
        String beaPost = post(bea, "Bea", lat + 0.05, lng, 3000, bids("20", "tilepl", "500", "paintpl"));
        // Far bids most on paintpl but lies outside the 10 km radius set below, and the post at
        // the centre bids only on tilepl, so neither is listed.
        post(cid, "Far", lat + 3, lng, 3000, bids("900", "paintpl"));
        post(cid, "Cid", lat, lng, 3000, bids("800", "tilepl"));

        ActivityMain main = loggedIn(me);
        uploadPic(bea, beaPost, "bea_profile.jpg", 30, 20);
        uploadPic(bea, beaPost, "work1.jpg", 40, 10);
        HashMap<String, Object> pics = new HashMap<>();
        pics.put("username", bea);
        pics.put("create_datetime", beaPost);
        // The order puts the profile picture before the work picture; the checks below expect the
        // 30-wide one in the profile strip and the 40-wide one among the work pictures.
        pics.put("pic_order", "bea_profile.jpg,work1.jpg");
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverUploadServiceEditFields(pics, reply::set);
        idleUntil(() -> reply.get() != null);

        // The area and word as the find-a-pro screen leaves them
        PrefMgr.putDouble("key_gps_lat", lat);
        PrefMgr.putDouble("key_gps_lng", lng);
        // 10000 with kilometres gives 10 km, keeping Ann and Bea in and Far out.
        PrefMgr.putInt("key_gps_radius", 10000);
        PrefMgr.putMeasure(PrefMgr.KEY_KILOMETERS);
        AppState.questWord = "paintpl";
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH").putExtra("iparam_id", -12));
        idle();
        RecyclerView rv = (RecyclerView) view(main, R.id.pro_list_rv);
        // The rows come from a backend reply, so the wait needs both an adapter and at least one
        // item.
        idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // A zero measure spec is unspecified; the fixed layout bounds then give the first rows
        // view holders for text() to read.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);

        // Highest bid first, only bids on the word within the area, distance in km
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Bea", text(rv, 0, R.id.row_pro_list_agent_name_tv));
        assertEquals(" 5.6 km", text(rv, 0, R.id.row_pro_list_distance_tv));
        assertEquals("Ann", text(rv, 1, R.id.row_pro_list_agent_name_tv));
        assertEquals(" 2.2 km", text(rv, 1, R.id.row_pro_list_distance_tv));

        // A tap shows the service with its downloaded pictures
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(current(main) instanceof FragProService);
        assertEquals("Bea title", ((TextView) view(main, R.id.pro_service_title_tv)).getText().toString());
        assertEquals("Bea descr", ((TextView) view(main, R.id.pro_service_descr_tv)).getText().toString());
        assertEquals("555-0100", ((TextView) view(main, R.id.pro_service_phone_b)).getText().toString());
        assertEquals("example.test", ((TextView) view(main, R.id.pro_service_website_b)).getText().toString());
        // The pictures arrive from the backend after the screen opens, so each strip is polled
        // until it holds exactly one image.
        idleUntil(() -> FragProService.profilePicLL.getChildCount() == 1 && FragProService.workPicsLL.getChildCount() == 1);
        assertEquals(30, picWidth(FragProService.profilePicLL));
        assertEquals(40, picWidth(FragProService.workPicsLL));

        // Chat opens with the pro
        view(main, R.id.pro_service_chat_with_b).performClick();
        idle();
        assertTrue(current(main) instanceof FragChat);
        // partnerUsername holds the username, while the header shows the agent name from the post.
        assertEquals(bea, ((FragChat) current(main)).partnerUsername);
        assertEquals("Chat with Bea", ((TextView) view(main, R.id.chat_with_tv)).getText().toString());
    }

    static int picWidth(LinearLayout strip) {
        return ((BitmapDrawable) ((ImageView) strip.getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }
}
