/*
 * Acts as the signed-in home screen. It shows the stored credit, hides entries whose MyApplication
 * flags are 0, and registers the device's FCM token with the server each time the screen is
 * created. A popup menu leads to contacts, the SMS request screen, a QR scan and logout, and a
 * scanned code comes back through onActivityResult as a WebVerification request. Each server call
 * builds a map with a Method name and the UserId read from preferences in onCreate, JwtHelper
 * turns it into a JWT, and VolleyHelper sends it. Logout unregisters the FCM token on the server,
 * deletes it locally, clears preferences and returns to LoginActivity.
 */
package ir.evlarix.myapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.helpers.CurrencyValue;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.TostHelper;
import ir.evlarix.myapplication.helpers.UrlHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class SettingActivity extends AppCompatActivity {
    private ImageView menu;
    private Button enterToFormsBtn;
    private Button enterToReadyStatusBtn;
    private SharedPreferences preferences;
    private String UserId;
    /**
     * Feature flags from MyApplication. A value of 0 hides, respectively, the SMS request menu
     * item, the forms button and the ready-status button.
     */
    private int sendSmsRequestStatus;
    private int EnterFormsStatus;
    private int EnterDirectStatus;
    private String UserTitle;
    private TextView UserCredit;
    /**
     * Formats the credit amount shown in the UserCredit label.
     */
    CurrencyValue currencyValue = new CurrencyValue();
    private String Mobile;
    private int requestCode;
    private int resultCode;
    private Intent data;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The raw result values are copied into fields before they are handled.
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
        super.onActivityResult(requestCode, resultCode, data);
        // IntentIntegrator returns null for results that did not come from its scan request, so
        // other activity results are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            // Contents is null when the scan was cancelled, and then nothing is sent.
            if (contents != null) {

                Map<String, String> map = new HashMap<>();
                map.put("Method", "WebVerification");
                map.put("UserId", UserId);
                map.put("VerificationCode", contents);
                // The scanned text is sent unchanged as VerificationCode. The server's message is
                // shown with ToastTextSuccess on success and ToastText otherwise.
                String token = new JwtHelper(getBaseContext()).JwtGenerator(map);
                VolleyHelper volleyHelper = new VolleyHelper();
                volleyHelper.SendRequest(getBaseContext(), token, new OnDataReceivedInterface() {
                    @Override
                    public void onReceived(Boolean status, String Message, JSONObject response) {
                        if (status)
                            new TostHelper(getBaseContext()).ToastTextSuccess(SettingActivity.this, Message);
                        else
                            new TostHelper(getBaseContext()).ToastText(SettingActivity.this, Message);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Mobile and UserId come from the "App" preferences, and missing keys become empty
        // strings.
        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);

        sendSmsRequestStatus = MyApplication.getInstance().getSendSmsRequestStatus();
        EnterDirectStatus = MyApplication.getInstance().getEnterDirectStatus();
        EnterFormsStatus = MyApplication.getInstance().getEnterFormsStatus();
        Mobile = preferences.getString("Mobile", "");

        UserId = preferences.getString("UserId", "");
        UserTitle = MyApplication.getInstance().getAlternativeName();
        UserCredit = findViewById(R.id.UserCredit);
        // Credit is taken from MyApplication, formatted by CurrencyValue and shown with a rial
        // label.
        UserCredit.setText("اعتبار شما: " + currencyValue.showCurrency(MyApplication.getInstance().getCredit()) + " ریال");

        enterToFormsBtn = findViewById(R.id.enterToFormsBtn);
        enterToReadyStatusBtn = findViewById(R.id.enterToReadyStatusBtn);

        if (EnterDirectStatus == 0) {
            enterToReadyStatusBtn.setVisibility(View.GONE);
        }
        if (EnterFormsStatus == 0) {
            enterToFormsBtn.setVisibility(View.GONE);
        }
        // The token upload finishes asynchronously, and its reply is ignored.
        setFCMToken();
        enterToFormsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 22 the forms open in a browser instead of FormsActivity. Mobile,
                // UserId and the stored hash are signed into a token and passed as the token query
                // parameter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Map<String, String> map = new HashMap<>();
                    map.put("Mobile", Mobile);
                    map.put("UserId", UserId);
                    map.put("Hash", MyApplication.getInstance().getHash());
                    String token = new JwtHelper(getBaseContext()).JwtGenerator(map);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.FormsLists + "?token=" + token));
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SettingActivity.this, FormsActivity.class));
                }
            }
        });
        enterToReadyStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, MainActivity.class));
            }
        });

        initMenu();
        createNotificationChannel();

    }

    private void setFCMToken() {
        // getToken finishes through a Task. On failure only a warning is logged and no request is
        // sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        } else {
                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.i(TAG, "onComplete: token received");
                            Map<String, String> map = new HashMap<>();
                            // SyncFCMToken links the token to UserId, and the empty callback
                            // ignores the server's reply.
                            map.put("Method", "SyncFCMToken");
                            map.put("UserId", UserId);
                            map.put("FcmToken", token);
                            String JwtToken = new JwtHelper(getBaseContext()).JwtGenerator(map);
                            VolleyHelper volleyHelper = new VolleyHelper();
                            volleyHelper.SendRequest(getBaseContext(), JwtToken, new OnDataReceivedInterface() {
                                @Override
                                public void onReceived(Boolean status, String Message, JSONObject response) {
                                }
                            });
                        }
                    }
                });
    }

    private void initMenu() {
        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme wrapper applies the menu style to the popup.
                ContextThemeWrapper ctw = new ContextThemeWrapper(SettingActivity.this, R.style.menu);
                PopupMenu popup = new PopupMenu(ctw, v);
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.showContacts) {
                            startActivity(new Intent(SettingActivity.this, ContactsActivity.class));
                        } else if (item.getItemId() == R.id.sendSmsRequest) {
                            startActivity(new Intent(SettingActivity.this, SendSmsRequestActivity.class));

                        } else if (item.getItemId() == R.id.scanQrCode) {
                            // Starts the scanner limited to QR codes; its result arrives in
                            // onActivityResult.
                            IntentIntegrator integrator = new IntentIntegrator(SettingActivity.this);
                            integrator.setDesiredBarcodeFormats("QR_CODE");
                            integrator.initiateScan();
                        } else if (item.getItemId() == R.id.logout) {
                            // Unregistering on the server needs the current token, so it is
                            // fetched first. The callback uses the UserId field, which clearing
                            // the preferences below does not change.
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(@NonNull Task<String> task) {
                                            if (!task.isSuccessful()) {
                                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                            } else {
                                                // Get new FCM registration token
                                                String token = task.getResult();
                                                Map<String, String> map = new HashMap<>();
                                                map.put("Method", "DellSyncedFCMToken");
                                                map.put("UserId", UserId);
                                                map.put("FcmToken", token);
                                                String JwtToken = new JwtHelper(getBaseContext()).JwtGenerator(map);
                                                VolleyHelper volleyHelper = new VolleyHelper();
                                                volleyHelper.SendRequest(getBaseContext(), JwtToken, new OnDataReceivedInterface() {
                                                    @Override
                                                    public void onReceived(Boolean status, String Message, JSONObject response) {
                                                    }
                                                });
                                            }
                                        }
                                    });
                            // deleteToken is called right after the token is requested, without
                            // waiting for that task to finish.
                            FirebaseMessaging.getInstance().deleteToken();
                            // commit writes the cleared preferences synchronously, so
                            // LoginActivity starts with no stored UserId or Mobile.
                            preferences.edit().clear().commit();
                            startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                            // Finishing removes this screen, so pressing back from the login
                            // screen does not return here.
                            SettingActivity.this.finish();
                        }
                        // Every item click is reported as handled.
                        return true;
                    }
                });
                // A new menu is inflated on every click, so the flag check must run each time
                // before the popup is shown.
                if (sendSmsRequestStatus == 0) {
                    popup.getMenu().findItem(R.id.sendSmsRequest).setVisible(false);
                }
                popup.show();
            }
        });
    }

    /**
     * Notification channels exist only from API 26, so earlier versions skip this.
     */
    private void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            // The app name is the channel's visible name and its description. Creating a channel
            // with an existing id again does not reset the user's settings for it.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelName);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
