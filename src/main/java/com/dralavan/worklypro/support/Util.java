/*
 * Shared helpers for every screen, kept in static fields and methods. All backend requests go
 * through post, which runs on a four-thread pool and delivers the reply string on the main thread;
 * a failure becomes a SERVER_ERROR JSON reply of the same shape, so callers parse one format.
 * Request parameters are alternating key and value arrays, form-encoded by encode. Pictures live
 * in app external folders named dir or username/createDatetime, shared by the upload, download,
 * save and load helpers. The static user, createDatetime and lists carry state between screens,
 * and the constructor must run once so util and its context exist.
 */
package com.dralavan.worklypro.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Support shared by every screen: the backend calls, local picture files, dialogs, and the formats
 * and rules the screens rest on. Backend calls run on a background thread and deliver their
 * listener's callback on the main thread.
 */
public class Util {

    /**
     * The most recently constructed instance, set by the constructor.
     */
    public static Util util;
    /**
     * Null until a screen sets it; the backend calls read its username.
     */
    public static User user;
    public static int versionCode;
    /**
     * The post being edited: it names the picture folder and is sent as the post's datetime.
     */
    public static String createDatetime;
    public static ArrayList<POJOBidding> biddingAL = new ArrayList<>();
    public static ArrayList<String> profilePicAL = new ArrayList<>();
    public static ArrayList<String> workPicsAL = new ArrayList<>();
    public static ArrayList<String> areaMapAL = new ArrayList<>();
    // The user's own bid words, filled whenever the user's service list is read
    public static ArrayList<String> serviceBidWordAL = new ArrayList<>();

    /**
     * Four threads, so replies can arrive in a different order from their requests.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * The last millisecond handed out by getCreateDatetime; guarded by that method's lock.
     */
    private static long lastCreateMillis;

    /**
     * The application context, so no activity is held.
     */
    private Context context;

    public Util(Activity activity) {
        context = activity.getApplicationContext();
        util = this;
    }

    // ---------------------------------------------------------------- listeners

    public interface LoginCBListener { void onLogin(String loginResponse); }
    public interface RegisterCBListener { void onRegister(String registerResponse); }
    public interface ServerAppUpgradeCBListener {
        void onAppUpgrade(String requiredFlag, int latestVersionCode, String latestVersionName,
                          String appUpgradeTitle, String appUpgradeMsg);
    }
    public interface RadiusAreaSearchWordsCBListener { void onRadiusAreaSearchWords(String rawJson); }
    public interface ProListCBListener { void onProList(String resultJson); }
    public interface ServiceListCBListener { void onServiceList(String serverResponse); }
    public interface DeleteServiceCBListener { void onDeleteService(String response); }
    public interface UploadServiceEditCBListener { void onUploadServiceEdit(String serverReply); }
    public interface UploadPicCBListener { void onUploadPic(String serverReply); }
    public interface ServerBalanceCBListener { void onServerBalance(String balanceJson); }
    public interface ProChatsCBListener { void onProChats(String serverResponse); }
    public interface ChatsCBListener { void onChats(String serverResponse); }
    public interface PicsDownloadedCBListener { void onPicsScheduledToDownload(Integer nFilesScheduled); }
    public interface PrivacyStatementAgreedCBListener { void onPrivacyStatementAgreed(); }
    public interface DialogOptionCBListener { void onDialogOptionSelected(String ttlBtnClicked); }

    /**
     * Every request funnels into this single callback before the typed listener is called.
     */
    private interface ReplyCB { void onReply(String reply); }

    // ---------------------------------------------------------------- backend calls

    /** The backend's address is the server_base_url setting; path is relative to it. */
    public static String serverUrl(String path) {
        // Plain concatenation with no separator added; App.context must be set before the first
        // call.
        return App.context.getString(R.string.server_base_url) + path;
    }

    public static void serverAsyncLogin(String username, String pwdHash, String fcmToken, LoginCBListener cb) {
        serverPost("v0/login.php", params("username", username, "password_hash", pwdHash, "fcm_token", fcmToken),
                reply -> cb.onLogin(reply));
    }

    public static void serverRegister(String firstname, String username, String email, String pwdHash,
                                      RegisterCBListener cb) {
        serverPost("v0/register.php", params("firstname", firstname, "username", username, "email", email,
                "password_hash", pwdHash), reply -> cb.onRegister(reply));
    }

