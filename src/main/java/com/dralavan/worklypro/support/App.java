/*
 * Runs once at process start: it publishes itself and its context through static fields, records
 * the installed version code in Util, creates the PrefMgr behind all preference reads, starts
 * Firebase, then seeds AppState's default search area.
 */
package com.dralavan.worklypro.support;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

public class App extends Application {
    public static final String TAG = App.class.getSimpleName();

    public static Context context;
    private static App mApp;
    private static App mInstance;
    private PrefMgr pref;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both static references must be set before the version lookup and the AppState
        // constructor below, because both reach the app through getInstance().
        mApp = this;
        mInstance = this;
        context = getApplicationContext();

        try {
            Util.versionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            Util.versionCode = 0; // Indicates an error
        }

        if (pref == null) {
            // PrefMgr's constructor assigns its static preference and editor fields, which every
            // static PrefMgr method depends on.
            pref = new PrefMgr(context);
        }

        FirebaseApp.initializeApp(this);

        // Let an AppState instance initialize its static fields from default:
        new AppState();
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

}
