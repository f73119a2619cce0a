/*
 * Decides where the app goes at launch. On Android 13 and later it may first ask for notification
 * permission, and it stops until the answer restarts it with a flag set. It then reads the stored
 * Mobile and UserId from the "App" preferences. If both connectivity checks fail, it shows a
 * blocking exit-or-retry dialog. Otherwise it checks the stored user with the server. A missing
 * identity goes to LoginActivity. A successful check goes to FormsActivity when a notifUrl extra
 * is present, and to SettingActivity otherwise. A failed check shows the server message as a toast
 * and stays on this screen.
 */
package ir.evlarix.myapplication;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.TostHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private String Mobile;
    private String UserId;
    /**
     * Matched in onRequestPermissionsResult so that only this activity's notification request
     * restarts startup.
     */
    final int PERMISSION_REQUEST_CODE = 112;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // SDK_INT above S_V2 (API 32) means Android 13 (API 33) or later, where
        // POST_NOTIFICATIONS must be granted at run time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && !getIntent().getBooleanExtra("notificationAsked", false)) {
            // When the system would show a rationale, meaning the user has refused before, no
            // request is made and startup goes on without asking.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                if (!NotificationManagerCompat.from(getBaseContext()).areNotificationsEnabled()) {
                    getNotificationPermission();
                    // Startup stops here. It resumes when onRequestPermissionsResult restarts
                    // this activity after the user's answer.
                    return;
                }
            }
        }

        // Missing keys give an empty string, and CheckUserLogined treats an empty value as not
        // logged in.
        preferences = getSharedPreferences("App", MODE_PRIVATE);
        Mobile = preferences.getString("Mobile", "");
        UserId = preferences.getString("UserId", "");

        // The dialog appears only when both checks return false; if either passes, startup
        // continues.
        if (!new VolleyHelper().isNetworkConnected(this) && !new VolleyHelper().InternetIsConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            // Not cancelable, so the back button cannot dismiss it; the user must choose exit or
            // retry.
            builder.setCancelable(false);
            builder.setMessage("خطایی در برقراری ارتباط با سرور رخ داده است");

            builder.setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setNegativeButton("تلاش مجدد", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Relaunching with the same intent keeps extras such as notifUrl and
                    // notificationAsked, so onCreate runs again from the top with them.
                    finish();
                    startActivity(getIntent());
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

            // The font is applied after show(), when the dialog's message view exists.
            TextView textViewDialogMessage = dialog.findViewById(android.R.id.message);
            Typeface face = ResourcesCompat.getFont(this, R.font.vazir);
            textViewDialogMessage.setTypeface(face);
            return;
        }

        CheckUserLogined();

    }

    private void CheckUserLogined() {

        // If either value is empty, the user goes to login; finish() takes the splash off the back
        // stack.
        if (Mobile.equals("") || UserId.equals("")) {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
            return;
        }

        Log.i(TAG, "CheckUserLogined: " + Mobile + UserId);

        Map<String, String> params = new HashMap<>();
        // "Method" tells the server which action to run; Mobile and UserId identify the stored
        // user.
        params.put("Method", "CheckUser");
        params.put("Mobile", Mobile);
        params.put("UserId", UserId);

        // The parameter map is turned into a token by JwtHelper, and that string is the only
        // payload handed to SendRequest.
        String MyJwt = new JwtHelper(getBaseContext()).JwtGenerator(params);

        new VolleyHelper().SendRequest(getBaseContext(), MyJwt, new OnDataReceivedInterface() {
            @Override
            public void onReceived(Boolean status, String message, JSONObject data) {
                // On success, the account fields and permission flags from data.data are copied
                // into the MyApplication singleton by MyApplication.setAccount.
                if (status) {
                    try {
                        // A JSONException here is only printed, and the navigation below still
                        // runs.
                        JSONObject DataAccount = data.getJSONObject("data");
                        MyApplication.setAccount(DataAccount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = getIntent();

                    // The notifUrl extra is passed on unchanged to FormsActivity.
                    if (intent.hasExtra("notifUrl")) {
                        Intent intent2 = new Intent(SplashActivity.this, FormsActivity.class);
                        intent2.putExtra("notifUrl", intent.getStringExtra("notifUrl"));
                        startActivity(intent2);
                        finish();
                    } else {
                        startActivity(new Intent(SplashActivity.this, SettingActivity.class));
                        finish();
                    }

                } else {
                    // No navigation happens on failure; the toast is the only feedback and the
                    // activity stays open.
                    TostHelper tostHelper = new TostHelper(getBaseContext());
                    tostHelper.ToastText(SplashActivity.this, message);
                }
            }
        });

    }


    /**
     * The version check repeats the caller's so this can be called alone; any exception thrown by
     * the request is ignored.
     */
    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQUEST_CODE);
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes get no handling beyond the super call.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // A grant or a refusal restarts startup, marked so that it does not ask again.
                // An empty result, which happens when the request is interrupted, is ignored.
                if (grantResults.length > 0) {

                    finish();
                    startActivity(getIntent().putExtra("notificationAsked", true));
                }
            }
        }
    }

}
