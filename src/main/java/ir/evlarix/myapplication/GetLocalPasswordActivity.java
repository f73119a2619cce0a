/*
 * Asks for a local password and saves it in the "App" preferences under "localPasword", then moves
 * on to SettingActivity. The save button checks the length of the entered text. Empty input and
 * input shorter than six characters each get their own toast and stay on this screen. Anything of
 * length six or more is accepted with no upper limit or character check. The activity finishes
 * after saving, so back does not return to it.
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

import ir.evlarix.myapplication.helpers.TostHelper;

public class GetLocalPasswordActivity extends AppCompatActivity {
    private EditText password;
    private Button save;
    private SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_local_password);

        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);

        // The password is read from the view with id mobile.
        password = findViewById(R.id.mobile);
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileValue = password.getText().toString();
                // Examples: "" shows the enter-password message, "12345" shows the six-digit
                // message, and "123456" is saved.
                if (mobileValue.length() < 1) {
                    new TostHelper(getBaseContext()).Toast(GetLocalPasswordActivity.this, R.string.please_enter_local_password);
                }else{
                    if (mobileValue.length() < 6) {
                        new TostHelper(getBaseContext()).Toast(GetLocalPasswordActivity.this, R.string.local_password_must_6digits);
                    }else{
                        // Stored as typed, so leading zeros and long passwords are kept.
                        preferences.edit().putString("localPasword", mobileValue).apply();
                        // The user can open settings only after a successful save; failed checks
                        // keep them here.
                        Intent intent = new Intent(GetLocalPasswordActivity.this, SettingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }
}
