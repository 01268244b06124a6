/*
 * Shows the login screen, gates sign-in behind a per-username EULA agreement, and then logs in
 * against the server. onClickLogin_Login checks whether the trimmed username is already in the
 * stored EULA list. If it is not, the EULA dialog runs first, and attemptLogin only runs once the
 * user agrees. attemptLogin fetches the Firebase instance token and sends the hashed password with
 * it; a SERVER_OK reply saves the user and opens ActivityMain. The embedded map is used only to
 * trigger the fine-location prompt. Refusing that prompt, or denying the permission, closes the
 * activity.
 */
package com.dralavan.worklypro.screen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);


        ActionBar actionBar = getSupportActionBar();
        // The decoded image is tiled with MIRROR along X only, so it fills the action bar's width.
        BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.mipmap.onepixel_1421411_2000x452));
        background.setTileModeX(Shader.TileMode.MIRROR);
        actionBar.setBackgroundDrawable(background);

        new Util(this);

        usernameET = findViewById(R.id.login_username_et);
        passwordET = findViewById(R.id.login_password_et);

        pwdSeeCB = findViewById(R.id.login_password_see_cb);
        pwdSeeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // hide password
                if (!isChecked) {
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // show password
                } else {
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

            }
        });

        loginB = findViewById(R.id.login_login_b);

        emailVerified = findViewById(R.id.login_emailed_verified);

        // Loads the saved user into the shared Util.user field. A null result means no one has
        // logged in before on this device, and the verification notice is then hidden.
        Util.user = PrefMgr.getUser();

        // The notice and toast appear only for a saved user whose email flag is anything other
        // than exactly "Y". Users saved by a successful login below are stored with "Y".
        if (Util.user != null && !"Y".equals(Util.user.getEmailVerified())) {
            emailVerified.setVisibility(TextView.VISIBLE);
            Toast.makeText(this, getResources().getString(R.string.an_email_has_been_sent_), Toast.LENGTH_SHORT).show();
        } else {
            emailVerified.setVisibility(TextView.GONE);
        }


        // Set map callback
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.login_map_f);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Used from the Firebase and server callbacks of attemptLogin, which may not run on the main
     * thread.
     */
    void showMessage(final String serverReplyMsg, final int duration) {

        // toasts must be shown on the UI thread
        runOnUiThread(new Runnable() {
           @Override
            public void run() {
                Toast.makeText(ActivityLogin.this, serverReplyMsg, duration).show();
            }

        });
    }





    public void onClickLogin_Login(View v) {

        username = usernameET.getText().toString().trim();
        // The stored list is one string, and each agreed username appears in it prefixed with "~".
        // A plain substring test therefore decides whether the EULA must be shown.
        String actualEULAusernames = PrefMgr.getEULAUsernameCSV();


        if (!actualEULAusernames.contains("~" + username)) {

            // attemptLogin is deferred into the agreement callback. Dismissing the dialog without
            // agreeing leaves the user on this screen with nothing recorded.
            Util.showEULA(
                    ActivityLogin.this,
                    username,
                    true,
                    new Util.PrivacyStatementAgreedCBListener() {
                        @Override
                        public void onPrivacyStatementAgreed() {
                            PrefMgr.addEULAUsername(username);
                            attemptLogin();
                        }
                    }
            );
        } else {
            attemptLogin();
        }
    }


    /**
     * Re-reads both fields instead of trusting the username read in onClickLogin_Login, because
     * the dialog may have let the text change. The trimmed values stay in the fields used by the
     * async callbacks below.
     */
    public void attemptLogin() {

        username = usernameET.getText().toString();
        password = passwordET.getText().toString();
        username = username.trim();
        password = password.trim();

        // Stops before any network work when either field is blank after trimming, for example a
        // password of only spaces.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill username and password fields", Toast.LENGTH_SHORT).show();
            return;
        }


        // Get the Firebase instance id token used for chat
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // Without a token the login request is never sent; the user only sees the
                // invalid-token toast.
                if (!task.isSuccessful()) {

                    final String chat_firebase_token_is_invalid = getString(R.string.chat_firebase_token_is_invalid);
                    showMessage(chat_firebase_token_is_invalid, Toast.LENGTH_SHORT);
                    return;
                }
                // careful and NOT to overwrite the password variable
                String pwdSHA256 = Util.hashPwd(password);


                // Get new Instance ID token
                String chat_firebase_token = task.getResult().getToken();
                // The token is saved even if the server later rejects the login.
                PrefMgr.putFCM(chat_firebase_token);


                Util.serverAsyncLogin(
                        username,
                        pwdSHA256,
                        chat_firebase_token,
                        new Util.LoginCBListener() {
                            @Override
                            public void onLogin(String loginResponse) {

                                // These defaults stay in place if parsing fails. A reply that is
                                // not JSON, or lacks "status" (getString throws), leaves status
                                // empty and falls to the error branch, which then shows the
                                // possibly empty message.
                                String status = "";
                                String message = "";
                                String firstname = "";
                                String email = "";


                                try {
                                    JSONObject jso = new JSONObject(loginResponse);


                                    status = jso.getString("status");
                                    message = jso.optString("message");
                                    firstname = jso.optString("firstname");
                                    email = jso.optString("email");

                                } catch (Exception ex) {

                                }

                                if ("SERVER_OK".equals(status)) {
                                    // The user is stored with the email-verified flag forced to
                                    // "Y". The next launch of this screen therefore hides the
                                    // verification notice for them.
                                    User newUser = new User(
                                            firstname,
                                            username,
                                            email,
                                            "Y",
                                            pwdSHA256
                                    );

                                    PrefMgr.putUser(newUser);
                                    // Navigate to post login page
                                    Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
                                    startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from ActivityMain does not return here.
                                    finish();

                                } else {
                                    showMessage(message, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                );
            }
        });
    }


    public void onClickLogin_Register(View v) {

        Intent intent = new Intent(this, ActivityRegister.class);
        startActivity(intent);

    }

    private EditText usernameET;
    private EditText passwordET;
    /**
     * Shared between the click handler, attemptLogin and the async callbacks; attemptLogin
     * overwrites both before each attempt.
     */
    String username;
    String password;
    CheckBox pwdSeeCB;
    TextView emailVerified;
    Button loginB;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        String no = getResources().getString(R.string.no);
        String yes = getResources().getString(R.string.yes);
        // Only asks when fine location is not yet granted; with permission already given, the map
        // callback does nothing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Util.dialogTwoOptionsWithCB(
                    this,
                    getResources().getString(R.string.ok_to_use_your_location_),
                    no,
                    yes,
                    new Util.DialogOptionCBListener() {
                        @Override
                        public void onDialogOptionSelected(String ttlBtnClicked) {
                            // Compares against the localized "yes" label, because the dialog
                            // reports the clicked button by its title. Any other choice, including
                            // "no", closes the login screen.
                            if (yes.equals(ttlBtnClicked)) {
                                ActivityCompat.requestPermissions(
                                        ActivityLogin.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        10
                                );
                            } else {
                                finish();
                            }
                        }
                    }
            );
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 10: {

                // If request is cancelled, the result arrays are empty.
                if (permissions.length != 1
                        || !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
                        ||
                        (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    finish();
                }

            }
        }
    }




}
