/*
 * Tests ActivityGallery, which edits the picture lists in Util (workPicsAL for work pictures,
 * profilePicAL for the profile picture) for the service edit screen. Pictures come back from a
 * mocked system picker, either as data for one or as ClipData for several. Background tasks scale
 * and save them, and the test waits for those tasks by queuing a marker on AsyncTask's serial
 * executor. Rotate, delete and the maximum of 7 are checked through Util's lists, the saved
 * bitmaps and the pager. A last test saves a post and checks that the rotated profile picture's
 * name reaches the backend.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class GalleryTest extends AppHost {

    /**
     * Both fields are set by whichever helper opens the gallery and are then used by pick and
     * image.
     */
    private ActivityGallery gallery;
    private File picked;

    /**
     * Writes a solid-colour JPEG of the given size into the gallery's cache directory and returns
     * it as a file URI for a picker answer.
     */
    private Uri image(String name, int width, int height, int color) throws Exception {
        File file = new File(picked, name);
        ServiceEditTest.jpeg(file, width, height, color);
        return Uri.fromFile(file);
    }

    /** Answers the system picker the gallery opened, then waits for its picture tasks. */
    private void pick(Intent answer) {
        gallery.findViewById(R.id.frag_gallery_add_pic).performClick();
        IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        idleUntil(() -> tasksDone.getCount() == 0);
        idle();
    }

    /**
     * Loads the saved bitmap for the list entry at the index from the user's local storage for the
     * current post, keyed by Util.createDatetime.
     */
    private Bitmap saved(int index) {
        return Util.localGetBitmapFromCreateDatetime(null, Util.user.getUsername(), Util.createDatetime,
                Util.workPicsAL.get(index));
    }

    /** Opens a new post's work pictures gallery; returns the gallery's start. */
    private IntentForResult openWorkPicsGallery(ActivityMain main) {
        main.onClickHome_HeyICanBeAProToo(null);
        idle();
        main.findViewById(R.id.service_edit_work_pics_b).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        gallery = Robolectric.buildActivity(ActivityGallery.class, started.intent).setup().get();
        picked = gallery.getCacheDir();
        return started;
    }

    @Test
    public void picturesArePickedScaledRotatedDeletedUpToTheMaximum() throws Exception {
        ActivityMain main = loggedIn(signUp("Gil"));
        IntentForResult started = openWorkPicsGallery(main);
        assertEquals(4, started.requestCode);
        ViewPager pager = gallery.findViewById(R.id.pager);

        // One picture through data: scaled to about 700 px and shown
        pick(new Intent().setData(image("big.jpg", 2800, 2100, Color.RED)));
        assertEquals(700, saved(0).getWidth());
        assertEquals(525, saved(0).getHeight());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(700, ServiceEditTest.shownBitmap(pager.getChildAt(0).findViewById(R.id.imageView)).getWidth());

        // Rotate: width and height swap under a new file name
        String before = Util.workPicsAL.get(0);
        // Rotating saves a new file with width and height swapped, 525×700. The list entry changes
        // to the new name, which ends in ".png".
        gallery.onClickRotate(null);
        assertNotEquals(before, Util.workPicsAL.get(0));
        assertTrue(Util.workPicsAL.get(0).endsWith(".png"));
        assertEquals(525, saved(0).getWidth());
        assertEquals(700, saved(0).getHeight());

        // Several through ClipData: no more than the maximum of 7, then adding is off
        int[] colors = {Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.BLACK};
        ClipData clip = ClipData.newRawUri("pics", image("c0.jpg", 60, 40, colors[0]));
        for (int i = 1; i < colors.length; i++) {
            clip.addItem(new ClipData.Item(image("c" + i + ".jpg", 60, 40, colors[i])));
        }
        Intent several = new Intent();
        several.setClipData(clip);
        pick(several);
        assertEquals(7, pager.getAdapter().getCount());
        assertFalse(gallery.findViewById(R.id.frag_gallery_add_pic).isEnabled());

        // Delete the current picture: one less, adding is on again
        String current = Util.workPicsAL.get(pager.getCurrentItem());
        gallery.onClickDelete(null);
        assertEquals(6, Util.workPicsAL.size());
        assertFalse(Util.workPicsAL.contains(current));
        assertTrue(gallery.findViewById(R.id.frag_gallery_add_pic).isEnabled());

        gallery.findViewById(R.id.frag_gallery_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The gallery's result intent is passed back by hand, and the service edit screen then
        // shows one view per remaining picture.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(6, ((ViewGroup) main.findViewById(R.id.service_edit_work_pics_ll)).getChildCount());
    }

    @Test
    public void deleteAndRotateKeepToThePicturesLeft() throws Exception {
        // Opens an empty gallery, so delete and rotate are first called with no picture at all.
        openWorkPicsGallery(loggedIn(signUp("Ida")));

        // With no picture, delete and rotate do nothing
        gallery.onClickDelete(null);
        gallery.onClickRotate(null);
        assertTrue(Util.workPicsAL.isEmpty());

        // Deleting the last page shows the one before it, which the next rotate and delete take
        ClipData clip = ClipData.newRawUri("pics", image("a.jpg", 60, 40, Color.RED));
        clip.addItem(new ClipData.Item(image("b.jpg", 60, 40, Color.BLUE)));
        Intent two = new Intent();
        two.setClipData(clip);
        pick(two);
        // After picking two, the pager is on the last page, index 1. Deleting it moves the pager
        // to index 0, which is the picture the next rotate and delete act on.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
        String first = Util.workPicsAL.get(0);
        gallery.onClickDelete(null);
        assertEquals(1, Util.workPicsAL.size());
        assertEquals(first, Util.workPicsAL.get(0));
        gallery.onClickRotate(null);
        assertNotEquals(first, Util.workPicsAL.get(0));
        gallery.onClickDelete(null);
        assertTrue(Util.workPicsAL.isEmpty());
    }

    /**
     * The profile-picture gallery is opened from the profile button. The rotated picture must keep
     * the "_profile.jpg" ending and be saved with the post as its pic_order.
     */
    @Test
    public void rotatedProfilePictureStaysTheProfilePictureOfTheSavedPost() throws Exception {
        String user = signUp("Hal");
        ActivityMain main = loggedIn(user);
        main.onClickHome_HeyICanBeAProToo(null);
        idle();
        main.findViewById(R.id.service_edit_profile_pic_b).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        gallery = Robolectric.buildActivity(ActivityGallery.class, started.intent).setup().get();
        picked = gallery.getCacheDir();
        pick(new Intent().setData(image("me.jpg", 80, 60, Color.RED)));
        gallery.onClickRotate(null);
        String rotated = Util.profilePicAL.get(0);
        assertTrue(rotated, rotated.endsWith("_profile.jpg"));
        // The result intent is empty, so the service edit screen can only get the profile picture
        // from Util.profilePicAL.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        // Agent name, title and description are filled in before Done is clicked.
        for (int id : new int[] {R.id.service_edit_agent_name_et, R.id.service_edit_title_et, R.id.service_edit_descr_et}) {
            ((TextView) main.findViewById(id)).setText("Hal");
        }
        main.findViewById(R.id.service_edit_done_b).performClick();
        // The test waits until the backend holds the post and the service list is shown, because
        // saving is asynchronous and switches screens.
        idleUntil(() -> ServiceListTest.backendPosts(user).length() == 1 && current(main) instanceof FragServiceList);
        assertEquals(rotated, ServiceListTest.backendPosts(user).getJSONObject(0).getString("pic_order"));
        idleUntil(() -> ((RecyclerView) view(main, R.id.service_list_rv)).findViewHolderForAdapterPosition(0) != null);
        ((RecyclerView) view(main, R.id.service_list_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Reopening the saved post from the list shows the one profile picture and no work
        // pictures, so the rotated profile picture was not counted as a work picture.
        idleUntil(() -> ((ViewGroup) view(main, R.id.service_edit_profile_ll)).getChildCount() == 1);
        assertEquals(0, ((ViewGroup) view(main, R.id.service_edit_work_pics_ll)).getChildCount());
    }
}
