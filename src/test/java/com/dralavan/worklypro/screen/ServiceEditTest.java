/*
 * Walks one service post through its whole life on the edit screen against the backend. The post
 * is refused while incomplete, then given an area, bids and pictures, saved, reopened with funds,
 * made inactive and deleted. Pictures are real JPEG files written into the post's folder, named
 * from Util.createDatetime, and their bytes are kept so the backend's copies can be compared
 * exactly. answer takes the place of each picker the screen starts for a result: it checks the
 * request code and feeds back an OK result, so no other activity runs. showing and text read the
 * activity in the main field, which the test sets first.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ServiceEditTest extends AppHost {

    private ActivityMain main;

    /** Writes a real JPEG of the color with a black top-left quarter and returns its bytes. */
    static byte[] jpeg(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A default Paint fills black, so the top-left quarter, e.g. 20x15 of a 40x30 image,
        // differs from the rest of the picture.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The same bytes are written to disk and returned, so later checks compare what the
        // backend serves with exactly this file.
        Files.write(file.toPath(), out.toByteArray());
        return out.toByteArray();
    }

    static Bitmap shownBitmap(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    /** The bytes the backend serves at path, or null. */
    static byte[] served(String path) {
        // Any failure, including an error status for a file not uploaded yet, yields null, which
        // lets callers poll with idleUntil.
        try (InputStream in = new URL(Util.serverUrl(path)).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean showing(Class<?> fragment) {
        // Idling first lets a pending fragment switch land before the check.
        idle();
        return fragment.isInstance(current(main));
    }

    private String text(int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    private void fill(String agentName, String title, String descr) {
        ((TextView) view(main, R.id.service_edit_agent_name_et)).setText(agentName);
        ((TextView) view(main, R.id.service_edit_title_et)).setText(title);
        ((TextView) view(main, R.id.service_edit_descr_et)).setText(descr);
    }

    /** Clicks the button, checks the request code, answers with data; returns the started intent. */
    private Intent answer(int button, int requestCode, Intent data) {
        view(main, button).performClick();
        // If the click started nothing for a result, started is null and the test fails on the
        // next line.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivered to the main activity as an OK result carrying the given data.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    @Test
    public void newPostIsCheckedFilledSavedThenReopenedToggledAndDeleted() throws Exception {
        String user = signUp("Eve");
        main = loggedIn(user);
        main.onClickHome_ServiceListPro(null);
        idle();
        view(main, R.id.service_list_add_a_new_service_post_b).performClick();
        assertTrue(showing(FragServiceEdit.class));
        // A new user's balance loads from the backend as $0.00, and without funds the repost timer
        // row is shown.
        idleUntil(() -> "$0.00".equals(text(R.id.service_edit_bidding_balance_current_tv)));
        assertEquals(View.VISIBLE, view(main, R.id.service_edit_hours_min_to_repost_rl).getVisibility());

        // Any of name, title and description empty: the toast and nothing sent
        String[][] incomplete = {{"", "Wiring", "Homes"}, {"Eve Electric", " ", "Homes"}, {"Eve Electric", "Wiring", ""}};
        for (String[] fields : incomplete) {
            fill(fields[0], fields[1], fields[2]);
            // Reset for each case so the toast read below comes from this click, not the previous
            // one.
            ShadowToast.reset();
            view(main, R.id.service_edit_done_b).performClick();
            idle();
            assertEquals(main.getString(R.string.agent_name_title_and_description_), ShadowToast.getTextOfLatestToast());
        }
        // None of the three incomplete attempts reached the backend.
        assertEquals(0, ServiceListTest.backendPosts(user).length());

        // The area picker (asked for request code 7) with its map in the post's folder
        File dir = main.getExternalFilesDir(user + "/" + Util.createDatetime);
        // Insertion order is the expected pic_order: profile, work picture, then the area map.
        Map<String, byte[]> pics = new LinkedHashMap<>();
        pics.put("p1_profile.jpg", jpeg(new File(dir, "p1_profile.jpg"), 40, 30, Color.RED));
        pics.put("w1.png", jpeg(new File(dir, "w1.png"), 30, 20, Color.GREEN));
        // Each file is a JPEG whatever its extension; widths of 40, 30 and 64 let each screen's
        // picture be identified by width.
        pics.put("a1_map.jpg", jpeg(new File(dir, "a1_map.jpg"), 64, 48, Color.BLUE));
        Intent area = answer(R.id.service_edit_service_area_b, 7, new Intent()
                .putExtra("iparam_seek_latitude", 34.05).putExtra("iparam_seek_longitude", -118.25)
                .putExtra("iparam_seek_radius_service", 8000).putExtra("iparam_seek_city_state", "Los Angeles, CA")
                .putExtra("iparam_service_area_map_course", new File(dir, "a1_map.jpg").getAbsolutePath()));
        assertEquals(ActivityRadiusArea.class.getName(), area.getComponent().getClassName());
        assertEquals(7, area.getIntExtra("iparam_request_code", 0));
        // The chosen area's map file is shown on the edit screen, 64 pixels wide.
        assertEquals(64, shownBitmap(view(main, R.id.service_edit_service_area_selected_iv)).getWidth());

        // Bids, then pictures back from the gallery
        String bidsJson = bids("500", "electrician", "75", "socket");
        answer(R.id.service_edit_bidding_b, 8, new Intent().putExtra("iparam_bidding", bidsJson));
        // Amounts are in cents: 500 shows as $5.00 and 75 as $0.75, one bracketed pair per line in
        // bid order.
        assertEquals("[$5.00,electrician]\n[$0.75,socket]", text(R.id.service_edit_bidding_synopsis_tv));
        // The picked name goes into Util.profilePicAL and the result carries no data, so the shown
        // picture must come from that list; the same holds for the work picture.
        Util.profilePicAL.add("p1_profile.jpg");
        answer(R.id.service_edit_profile_pic_b, 3, new Intent());
        Util.workPicsAL.add("w1.png");
        answer(R.id.service_edit_work_pics_b, 4, new Intent());
        assertEquals(40, shownBitmap(((ViewGroup) view(main, R.id.service_edit_profile_ll)).getChildAt(0)).getWidth());
        assertEquals(30, shownBitmap(((ViewGroup) view(main, R.id.service_edit_work_pics_ll)).getChildAt(0)).getWidth());

        // Done: saved on the backend, pictures uploaded, back to my services with the post
        String folder = "usrs/" + user + "/" + Util.createDatetime + "/";
        fill("Eve Electric", "Wiring", "Homes and shops");
        view(main, R.id.service_edit_done_b).performClick();
        // Saving switches back to the service list; the wait also needs the count to read 1, which
        // comes from the list's backend refresh.
        idleUntil(() -> showing(FragServiceList.class) && "1".equals(text(R.id.service_list_count_tv)));
        JSONObject saved = ServiceListTest.backendPosts(user).getJSONObject(0);
        assertEquals("Eve Electric", saved.getString("agent_name"));
        assertEquals(8000, saved.getInt("radius"));
        // The stored bidding is compared after a round trip through the app's own parse and
        // format, so only its content has to match.
        assertEquals(bidsJson, Util.biddingALToJSON(Util.biddingJSONToAL(saved.getString("bidding")), true));
        assertEquals(String.join(",", pics.keySet()), saved.getString("pic_order"));
        for (Map.Entry<String, byte[]> pic : pics.entrySet()) {
            // Uploads may finish after the screen has moved on, so each file is polled until the
            // backend serves it, then matched byte for byte.
            idleUntil(() -> served(folder + pic.getKey()) != null);
            assertArrayEquals(pic.getValue(), served(folder + pic.getKey()));
        }

        // Reopened with funds: fields, pictures from the backend, balance without the timer
        AtomicReference<String> funded = new AtomicReference<>();
        // 250 cents of funds, which the reopened screen shows as $2.50.
        Util.serverAddFunds(user, 250, "token-" + user, funded::set);
        idleUntil(() -> funded.get() != null);
        ((RecyclerView) view(main, R.id.service_list_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(showing(FragServiceEdit.class));
        assertEquals("Homes and shops", text(R.id.service_edit_descr_et));
        // The repost time still reads 6h 00m while its row is hidden once funds exist.
        assertEquals("6h 00m", text(R.id.service_edit_hours_min_to_repost_tv));
        idleUntil(() -> "$2.50".equals(text(R.id.service_edit_bidding_balance_current_tv)));
        assertEquals(View.GONE, view(main, R.id.service_edit_hours_min_to_repost_rl).getVisibility());
        // The reopened screen fetches its pictures from the backend, so the strip is polled until
        // one image is in.
        idleUntil(() -> ((ViewGroup) view(main, R.id.service_edit_work_pics_ll)).getChildCount() == 1);
        assertEquals(30, shownBitmap(((ViewGroup) view(main, R.id.service_edit_work_pics_ll)).getChildAt(0)).getWidth());

        // Toggle: inactive on the backend and on screen
        view(main, R.id.service_edit_toggle_active_b).performClick();
        idleUntil(() -> main.getString(R.string.inactive).equals(text(R.id.service_edit_active_yn_tv)));
        // The backend record is read again to confirm the change was sent, not only shown.
        assertEquals("N", ServiceListTest.backendPosts(user).getJSONObject(0).getString("active"));

        // Delete: gone from the backend, back to my services
        main.onClickServiceEdit_DeletePost(null);
        // Deleting asks for confirmation; the positive button confirms.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> showing(FragServiceList.class));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.service_is_deleted)));
        assertEquals(0, ServiceListTest.backendPosts(user).length());
    }
}
