package com.dralavan.worklypro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.screen.ActivityMain;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.BackendServer;

/**
 * The host's part that Robolectric leaves out, the backend stand-in on the app's setting, and the
 * steps tests share: an account on the backend, a logged-in ActivityMain, waiting for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /**
     * Shared by every test in the JVM; null means no backend is running, and startBackend keeps
     * whichever one is already up.
     */
    static BackendServer backend;
    private static final AtomicInteger names = new AtomicInteger();

    @Before
    public void startHost() throws Exception {
        // Also run before each test, so even the first test starts with no receivers left over
        // from an earlier run.
        freshBroadcasts();
        startBackend();
        // Robolectric creates none of the manifest's content providers; Picasso needs its own
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Raw cast: Class.forName gives a Class<?>, which buildContentProvider does not accept
            // as a provider class.
            Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
        }
    }

    /**
     * LocalBroadcastManager's instance outlives a test, and with it the receivers of activities
     * that were never destroyed; each test starts and leaves with none, so no earlier screen takes
     * its broadcasts.
     */
    @After
    public void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static makes the next getInstance build a new manager. The private field
        // name must match the library's, or getDeclaredField throws NoSuchFieldException.
        instance.set(null, null);
    }

    /**
     * Backend replies still on their way when a test ends are let arrive, so that Robolectric drops
     * them with the test's looper instead of running them in the next test, with no user stored.
     */
    @After
    public void quietBackendCalls() throws Exception {
        Field field = Util.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        long end = System.currentTimeMillis() + 60000;
        // Waits at most 60 s and never fails on timeout. getTaskCount is only approximate while
        // tasks are still being submitted.
        while (executor.getCompletedTaskCount() < executor.getTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The backend stand-in on the port of the app's server_base_url setting. */
    protected static void startBackend(String... flags) {
        // Flags are ignored while a backend runs; use restartBackend to change them.
        if (backend != null) return;
        Context app = RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when the URL has no explicit port.
        int port = Uri.parse(app.getString(R.string.server_base_url)).getPort();
        // For example, flags {"--x"} and port 8080 give {"--port", "8080", "--x"}.
        String[] args = new String[flags.length + 2];
        args[0] = "--port";
        args[1] = String.valueOf(port);
        System.arraycopy(flags, 0, args, 2, flags.length);
        backend = BackendServer.start(args);
    }

    /**
     * Requires a running backend, since it calls stop before null-checking.
     */
    protected static void restartBackend(String... flags) {
        backend.stop();
        backend = null;
        startBackend(flags);
    }

    /** Stops the backend stand-in, so the app's calls fail as offline; the next test starts it again. */
    protected static void stopBackend() {
        // Requires a running backend; a second call throws NullPointerException.
        backend.stop();
        backend = null;
    }

    /** Opens a screen, leaves it with Back before its backend replies come, then lets them come. */
    protected void leaveBeforeReplies(ActivityMain main, Runnable open) throws Exception {
        open.run();
        main.getSupportFragmentManager().executePendingTransactions();
        // Back goes before the executor drains, so replies reach a screen that is already gone.
        main.onBackPressed();
        quietBackendCalls();
        idle();
    }

    protected static void idle() {
        // Runs only the tasks already due; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    protected static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // The real-time pause lets executor threads post their callbacks before the next
                // idle.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition surface as test failures.
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** A fresh account on the backend, registered through Util; returns its username. */
    protected static String signUp(String firstname) {
        // For example, "Ann" gives "ann3_41234". The counter keeps names unique within a run, and
        // the nanoTime part makes names differ between runs.
        String username = firstname.toLowerCase() + names.incrementAndGet() + "_" + System.nanoTime() % 100000;
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverRegister(firstname, username, username + "@mail.test", Util.hashPwd("pw"), reply::set);
        // Any reply ends the wait, whether the registration succeeded or not.
        idleUntil(() -> reply.get() != null);
        return username;
    }

    /** Stores the user as a login does and opens ActivityMain. */
    protected static ActivityMain loggedIn(String username) {
        // Same hash of "pw" as signUp uses, so the stored user matches the account.
        PrefMgr.putUser(new User(username, username, username + "@mail.test", "Y", Util.hashPwd("pw")));
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** Saves a post on the backend as FragServiceEdit does. */
    protected static String post(String username, String agentName, double lat, double lng, int radius, String bidding) {
        HashMap<String, Object> params = new HashMap<>();
        // Sent as create_datetime and returned unchanged.
        String dtCreated = Util.getCreateDatetime();
        params.put("username", username);
        params.put("active", "Y");
        params.put("agent_name", agentName);
        params.put("title", agentName + " title");
        params.put("descr", agentName + " descr");
        params.put("phone", "555-0100");
        params.put("website", "example.test");
        params.put("bidding", bidding);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("radius", radius);
        params.put("city_state", "San Francisco, CA");
        params.put("pic_order", "");
        params.put("create_datetime", dtCreated);
        AtomicReference<String> reply = new AtomicReference<>();
        Util.serverUploadServiceEditFields(params, reply::set);
        idleUntil(() -> reply.get() != null);
        return dtCreated;
    }

    /**
     * bids("5","low","8","high") gives
     * {"bids":[{"amt":5,"word":"low","pos":0},{"amt":8,"word":"high","pos":1}]}. Amounts go in
     * unquoted, so they must be numeric text. Words are not escaped, and an odd argument count
     * throws ArrayIndexOutOfBoundsException.
     */
    protected static String bids(String... amtWord) {
        StringBuilder sb = new StringBuilder("{\"bids\":[");
        for (int i = 0; i < amtWord.length; i += 2) {
            sb.append(i > 0 ? "," : "").append("{\"amt\":").append(amtWord[i]).append(",\"word\":\"")
                    .append(amtWord[i + 1]).append("\",\"pos\":").append(i / 2).append("}");
        }
        return sb.append("]}").toString();
    }

    protected static void clickDialog(int whichButton) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // whichButton is an AlertDialog.BUTTON_* constant. A dialog must have been shown.
        dialog.getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment ActivityMain shows. */
    protected static Fragment current(ActivityMain main) {
        // Null while the container holds no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
