/*
 * The click handler reads the number, signs a Login request through JwtHelper and hands it to
 * VolleyHelper.SendRequest. The answer arrives later in the callback, so everything after the
 * request (storing, copying into MyApplication, moving on) runs there and not in onClick.
 * Preferences are written before setAccount. MyApplication must already be created, because
 * setAccount writes through its static instance.
 */
package ir.evlarix.myapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.TostHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the mobile number. The server's account is stored as Mobile and UserId in the
 * "App" preferences and copied into MyApplication, then the local password is asked for.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText mobile;
    private Button save;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Opened once per screen and kept in the field, so the callback can write the account with
        // the same preferences object.
        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);

        mobile = findViewById(R.id.mobile);
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileValue = mobile.getText().toString();
                // Only an empty field is refused; any other text, spaces included, is sent.
                // Nothing is sent and no screen opens after this toast.
                if (mobileValue.length() < 1) {
                    new TostHelper(getBaseContext()).Toast(LoginActivity.this, R.string.please_enter_mobile);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("Method", "Login");
                params.put("Mobile", mobileValue);
                // The token carries two claims, Method=Login and the typed Mobile; the server
                // reads the method from it.
                String MyJwt = new JwtHelper(getBaseContext()).JwtGenerator(params);

                new VolleyHelper().SendRequest(getBaseContext(), MyJwt, new OnDataReceivedInterface() {
                    @Override
                    public void onReceived(Boolean status, String message, JSONObject data) {
                        // On a refused login or a failed request, message is either the server's
                        // text or VolleyHelper's fixed network message, and nothing is stored.
                        if (!status) {
                            new TostHelper(getBaseContext()).ToastText(LoginActivity.this, message);
                            return;
                        }
                        try {
                            // SendRequest passes the whole answer as data, so the account object
                            // sits under its "data" key, not at the top level.
                            JSONObject DataAccount = data.getJSONObject("data");
                            preferences.edit().putString("Mobile", mobileValue)
                                    .putString("UserId", DataAccount.getString("id")).apply();
                            // Throws JSONException if any account key is missing, after Mobile and
                            // UserId are already stored.
                            MyApplication.setAccount(DataAccount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(new Intent(LoginActivity.this, GetLocalPasswordActivity.class));
                        // Closing login keeps Back on the password screen from returning here.
                        finish();
                    }
                });
            }
        });
    }
}
