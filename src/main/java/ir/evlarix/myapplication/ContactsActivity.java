/*
 * Loads the user's contact statistics and list from the server and shows them. onCreate reads
 * UserId from the "App" preferences, builds a token string with JwtHelper from a map holding the
 * method name and that id, and passes it to VolleyHelper.getContacts. Spinners stay up until the
 * asynchronous callback runs. The callback then either fills the two counters and the list through
 * a ContactAdapter, or shows the error in a toast. loading swaps spinners for text views and
 * relies on every view having been found first.
 */
package ir.evlarix.myapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ir.evlarix.myapplication.Interface.OnContactsReseved;
import ir.evlarix.myapplication.adapters.ContactAdapter;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.TostHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;
import ir.evlarix.myapplication.models.ContactModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.ContentValues.TAG;

public class ContactsActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; when nothing was stored it is an empty string, and that is sent to
     * the server as is.
     */
    private String UserId;
    private SharedPreferences preferences;
    private TextView totalTodayContactTextView, lastTenContactTextView, totalContactTextView;
    private ListView listViewContacts;
    private ProgressBar ProgressBar1, ProgressBar2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_contacts);

        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);
        UserId = preferences.getString("UserId", "");
        totalTodayContactTextView = findViewById(R.id.totalTodayContact);
        lastTenContactTextView = findViewById(R.id.lastTenContactTextView);
        totalContactTextView = findViewById(R.id.totalContact);
        listViewContacts = findViewById(R.id.list_view_contacts);

        ProgressBar1 = findViewById(R.id.ProgressBar1);
        ProgressBar2 = findViewById(R.id.ProgressBar2);
        // Called only after all five views are looked up, since loading touches each of them;
        // otherwise it would dereference null fields.
        loading(true);

        Map<String, String> data = new HashMap<String, String>();
        data.put("Method","GetContacts");
        data.put("UserId",UserId);
        String JwtString = new JwtHelper(getBaseContext()).JwtGenerator(data);
        Log.i(TAG, "onClick: " + JwtString);
        // The callback runs after the request completes, so loading(false) is its first step on
        // both branches and the spinners are cleared on success and on failure alike.
        new VolleyHelper().getContacts(getBaseContext(), JwtString, new OnContactsReseved(){
            @Override
            public void onReceived(Boolean success, String error, List<ContactModel> items, int todayCallsCount, int totalCallsCount) {
                loading(false);
                if (success) {
                    Log.i(TAG, "onReceived: " + items);
                    // The counts are turned into strings because setText with an int would be read
                    // as a string resource id.
                    totalTodayContactTextView.setText(String.valueOf(todayCallsCount));
                    totalContactTextView.setText(String.valueOf(totalCallsCount));
                    // Each contact becomes one contact_list_row view; a new adapter replaces any
                    // earlier list contents.
                    ContactAdapter contactAdapter = new ContactAdapter(ContactsActivity.this, R.layout.contact_list_row, items);
                    listViewContacts.setAdapter(contactAdapter);
                } else {
                    new TostHelper(getBaseContext()).ToastText(ContactsActivity.this, error);
                }
            }
        });
    }
    /**
     * true shows both progress bars and hides the three text views; false does the reverse.
     * lastTenContactTextView only has its visibility changed here, never its text.
     */
    public void loading(boolean isloading){
        if(isloading){
            ProgressBar1.setVisibility(View.VISIBLE);
            ProgressBar2.setVisibility(View.VISIBLE);
            totalTodayContactTextView.setVisibility(View.GONE);
            totalContactTextView.setVisibility(View.GONE);
            lastTenContactTextView.setVisibility(View.GONE);
        }else{
            ProgressBar1.setVisibility(View.GONE);
            ProgressBar2.setVisibility(View.GONE);
            totalTodayContactTextView.setVisibility(View.VISIBLE);
            totalContactTextView.setVisibility(View.VISIBLE);
            lastTenContactTextView.setVisibility(View.VISIBLE);
        }
    }
}
