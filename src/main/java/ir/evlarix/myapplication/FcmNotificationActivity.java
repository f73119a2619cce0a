/*
 * Shows a push notification's content that arrives as intent extras, and offers its link as a
 * button. setUpPage reads the launching intent and does nothing unless a "title" extra is present.
 * The text and mobile fields, and the link button, are shown only when their extras are non-empty.
 * The button opens the URL with an outside viewer unless the type is exactly "internal". In that
 * case it hands the URL to SplashActivity as "notifUrl". setUpPage runs from onCreate, onResume
 * and onRestart, so a first start runs it twice; it only sets views and listeners, so repeating it
 * is harmless.
 */
package ir.evlarix.myapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FcmNotificationActivity extends AppCompatActivity {


    private TextView notifTitle, notifbody, notifmobileEdit, notiftextEdit;
    /**
     * Kept as fields so the click listeners read url when the button is tapped; they are refreshed
     * on every setUpPage call.
     */
    String type, url, text, mobile, UserId;
    private Button notifUrlBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_notification);

        notifTitle = findViewById(R.id.notifTitle);
        notifbody = findViewById(R.id.notifbody);
        notifmobileEdit = findViewById(R.id.notifmobileEdit);
        notiftextEdit = findViewById(R.id.notiftextEdit);
        notifUrlBtn = findViewById(R.id.notifUrlBtn);

        setUpPage();
    }
    @Override
    protected void onResume() {
        super.onResume();
        setUpPage();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        setUpPage();
    }
    private void setUpPage() {
        Intent intent = getIntent();
        // Without a "title" extra, every view keeps its layout defaults and the button gets no
        // listener.
        if(intent.hasExtra("title")){
            type = intent.getStringExtra("type");
            url = intent.getStringExtra("url");
            text = intent.getStringExtra("text");
            mobile = intent.getStringExtra("mobile");
            notifTitle.setText(intent.getStringExtra("title"));
            notifbody.setText(intent.getStringExtra("body"));
            // A null or empty extra hides the field, so a blank notification shows only its title
            // and body.
            if(text == null || text.equals("")){
                notiftextEdit.setVisibility(View.GONE);
            }else{
                notiftextEdit.setVisibility(View.VISIBLE);
                notiftextEdit.setText(text);
            }
            if(mobile == null || mobile.equals("")){
                notifmobileEdit.setVisibility(View.GONE);
            }else{
                notifmobileEdit.setVisibility(View.VISIBLE);
                notifmobileEdit.setText(mobile);
            }
            if(url == null || url.equals("")){
                notifUrlBtn.setVisibility(View.GONE);
            }else{
                notifUrlBtn.setVisibility(View.VISIBLE);
                if(type == null || type.equals("") || !type.equals("internal")) {
                    notifUrlBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                }else{
                    notifUrlBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The URL goes to SplashActivity unchanged as the "notifUrl" extra.
                            Intent intent = new Intent(FcmNotificationActivity.this, SplashActivity.class);
                            intent.putExtra("notifUrl", url);
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
