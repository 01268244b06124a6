/*
 * Creates a new account from four form fields. The Register button refuses an empty field, hashes
 * the password with Util.hashPwd, and sends the name, username, email and hash to the backend. A
 * SERVER_OK reply stores the user with emailVerified "N" and opens the login screen; any other
 * reply shows its message in a toast.
 */
package com.dralavan.worklypro.screen;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;

import org.json.JSONObject;

/**
 * Registers a new account on the backend. On success the user is stored with the email not yet
 * verified, and the login screen shows again with its "an email has been sent" notice.
 */
public class ActivityRegister extends AppCompatActivity {

    private EditText firstnameET, usernameET, emailET, passwordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ActionBar actionBar = getSupportActionBar();
        // A mipmap bitmap mirrored along x fills the action bar at any width.
        BitmapDrawable background = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.mipmap.onepixel_1421411_2000x452));
        background.setTileModeX(Shader.TileMode.MIRROR);
        actionBar.setBackgroundDrawable(background);
        actionBar.setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.register));

        firstnameET = findViewById(R.id.register_firstname_et);
        usernameET = findViewById(R.id.register_username_et);
        emailET = findViewById(R.id.register_email_et);
        passwordET = findViewById(R.id.register_password_et);
    }

    public void onClickRegister_Register(View v) {
        final String firstname = firstnameET.getText().toString().trim();
        final String username = usernameET.getText().toString().trim();
        final String email = emailET.getText().toString().trim();
        // The password is trimmed too, so the hash is of the trimmed text.
        String password = passwordET.getText().toString().trim();

        // Any empty field stops here, before a request is sent.
        if (firstname.isEmpty() || username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The plain password is not sent; the hex hash goes to the server and, on success, into
        // the stored User.
        final String pwdSHA256 = Util.hashPwd(password);
        Util.serverRegister(firstname, username, email, pwdSHA256, new Util.RegisterCBListener() {
            @Override
            public void onRegister(String registerResponse) {
                // A reply that is not JSON leaves status "", which takes the error branch. A
                // SERVER_OK reply without a message still succeeds, since status was read before
                // getString("message") threw.
                String status = "";
                String message = "";
                try {
                    JSONObject jso = new JSONObject(registerResponse);
                    status = jso.getString("status");
                    message = jso.getString("message");
                } catch (Exception ex) {
                }

                if ("SERVER_OK".equals(status)) {
                    // "N" marks the email as not yet verified.
                    PrefMgr.putUser(new User(firstname, username, email, "N", pwdSHA256));
                    // A new login screen, so it reads the stored user and shows its notice
                    Intent intent = new Intent(ActivityRegister.this, ActivityLogin.class);
                    // CLEAR_TOP removes any activities above an existing login screen in the
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ActivityRegister.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
