/*
 * Hosts every fragment screen after login inside one container and moves between them. Screens are
 * switched by the nav buttons, by layout click handlers and by local broadcasts received for as
 * long as the activity exists. showFragment keeps the back stack free of duplicate ids, with Home
 * as the root underneath. Area picker and gallery screens are started for a result, and
 * onActivityResult hands their data to whichever fragment is showing at that moment. loadPics
 * fills the picture strips that FragProService and FragServiceEdit expose as static fields.
 */
package com.dralavan.worklypro.screen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.fcm.Constants;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Host screen after login: shows one fragment at a time, switches between them on the
 * IACTION_NAV_SWITCH and IACTION_FRAG_SWITCH broadcasts, and takes the results of the screens the
 * fragments start.
 */
public class ActivityMain extends AppCompatActivity implements FragHome.OnFragmentInteractionListener,
        FragFindAPro.OnFragmentInteractionListener, FragProList.OnFragmentInteractionListener,
        FragProService.OnFragmentInteractionListener, FragServiceList.OnFragmentInteractionListener,
        FragServiceEdit.OnFragmentInteractionListener, FragSettings.OnFragmentInteractionListener,
        FragChatList.OnFragmentInteractionListener, FragChat.OnFragmentInteractionListener {

    // Navigation buttons in the order of their ids: -1 home, -2 settings, -3 chat list, -4 find a pro
    Button[] navButtons;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled even while
     * the activity is stopped.
     */
    BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The stored user must be in place before any fragment or backend call reads Util.user.
        Util.user = PrefMgr.getUser();
        // The constructor sets Util.util with the application context, which Util's instance
        // methods depend on.
        new Util(this);
        // On Android 8 and later a notification needs its channel to exist; creating an existing
        // channel again does not make a second one.
        createNotificationChannel();

        navButtons = new Button[]{
                findViewById(R.id.main_nav_home_b),
                findViewById(R.id.main_nav_settings_b),
                findViewById(R.id.main_nav_chat_list_b),
                findViewById(R.id.main_nav_find_a_pro_b)};
        for (int i = 0; i < navButtons.length; i++) {
            // Ids run -1 to -4 by button index, e.g. index 2 gives -3, the chat list;
            // showNavCurrent uses the same mapping.
            final int navId = -(i + 1);
            navButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navSwitch(navId);
                }
            });
        }

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.dralavan.worklypro.IACTION_NAV_SWITCH".equals(action)) {
                    // Only the highlight changes here; the fragment itself is not switched.
                    showNavCurrent(intent.getIntExtra("iparam_id", 0));
                } else if ("com.dralavan.worklypro.IACTION_FRAG_SWITCH".equals(action)) {
                    fragSwitch(intent);
                } else if ("com.dralavan.worklypro.IACTION_FINISH".equals(action)) {
                    // Closes this activity and every activity below it in the task.
                    finishAffinity();
                } else if ("com.dralavan.worklypro.IACTION_APP_UPGRADE".equals(action)) {
                    try {
                        // Opens this package's store listing through the market: scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store on this device
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.dralavan.worklypro.IACTION_NAV_SWITCH");
        filter.addAction("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
        filter.addAction("com.dralavan.worklypro.IACTION_FINISH");
        filter.addAction("com.dralavan.worklypro.IACTION_APP_UPGRADE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        // After a recreation the fragment manager restores the container and back stack itself;
        // adding Home again would stack a second copy and reopen the notified chat.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, FragHome.newInstance("", "")).commit();
            // A launch from a notification carries its title extra and goes straight to that chat.
            openNotifiedChat(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(Constants.CHANNEL_DESCRIPTION);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    // A notification's title is the chat record as JSON; its sender's chat opens
    private void openNotifiedChat(Intent intent) {
        String title = intent.getStringExtra("iparam_notification_title");
        if (title == null) return;
        try {
            // Only the sender's username is known, so it fills both halves of "username,name";
            // e.g. {"user_from":"u1"} gives "u1,u1".
            String userFrom = new JSONObject(title).getString("user_from");
            showFragment(FragChat.newInstance(userFrom + "," + userFrom), "-7");
        } catch (Exception e) {
            // Not a chat notification
        }
    }

    /**
     * Each switch goes on the back stack under its id; switching to an id already there first
     * returns to it, so Back never walks through the same screen twice.
     */
    void showFragment(Fragment fragment, String name) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the entry with this name and everything above it, and pops nothing if the name is
        // absent. E.g. a stack of -4, -3, -2 shown -3 pops back to -4, then pushes -3 again.
        fm.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Home was placed with replace and no back stack entry, so it stays under every entry.
        fm.beginTransaction().replace(R.id.main_container, fragment).addToBackStack(name).commit();
    }

    void navSwitch(int navId) {
        switch (navId) {
            case -1:
                // A null name with INCLUSIVE empties the back stack, which leaves the Home root
                // showing; ids outside -1 to -4 do nothing.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case -2:
                showFragment(FragSettings.newInstance("", ""), "-2");
                break;
            case -3:
                showFragment(FragChatList.newInstance("", ""), "-3");
                break;
            case -4:
                showFragment(FragFindAPro.newInstance("", ""), "-4");
                break;
        }
    }

    void showNavCurrent(int navId) {
        for (int i = 0; i < navButtons.length; i++) {
            // Exactly the button whose id matches is selected; an id such as -7 leaves all of them
            // unselected.
            navButtons[i].setSelected(-(i + 1) == navId);
        }
    }

    void fragSwitch(Intent intent) {
        int id = intent.getIntExtra("iparam_id", 0);
        // -1 is the default for "no list item", which FragServiceEdit also receives for a new
        // post.
        int listIndex = intent.getIntExtra("iparam_list_index", -1);
        switch (id) {
            case -6:
                showFragment(FragServiceList.newInstance(""), "-6");
                break;
            case -7:
                showFragment(FragChat.newInstance(intent.getStringExtra("user_data")), "-7");
                break;
            case -8:
                showFragment(FragProService.newInstance(listIndex), "-8");
                break;
            case -9:
                showFragment(FragServiceEdit.newInstance(listIndex, intent.getStringExtra("iparam_bidding")), "-9");
                break;
            case -10:
                Intent areaIntent = new Intent(this, ActivityRadiusArea.class);
                areaIntent.putExtra("iparam_request_code", 5);
                // Request code 5 brings the picked area back to FragFindAPro in onActivityResult.
                startActivityForResult(areaIntent, 5);
                break;
            case -12:
                showFragment(FragProList.newInstance(""), "-12");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or one with no data changes nothing.
        if (resultCode != RESULT_OK || data == null) return;

        // The result goes to the fragment showing now; if the user moved on, the instanceof checks
        // fail and the result is dropped.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Missing coordinates default to 0,0, the point gpsInOcean treats as unset.
        double lat = data.getDoubleExtra("iparam_seek_latitude", 0.0);
        double lng = data.getDoubleExtra("iparam_seek_longitude", 0.0);
        int radius = data.getIntExtra("iparam_seek_radius_service", 0);
        String cityState = data.getStringExtra("iparam_seek_city_state");
        String mapPathFile = data.getStringExtra("iparam_service_area_map_course");

        // Codes 7 and 8 go to FragServiceEdit only while it is the fragment showing; 3 and 4 are
        // the gallery sections that startGallery uses as request codes.
        if (requestCode == 5 && current instanceof FragFindAPro) {
            ((FragFindAPro) current).setGPS(lat, lng, radius, cityState, mapPathFile);
        } else if (requestCode == 7 && current instanceof FragServiceEdit) {
            ((FragServiceEdit) current).setGPS(lat, lng, radius, cityState, mapPathFile);
        } else if (requestCode == 8 && current instanceof FragServiceEdit) {
            ((FragServiceEdit) current).setBidding(data.getStringExtra("iparam_bidding"));
        } else if (requestCode == 3 || requestCode == 4) {
            // Back from the gallery: the post's pictures are shown again
            loadPics(false, -1, 3, null, Util.user.getUsername(), Util.createDatetime, 1);
            loadPics(false, -1, 4, null, Util.user.getUsername(), Util.createDatetime, 7);
        }
    }

    /**
     * Shows the pictures of Util.profilePicAL (modes 1, 3) or Util.workPicsAL (modes 2, 4), at most
     * len, from the local folder, in FragProService's (modes 1, 2) or FragServiceEdit's (modes 3, 4)
     * picture strip.
     */
    public void loadPics(boolean fromServer, int thumbIndex, int mode, String dirName, String username,
                         String createDatetime, int len) {
        // Modes 1 and 3 read the profile list; every other mode reads the work pictures.
        ArrayList<String> pics = (mode == 1 || mode == 3) ? Util.profilePicAL : Util.workPicsAL;
        LinearLayout strip;
        switch (mode) {
            case 1:
                strip = FragProService.profilePicLL;
                break;
            case 2:
                strip = FragProService.workPicsLL;
                break;
            case 3:
                strip = FragServiceEdit.profilePicLL;
                break;
            // Mode 4 and any unknown mode draw into FragServiceEdit's work strip.
            default:
                strip = FragServiceEdit.workPicsLL;
                break;
        }
        // A strip field that is null gives nothing to draw into.
        if (strip == null) return;

        // The strip is cleared first, so reloading replaces the pictures instead of adding to
        // them.
        strip.removeAllViews();
        // 120 dp in pixels; at density 2.0 each tile is 240 by 240.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        // Stops at whichever comes first, the list's end or len.
        for (int i = 0; i < pics.size() && i < len; i++) {
            ImageView picIV = new ImageView(this);
            picIV.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            picIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A bare suffix such as "_profile.jpg" is resolved to the folder's matching file by
            // localGetBitmapFromCreateDatetime.
            picIV.setImageBitmap(Util.localGetBitmapFromCreateDatetime(dirName, username, createDatetime, pics.get(i)));
            strip.addView(picIV);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    //
    // Handlers named by the fragments' layouts
    //

    public void onClickHome_FindAPro(View view) {
        // Goes through navSwitch, so the back stack is handled as for the nav button.
        navSwitch(-4);
    }

    public void onClickHome_ServiceListPro(View view) {
        showFragment(FragServiceList.newInstance(""), "-6");
    }

    /**
     * Index -1 opens FragServiceEdit for a post that does not exist yet.
     */
    public void onClickHome_HeyICanBeAProToo(View view) {
        // A new post starts from the default area, as the service list's new-post button does
        AppState.resetSeek();
        showFragment(FragServiceEdit.newInstance(-1, null), "-9");
    }

    public void onClickServiceEdit_ProfilePic(View view) {
        // Profile section 3 holds a single picture named with the _profile.jpg ending.
        startGallery(3, "_profile.jpg", 1);
    }

    /**
     * Work pictures have no fixed name and allow up to 7.
     */
    public void onClickServiceEdit_WorkPics(View view) {
        startGallery(4, null, 7);
    }

    private void startGallery(int picSection, String onePic, int maxPics) {
        Intent intent = new Intent(this, ActivityGallery.class);
        intent.putExtra("iparam_pic_section", picSection);
        // The gallery works in the folder of the post named by Util.createDatetime, which must be
        // set beforehand.
        intent.putExtra("iparam_create_datetime", Util.createDatetime);
        intent.putExtra("iparam_one_pic", onePic);
        intent.putExtra("iparam_max_pics", maxPics);
        // The section doubles as the request code, which onActivityResult matches as 3 or 4.
        startActivityForResult(intent, picSection);
    }

    public void onClickServiceEdit_DeletePost(View view) {
        final String yes = getString(R.string.yes);
        // "No" is the negative button and "Yes" the positive; the callback gets the clicked
        // button's title, hence the comparison with yes.
        Util.dialogTwoOptionsWithCB(this, getString(R.string.delete_this_service_post_), getString(R.string.no), yes,
                new Util.DialogOptionCBListener() {
                    @Override
                    public void onDialogOptionSelected(String ttlBtnClicked) {
                        if (!yes.equals(ttlBtnClicked)) return;
                        // Deletes the post Util.createDatetime names.
                        Util.serverDeleteService(Util.user.getUsername(), Util.createDatetime,
                                new Util.DeleteServiceCBListener() {
                                    @Override
                                    public void onDeleteService(String response) {
                                        // The outcome goes out as a local broadcast, with the
                                        // reply's action when it parses.
                                        Intent intent = new Intent("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_DELETE");
                                        try {
                                            intent.putExtra("iparam_action", new JSONObject(response).getString("action"));
                                        } catch (Exception e) {
                                            // No action: FragServiceEdit reports a server error
                                        }
                                        LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(intent);
                                    }
                                });
                    }
                });
    }

    public void onClickSettings_AddFundsToBidding(View view) {
        startActivity(new Intent(this, ActivityAddFunds.class));
    }

    public void onClickSettings_Logout(View view) {
        // The screens on the back stack leave while the user is still known to them
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Null values remove the stored user's keys
        PrefMgr.putUser(new User(null, null, null, null, null));
        Intent intent = new Intent(this, ActivityLogin.class);
        // Clearing the task keeps Back from returning to screens of the logged-out user; finish()
        // ends this activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
