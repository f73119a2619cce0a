package ir.evlarix.myapplication;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Ready status: tells the user, by the alternative name, that the ready status is on.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView UserTitleTextView = findViewById(R.id.UserTitleTextView);
        UserTitleTextView.setText(getString(R.string.ready_status, MyApplication.getInstance().getAlternativeName()));
    }
}