    public static void serverAppUpgrade(ServerAppUpgradeCBListener cb) {
        // Sends the static versionCode; a reply that is not JSON gives required flag "N" and
        // version 0.
        serverPost("v0/app_upgrade.php", params("version_code", versionCode), reply -> {
            JSONObject jso = parse(reply);
            cb.onAppUpgrade(jso.optString("required_flag", "N"), jso.optInt("latest_version_code", 0),
                    jso.optString("latest_version_name"), jso.optString("title"), jso.optString("message"));
        });
    }

    public static void serverGetRadiusAreaSearchWords(String username, double lat, double lng, int radius,
                                                      RadiusAreaSearchWordsCBListener cb) {
        serverPost("v0/radius_area_search_words.php",
                params("username", username, "lat", lat, "lng", lng, "radius", radius),
                reply -> cb.onRadiusAreaSearchWords(reply));
    }

    public static void serverGetProList(String username, String word, double lat, double lng, int radius,
                                        ProListCBListener cb) {
        serverPost("v0/pro_list.php",
                params("username", username, "word", word, "lat", lat, "lng", lng, "radius", radius),
                reply -> cb.onProList(reply));
    }

    public static void serverGetServiceList(String username, ServiceListCBListener cb) {
        serverPost("v0/service_list.php", params("username", username), reply -> {
            // The user's own bid words become the suggestions of the bidding screen
            JSONArray services = parse(reply).optJSONArray("service_list");
            // Only a reply with the list replaces the words, so a failed request keeps the
            // previous ones.
            if (services != null) {
                serviceBidWordAL.clear();
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.optJSONObject(i);
                    // A missing service or bidding field reads as an empty bid list.
                    for (POJOBidding bid : biddingJSONToAL(service == null ? null : service.optString("bidding"))) {
                        // Duplicates are dropped in first-seen order; two posts both bidding the
                        // same word give one entry.
                        if (!serviceBidWordAL.contains(bid.word)) serviceBidWordAL.add(bid.word);
                    }
                }
            }
            // Called after the words are updated, so the listener sees the new list.
            cb.onServiceList(reply);
        });
    }

    public static void serverDeleteService(String username, String dtCreated, DeleteServiceCBListener cb) {
        serverPost("v0/service_delete.php", params("username", username, "dt_created", dtCreated),
                reply -> cb.onDeleteService(reply));
    }

    public static void serverUploadServiceEditFields(Map<String, Object> params, UploadServiceEditCBListener cb) {
        serverPost("v0/service_edit.php", params, reply -> cb.onUploadServiceEdit(reply));
    }

    public static void serverGetUserBalance(String username, ServerBalanceCBListener cb) {
        serverPost("v0/user_balance.php", params("username", username), reply -> cb.onServerBalance(reply));
    }

    public static void serverAddFunds(String username, int amount, String purchaseToken, ServerBalanceCBListener cb) {
        serverPost("v0/add_funds.php", params("username", username, "amount", amount, "purchase_token", purchaseToken),
                reply -> cb.onServerBalance(reply));
    }

    public static void serverGetProChats(String username, ProChatsCBListener cb) {
        serverPost("v0/pro_chats.php", params("username", username), reply -> cb.onProChats(reply));
    }

    public static void serverGetChats(String userFrom, String userTo, ChatsCBListener cb) {
        serverPost("v0/chats_get.php", params("user_from", userFrom, "user_to", userTo), reply -> cb.onChats(reply));
    }

    public static void serverSendChat(String userFrom, String userTo, String message, ChatsCBListener cb) {
        serverPost("v0/chat_add.php", params("user_from", userFrom, "user_to", userTo, "message", message),
                reply -> cb.onChats(reply));
    }

    /** Posts the toggle, then broadcasts readyAction with the reply's action and new active state. */
    public static void serverAsyncServiceActiveToggle(String url, String readyAction, String createDatetime) {
        // The caller gives a full URL, not a path under serverUrl; the static user must be set.
        post(url, encode(params("username", user.getUsername(), "create_datetime", createDatetime)),
                "application/x-www-form-urlencoded", reply -> broadcastReply(readyAction, reply));
    }

    public static void serverChatsDelete(String url, String readyAction, String fromUsername, String toUsername) {
        post(url, encode(params("from_username", fromUsername, "to_username", toUsername)),
                "application/x-www-form-urlencoded", reply -> broadcastReply(readyAction, reply));
    }

    /** The file is read before returning, so its folder may be deleted right after. */
    public static void serverUploadPic(String username, String createDatetime, String pic, UploadPicCBListener cb) {
        // The body carries the picture's bytes, so username, datetime and file name go in the
        // query string.
        String url = serverUrl("v0/upload_pic.php?" + new String(encode(params("username", username,
                "create_datetime", createDatetime, "pic", pic)), StandardCharsets.UTF_8));
        // The whole file is read on the calling thread before the post; a missing or unreadable
        // file gives a SERVER_ERROR reply.
        try (InputStream in = new FileInputStream(new File(localDir(App.context, null, username, createDatetime), pic))) {
            post(url, readAll(in), "application/octet-stream", reply -> cb.onUploadPic(reply));
        } catch (Exception e) {
            String reply = errorReply(e.toString());
            // Posted to the main thread so failures arrive on the same thread as network replies.
            new Handler(Looper.getMainLooper()).post(() -> cb.onUploadPic(reply));
        }
    }

    /** Fetches each picture of a post into dir, or username/dtCreated when dir is null. */
    public void serverDownloadPicsPerDir(String dir, String username, String dtCreated, List<String> pics,
                                         PicsDownloadedCBListener cb) {
        // The folder is resolved before the background work starts, using the instance's context.
        File folder = localDir(context, dir, username, dtCreated);
        executor.execute(() -> {
            int count = 0;
            for (String pic : pics) {
                // Empty names are skipped, e.g. the first element when a CSV starts with a comma.
                if (pic.isEmpty()) continue;
                try {
                    // Each part is encoded separately, so a space becomes %20 inside the path.
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl("usrs/" + enc(username) + "/"
                            + enc(dtCreated) + "/" + enc(pic))).openConnection();
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(new File(folder, pic))) {
                        out.write(readAll(in));
                        // Counted only after the write completes; a failed picture does not raise
                        // the count.
                        count++;
                    }
                } catch (Exception e) {
                    // A picture that cannot be fetched is left out
                }
            }
            final Integer downloaded = count;
            // The count is of files saved, not asked for: three names with one failing report 2.
            new Handler(Looper.getMainLooper()).post(() -> cb.onPicsScheduledToDownload(downloaded));
        });
    }

    /**
     * Callers pass key, value pairs; encode reads element i + 1, so the count must be even.
     */
    private static Object[] params(Object... keyValues) {
        return keyValues;
    }

    private static void serverPost(String path, Object[] keyValues, ReplyCB cb) {
        post(serverUrl(path), encode(keyValues), "application/x-www-form-urlencoded", cb);
    }

    /**
     * Map entries become pairs in the map's iteration order.
     */
    private static void serverPost(String path, Map<String, Object> params, ReplyCB cb) {
        ArrayList<Object> keyValues = new ArrayList<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            keyValues.add(entry.getKey());
            keyValues.add(entry.getValue());
        }
        serverPost(path, keyValues.toArray(), cb);
    }

    private static void post(String url, byte[] body, String contentType, ReplyCB cb) {
        executor.execute(() -> {
            String reply;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Gives up after 15 s to connect or 30 s waiting for data; either timeout becomes
                // an error reply.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // HttpURLConnection throws on an error status such as 404 or 500, which also ends
                // in errorReply.
                try (InputStream in = conn.getInputStream()) {
                    reply = new String(readAll(in), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                reply = errorReply(e.toString());
            }
            final String replyFinal = reply;
            // Delivered on the main thread, so callbacks may touch views directly.
            new Handler(Looper.getMainLooper()).post(() -> cb.onReply(replyFinal));
        });
    }

    private static byte[] encode(Object[] keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) sb.append('&');
            // Keys and values are encoded the same way, and a null value sends an empty string;
            // e.g. ("fcm_token", null) gives "fcm_token=".
            sb.append(enc(String.valueOf(keyValues[i]))).append('=').append(enc(nullToEmpty(
                    keyValues[i + 1] == null ? null : String.valueOf(keyValues[i + 1]))));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        try {
            // URLEncoder writes a space as "+", which in a URL path is not a space, so it becomes
            // %20; a literal "+" was already turned into %2B and is unaffected. E.g. "a b" gives
            // "a%20b".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String errorReply(String message) {
        // quote escapes the text, so an exception message with quotes still makes valid JSON.
        return "{\"status\":\"SERVER_ERROR\",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static JSONObject parse(String reply) {
        try {
            return new JSONObject(reply);
        } catch (Exception e) {
            // An unparseable reply becomes an empty object, so opt getters return their defaults.
            return new JSONObject();
        }
    }

    private static void broadcastReply(String action, String reply) {
        JSONObject jso = parse(reply);
        Intent intent = new Intent(action);
        // Missing action or active fields are sent as "".
        intent.putExtra("iparam_action", jso.optString("action"));
        intent.putExtra("iparam_active", jso.optString("active"));
        intent.putExtra("iparam_server_response", reply);
        LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- local files and pictures

    /** A post's local picture folder: dir, or username/createDatetime when dir is null. */
    private static File localDir(Context context, String dir, String username, String createDatetime) {
        // getExternalFilesDir creates the folder when needed and returns null when storage is
        // unavailable; e.g. user u1 with a datetime gives u1/<datetime>.
        return context.getExternalFilesDir(dir != null ? dir : username + "/" + createDatetime);
    }

    public static Bitmap localGetBitmapFromPathFile(String pathFile) {
        return pathFile == null ? null : BitmapFactory.decodeFile(pathFile);
    }

    /** file may be a bare suffix such as "_profile.jpg": the folder's first picture with that ending. */
    public static Bitmap localGetBitmapFromCreateDatetime(String dir, String username, String createDatetime, String file) {
        File folder = localDir(App.context, dir, username, createDatetime);
        if (folder == null || file == null) return null;
        File picFile = new File(folder, file);
        // The folder is listed only when the exact file is missing and the name starts with "_";
        // "_profile.jpg" then matches a file like "abc_profile.jpg", the first in listing order.
        String[] names = picFile.exists() || !file.startsWith("_") ? null : folder.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(file)) {
                    picFile = new File(folder, name);
                    break;
                }
            }
        }
        // decodeFile returns null for a missing or undecodable file.
        return BitmapFactory.decodeFile(picFile.getAbsolutePath());
    }

    /** Saves as JPEG and returns the file name; a null name is made from the bitmap's MD5. */
    public String localBitmapSave(String dir, String username, String createDatetime, String file, Bitmap bitmap) {
        String name = file != null ? file : bitmap2MD5(bitmap) + ".png";
        File folder = localDir(context, dir, username, createDatetime);
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            // Quality 80 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return name;
        } catch (Exception e) {
            // A failed write returns null instead of a name.
            return null;
        }
    }

    public static void localDirectoryDelete(boolean recursive, String dir) {
        localDirectoryDelete(recursive, App.context.getExternalFilesDir(dir));
    }

    public static void localDirectoryDelete(boolean recursive, File dir) {
        if (dir == null) return;
        File[] children = dir.listFiles();
        // Without recursive only the folder itself is deleted, which File.delete refuses for a
        // folder that is not empty.
        if (recursive && children != null) {
            for (File child : children) {
                if (child.isDirectory()) localDirectoryDelete(true, child);
                else child.delete();
            }
        }
        dir.delete();
    }

    public static String bitmap2MD5(Bitmap bitmap) {
        // The buffer holds every pixel byte, so equal pixels give the same hash and file name.
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        return new MD5Gen().genMD5(pixels.array());
    }

    /** The first picture of the CSV whose name ends with suffix, or "". */
    public static String getPic(String csv, String suffix) {
        if (csv != null) {
            for (String pic : csv.split(",")) {
                // E.g. "a.jpg,b_profile.jpg" with "_profile.jpg" gives "b_profile.jpg".
                if (pic.endsWith(suffix)) return pic;
            }
        }
        return "";
    }

    public static String ALToCSV(List<String> list) {
        return TextUtils.join(",", list);
    }

    // ---------------------------------------------------------------- dialogs and device

    /** The chosen button broadcasts its action with iparam_dialog_params = params. */
    public static void dialogTwoOptions(Context context, String params, String message, String option1,
                                        String option2, String action1, String action2) {
        // Each button broadcasts its own action carrying params back, so any receiver for that
        // action handles the choice.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(option1, (dialog, which) -> broadcastDialogAction(context, action1, params))
                .setPositiveButton(option2, (dialog, which) -> broadcastDialogAction(context, action2, params))
                .show();
    }

    private static void broadcastDialogAction(Context context, String action, String params) {
        Intent intent = new Intent(action);
        intent.putExtra("iparam_dialog_params", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void dialogTwoOptionsWithCB(Context context, String message, String option1, String option2,
                                              DialogOptionCBListener cb) {
        // The listener gets the clicked button's title and compares it with text it supplied.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(option1, (dialog, which) -> cb.onDialogOptionSelected(option1))
                .setPositiveButton(option2, (dialog, which) -> cb.onDialogOptionSelected(option2))
                .show();
    }

    public static void dialogPlain(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show();
    }

    /** Shows the user agreement; only "agree" calls the listener. */
    public static void showEULA(Activity activity, String username, boolean cancelable,
                                PrivacyStatementAgreedCBListener cb) {
        // Disagree has no listener and only closes the dialog; cancelable decides whether Back or
        // a tap outside can close it.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name) + " - " + username)
                .setMessage(activity.getString(R.string.eula))
                .setCancelable(cancelable)
                .setNegativeButton(activity.getString(R.string.disagree), null)
                .setPositiveButton(activity.getString(R.string.agree), (dialog, which) -> cb.onPrivacyStatementAgreed())
                .show();
    }

    public static void doPhoneCall(String number) {
        // ACTION_CALL places the call without a dialer step; NEW_TASK is required to start it from
        // the application context.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.context.startActivity(intent);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- formats and rules

    /** SHA-256 of the password, in lowercase hex. */
    public static String hashPwd(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two hex digits per byte, 64 characters for the 32-byte digest.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is an algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /** A new datetime, unique in this process, that names a post and its picture folder. */
    public static synchronized String getCreateDatetime() {
        // Two calls in the same millisecond get consecutive values, e.g. t and then t + 1 ms, so
        // names never collide within the process; the format gives 17 digits.
        lastCreateMillis = Math.max(System.currentTimeMillis(), lastCreateMillis + 1);
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(lastCreateMillis));
    }

    /** Reads {'bids':[{amt, word, pos}, ...]}; null or malformed JSON gives an empty list. */
    public static ArrayList<POJOBidding> biddingJSONToAL(String json) {
        ArrayList<POJOBidding> al = new ArrayList<>();
        try {
            // Any failure, even in one bid, clears the list, so a partly valid list gives nothing;
            // a missing pos defaults to the bid's index.
            JSONArray bids = new JSONObject(json).getJSONArray("bids");
            for (int i = 0; i < bids.length(); i++) {
                JSONObject bid = bids.getJSONObject(i);
                al.add(new POJOBidding(bid.getInt("amt"), bid.getString("word"), bid.optInt("pos", i)));
            }
        } catch (Exception e) {
            al.clear();
        }
        return al;
    }

    /** Writes {"bids":[...]}; without keepPos each bid's pos becomes its place in the list. */
    public static String biddingALToJSON(List<POJOBidding> al, boolean keepPos) {
        try {
            JSONArray bids = new JSONArray();
            for (int i = 0; i < al.size(); i++) {
                POJOBidding bid = al.get(i);
                // Without keepPos, bids with pos 5 and 2 are written as 0 and 1.
                bids.put(new JSONObject().put("amt", bid.amt).put("word", bid.word).put("pos", keepPos ? bid.pos : i));
            }
            return new JSONObject().put("bids", bids).toString();
        } catch (Exception e) {
            return "{'bids':[]}";
        }
    }

    /** Cents as US dollars, e.g. 1250 gives "$12.50". */
    public static String formatCurrency(int cents) {
        // The default locale sets the symbol's place and the separators, with the currency forced
        // to USD.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        format.setMinimumFractionDigits(2);
        // Dividing by 100.0 keeps the cents: 5 gives 0.05.
        return format.format(cents / 100.0);
    }

    public static String floatOneDecimal(float value) {
        // Uses the default locale, so some locales print a comma, e.g. "3,1".
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /** A distance in meters, shown in km or mi as settings say. */
    public static String distanceFromProgress(String label, double meters) {
        if (AppState.isUOMMetric()) {
            return label + " " + floatOneDecimal((float) (meters / 1000)) + " km";
        }
        // 0.621371 miles per kilometer: 5000 m gives "3.1 mi".
        return label + " " + floatOneDecimal((float) (meters / 1000 * 0.621371)) + " mi";
    }

    /** E.g. 260 minutes gives "4h 20m". */
    public static String hoursMinToRepost(int minutes) {
        // Minutes are zero-padded: 65 gives "1h 05m".
        return minutes / 60 + "h " + String.format(Locale.US, "%02d", minutes % 60) + "m";
    }

    /** True for the unset 0,0 point, which is no place a user picks. */
    public static boolean gpsInOcean(double lat, double lng) {
        // Exact comparison; 0,0 is the default onActivityResult reads for missing coordinates.
        return lat == 0.0 && lng == 0.0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Fills the chat fields of AppState from a push: chatTitle is the chat record as JSON and
     * chatMsg the message in Base64.
     */
    public static void populateAppStateChat() {
        // A title that is not JSON leaves the three fields as "".
        JSONObject chat = parse(AppState.chatTitle);
        AppState.chatUserFrom = chat.optString("user_from");
        AppState.chatUserTo = chat.optString("user_to");
        AppState.chatDTCreated = chat.optString("dt_created");
        try {
            // chatMsg is replaced in place by its decoded text; a null message decodes from "" to
            // "".
            AppState.chatMsg = new String(Base64.decode(nullToEmpty(AppState.chatMsg), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Not Base64: the message is shown as it came
        }
    }
}
