/*
 * Shows the server's forms page in a WebViewHelper and lets that page upload files through the
 * system picker. onCreate builds a token from the stored mobile, user id and the application hash,
 * then loads the forms URL with the token as a query parameter. An optional fragment taken from a
 * notification extra is appended after it. When the page asks for files, MyWebChromeClient stores
 * the WebView callback and starts a chooser under FILECHOOSER_RESULTCODE. onActivityResult routes
 * the result to handleUploadMessage for the single-Uri callback or handleUploadMessages for the
 * array callback. Each handler delivers one value and then clears its callback so the next request
 * starts fresh.
 */
package ir.evlarix.myapplication;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.UrlHelper;
import ir.evlarix.myapplication.helpers.WebViewHelper;

import java.util.HashMap;
import java.util.Map;

public class FormsActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private String Mobile, UserId, UserTitle;
    private WebViewHelper webViewListForms;
    private ImageView setting, refreshBtn;
    private TextView UserTitleTextView;
    /**
     * Request code that lets onActivityResult tell file chooser results from any other result.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Fallback URI handed to the page when a successful result arrives with no intent.
     */
    private Uri mCapturedImageURI = null;
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * Either empty or '#' plus the notification extra; it is appended to the page URL as its
     * fragment.
     */
    private String notifUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_forms);
        notifUrl = "";
        Intent intent = getIntent();
        if(intent.hasExtra("notifUrl")){
            // A char plus a String concatenates, so an extra of "forms/12" becomes "#forms/12" and
            // the URL ends "?token=...#forms/12".
            notifUrl = '#'+ intent.getStringExtra("notifUrl");
        }
        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);
        Mobile = preferences.getString("Mobile", "");
        UserId = preferences.getString("UserId", "");
        MyApplication application = MyApplication.getInstance();
        // The name is used with length() below, so getAlternativeName must not return null here.
        UserTitle = application.getAlternativeName();
        UserTitleTextView = findViewById(R.id.UserTitleTextView);
        setting = findViewById(R.id.setting);

        // An empty name leaves the layout's default title text in place.
        if (UserTitle.length() > 0) {
            UserTitleTextView.setText(UserTitle);
        }

        // Missing preferences give empty strings, which still go into the token.
        Map<String, String> data = new HashMap<>();
        data.put("Mobile", Mobile);
        data.put("UserId", UserId);
        data.put("Hash", MyApplication.getInstance().getHash());
        String JwtString = new JwtHelper(getBaseContext()).JwtGenerator(data);

        webViewListForms = findViewById(R.id.webViewListForms);
        webViewListForms.setWebChromeClient(new MyWebChromeClient());
        // The fragment has to come after the query string; placed before it, the token would
        // become part of the fragment.
        String url = UrlHelper.FormsLists + "?token=" + JwtString + notifUrl;
        webViewListForms.loadUrl(url);

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FormsActivity.this, SettingActivity.class);
                startActivity(intent);
                // This activity is finished, so backing out of settings does not return to it.
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first and leaves the activity only when there
        // is none.
        if (webViewListForms.canGoBack()) {
            webViewListForms.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With neither callback pending, the result is dropped, for example when it arrives
            // after a callback was already answered.
            if (null == this.mUploadMessage && null == this.mUploadMessages)
                return;
            // The single-Uri callback takes precedence when both are set.
            if (null != this.mUploadMessage) {
                handleUploadMessage(requestCode,resultCode,intent);
            } else if (null != this.mUploadMessages) {
                handleUploadMessages(requestCode,resultCode,intent);
            }
        }
    }
    /**
     * A cancelled pick gives null; a successful one gives the intent's data, or mCapturedImageURI
     * when the intent is null.
     */
    private void handleUploadMessage(final int requestCode, final int resultCode, final Intent intent) {
        Uri result = null;
        try {
            if (resultCode != RESULT_OK) {
                result = null;
            } else {
                // retrieve from the private variable if the intent is null
                result = intent == null ? mCapturedImageURI : intent.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The WebView treats a null value as a cancelled pick; clearing the field stops a later
        // result from reaching a callback that was already used.
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Uri result1 = null;
            try {
                if (resultCode != RESULT_OK) {
                    result1 = null;
                } else {
                    // retrieve from the private variable if the intent is null
                    result1 = intent == null ? mCapturedImageURI : intent.getData();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "activity :" + e,
                        Toast.LENGTH_LONG).show();
            }
            mUploadMessage.onReceiveValue(result1);
            mUploadMessage = null;
        }
    }

    /**
     * The result is null on cancel, on an exception, or when the intent has neither clip data nor
     * a data string. Otherwise it is an array of one or more picked URIs.
     */
    private void handleUploadMessages(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        //Check if response is positive
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                try {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // When several files are picked, the picker returns them as ClipData, one URI
                    // per item, in the order the picker returned them.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A data string replaces the clip-data array with a single-element array, so
                    // when both are present only that one URI is sent.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // A successful result with no intent yields one element, mCapturedImageURI,
                    // which may itself be null.
                    results = new Uri[]{mCapturedImageURI};
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The WebView treats a null array as cancellation; the callback must be answered once, or
        // the page can stop asking for files.
        mUploadMessages.onReceiveValue(results);
        mUploadMessages = null;
    }
    private class MyWebChromeClient extends WebChromeClient {
    /*
    Attempt to use filechooser in webview to enable file upload from web page.
     */

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Any pending single-Uri callback is answered with null so it does not wait forever
            // once the array callback takes over.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            // Saved for onActivityResult, which answers it and clears it.
            mUploadMessages = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setType("*/*");

            startActivityForResult(Intent.createChooser(i,"انتخاب فایل"), FILECHOOSER_RESULTCODE);

            // Returning true tells the WebView this app will answer filePathCallback itself.
            return true;
        }
    }
}
