/*
 * Tests the find-a-pro screen. Search stays off until an area and a word are both set, and the
 * area can come from the radius screen's result or from a local broadcast. Two posts lie inside
 * the chosen area and one lies about five degrees north of it. Once the area is set, the screen
 * lists its words with counts and offers them as suggestions. A trimmed word then opens the pro
 * list with that word in AppState.questWord.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FindAProTest extends ScreenTest {

    @Test
    public void areaBringsWordsAndSearchOpensProList() {
        // Pam and Bob post within about 1.1 km of each other and share "plumbfap", so that word is
        // counted twice. "Far" is 5 degrees of latitude away, well outside a 20000 m radius.
        double lat = 45.1, lng = 10.2;
        String pam = signUp("Pam"), bob = signUp("Bob"), finder = signUp("Fay");
        post(pam, "Pam", lat, lng, 5000, bids("300", "plumbfap", "100", "rooffap"));
        post(bob, "Bob", lat + 0.01, lng, 5000, bids("200", "plumbfap"));
        post(bob, "Far", lat + 5, lng, 5000, bids("900", "farfap"));

        ActivityMain main = loggedIn(finder);
        main.onClickHome_FindAPro(null);
        idle();
        assertTrue(current(main) instanceof FragFindAPro);
        View search = view(main, R.id.find_a_pro_search_b), searchX = view(main, R.id.find_a_pro_search_x_b);
        TextView words = (TextView) view(main, R.id.find_a_pro_search_words_tv);
        AutoCompleteTextView word = (AutoCompleteTextView) view(main, R.id.find_a_pro_search_word_actv);

        // No area: search is disabled and says why
        word.setText("plumbfap");
        assertEquals(View.GONE, search.getVisibility());
        searchX.performClick();
        assertEquals("Please select a search area first.", ShadowToast.getTextOfLatestToast());
        word.setText("");

        // The area comes from the radius screen, started for request 5
        deviceAt(lat, lng);
        view(main, R.id.find_a_pro_radius_area_b).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        ActivityRadiusArea area = openArea(started.intent);
        ((SeekBar) area.findViewById(R.id.radius_area_radius_sb)).setProgress(20000);
        mapOf(area).click(new LatLng(lat, lng));
        Intent result = done(area);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The area's map image is stored under the user's own "find_a_pro" folder in external
        // files and is then shown as a bitmap on the screen.
        File mapFile = new File(PrefMgr.getFindAProGPSPathFile());
        assertEquals(main.getExternalFilesDir(finder + "/find_a_pro"), mapFile.getParentFile());
        assertTrue(((ImageView) view(main, R.id.find_a_pro_service_location_selected_iv)).getDrawable() instanceof BitmapDrawable);

        // The area's words, counted, and as suggestions; the far post's word is not among them
        idleUntil(() -> words.getText().toString().contains("plumbfap(2)"));
        assertTrue(words.getText().toString().contains("rooffap"));
        assertFalse(words.getText().toString().contains("farfap"));
        assertEquals(View.GONE, search.getVisibility());
        searchX.performClick();
        assertEquals("Please type a search word.", ShadowToast.getTextOfLatestToast());
        ListAdapter suggestions = word.getAdapter();
        assertNotNull(suggestions);
        // The suggestion adapter filters asynchronously, so the test waits until "roo" leaves only
        // "rooffap".
        word.setText("roo");
        idleUntil(() -> suggestions.getCount() == 1);
        assertEquals("rooffap", suggestions.getItem(0).toString());

        // A word enables search, which opens the pro list for it
        word.setText(" plumbfap ");
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, searchX.getVisibility());
        search.performClick();
        idle();
        assertTrue(current(main) instanceof FragProList);
        assertEquals("plumbfap", AppState.questWord);
    }

    /**
     * An area broadcast with a map image path enables search on its own, without the radius
     * screen. The word has to be typed first, because search stays hidden while there is no area.
     */
    @Test
    public void anAreaBroadcastEnablesSearch() throws Exception {
        ActivityMain main = loggedIn(signUp("Flo"));
        main.onClickHome_FindAPro(null);
        idle();
        ((TextView) view(main, R.id.find_a_pro_search_word_actv)).setText("tiler");
        assertEquals(View.GONE, view(main, R.id.find_a_pro_search_b).getVisibility());
        File map = new File(main.getCacheDir(), "a_map.jpg");
        ServiceEditTest.jpeg(map, 40, 30, Color.GREEN);
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO")
                        .putExtra("iparam_service_area_map_course", map.getPath()));
        idle();
        assertEquals(View.VISIBLE, view(main, R.id.find_a_pro_search_b).getVisibility());
    }
}
