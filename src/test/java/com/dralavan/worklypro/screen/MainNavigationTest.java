/*
 * Exercises the main activity's bottom navigation bar, and screens that are left before their
 * backend replies arrive. nav taps a bar button and runs pending work. assertSelected checks that,
 * of the four bar buttons, exactly the given one is marked selected. The first test moves between
 * tabs, checks that back restores both the previous screen and its button, then logs out from
 * settings. The second opens four screens that each send a request, leaves each at once and
 * expects the activity to end on home.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class MainNavigationTest extends ScreenTest {

    private static void nav(ActivityMain main, int buttonId) {
        view(main, buttonId).performClick();
        idle();
    }

    private static void assertSelected(ActivityMain main, int buttonId) {
        for (int id : new int[]{R.id.main_nav_home_b, R.id.main_nav_settings_b, R.id.main_nav_chat_list_b,
                R.id.main_nav_find_a_pro_b}) {
            // Checked for every one of the four buttons, so a stale selection on another button
            // fails just as a missing one does.
            assertEquals(id == buttonId, view(main, id).isSelected());
        }
    }

    @Test
    public void navBarBackAndLogout() {
        ActivityMain main = loggedIn(signUp("Nina"));
        idle();
        assertTrue(current(main) instanceof FragHome);
        assertSelected(main, R.id.main_nav_home_b);

        nav(main, R.id.main_nav_chat_list_b);
        assertTrue(current(main) instanceof FragChatList);
        assertSelected(main, R.id.main_nav_chat_list_b);
        nav(main, R.id.main_nav_find_a_pro_b);
        assertTrue(current(main) instanceof FragFindAPro);
        assertSelected(main, R.id.main_nav_find_a_pro_b);

        // Back returns to the chat list, and its button is marked again
        main.onBackPressed();
        idle();
        assertTrue(current(main) instanceof FragChatList);
        assertSelected(main, R.id.main_nav_chat_list_b);
        nav(main, R.id.main_nav_home_b);
        assertTrue(current(main) instanceof FragHome);
        assertSelected(main, R.id.main_nav_home_b);

        // Logout from settings forgets the user and opens the login
        nav(main, R.id.main_nav_settings_b);
        ArrayList<View> logout = new ArrayList<>();
        // The logout control is looked up by its string inside the container holding the current
        // screen; get(0) throws if nothing matched.
        main.findViewById(R.id.main_container).findViewsWithText(logout, main.getString(R.string.logout),
                View.FIND_VIEWS_WITH_TEXT);
        logout.get(0).performClick();
        // The stored user is gone straight after the click, with no idle in between.
        assertNull(PrefMgr.getUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void screensLeftBeforeTheirRepliesIgnoreThem() throws Exception {
        ActivityMain main = loggedIn(signUp("Lee"));
        idle();
        // Find a pro with a stored area asks for its words, the pro list for its pros, my services
        // for the posts and a new post for the balance
        File map = new File(main.getCacheDir(), "a_map.jpg");
        // A real JPEG whose path is stored under KEY_GPS_PATHFILE gives find-a-pro a stored area,
        // so opening it sends its word request.
        ServiceEditTest.jpeg(map, 40, 30, Color.GREEN);
        PrefMgr.putString(PrefMgr.KEY_GPS_PATHFILE, map.getPath());
        leaveBeforeReplies(main, () -> main.onClickHome_FindAPro(null));
        // Frag switch -12 opens the pro list, as in ProListTest; sendBroadcastSync delivers it
        // before returning.
        leaveBeforeReplies(main, () -> LocalBroadcastManager.getInstance(main).sendBroadcastSync(
                new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH").putExtra("iparam_id", -12)));
        leaveBeforeReplies(main, () -> main.onClickHome_ServiceListPro(null));
        leaveBeforeReplies(main, () -> main.onClickHome_HeyICanBeAProToo(null));
        // Ending on home shows no late reply moved the activity to another screen.
        assertTrue(current(main) instanceof FragHome);
    }
}
