package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;

import org.junit.Test;

import java.util.ArrayList;

public class MainNavigationTest extends ScreenTest {

    private static void nav(ActivityMain main, int buttonId) {
        view(main, buttonId).performClick();
        idle();
    }

    private static void assertSelected(ActivityMain main, int buttonId) {
        for (int id : new int[]{R.id.main_nav_home_b, R.id.main_nav_settings_b, R.id.main_nav_chat_list_b,
                R.id.main_nav_find_a_pro_b}) {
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
        main.findViewById(R.id.main_container).findViewsWithText(logout, main.getString(R.string.logout),
                View.FIND_VIEWS_WITH_TEXT);
        logout.get(0).performClick();
        assertNull(PrefMgr.getUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
