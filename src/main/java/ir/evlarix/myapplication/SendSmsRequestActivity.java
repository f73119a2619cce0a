/*
 * Collects recipient phone numbers from three sources: a contact picker, the device call log and a
 * free-text field. It then submits them with a message text and a description as one signed
 * request. Every source goes through AddNumberToNumbers into the shared Numbers list, which drops
 * repeats. On API 23 and later, buttons that need READ_CONTACTS or READ_CALL_LOG request it first,
 * and onRequestPermissionsResult opens the matching source once granted. A text watcher recomputes
 * the SMS part counter on every edit, using the text length and whether the text contains
 * Arabic-block characters. On submit the fields go into a map that JwtHelper turns into a token,
 * VolleyHelper sends it, and the progress bar stays shown until the callback.
 */
package ir.evlarix.myapplication;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.group.Group;
import com.onegravity.contactpicker.picture.ContactPictureType;

import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.TostHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class SendSmsRequestActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * Feature flag read from MyApplication in onCreate. A value of 0 hides the free-text number
     * field and its label; any other value leaves them shown.
     */
    private int reciverNumbersStatus;
    /**
     * Feature flag read from MyApplication in onCreate. A value of 0 hides SelectCallerBtn, so the
     * call-log source cannot be used.
     */
    private int selectCallerStatus;
    /**
     * Read from the "App" preferences in onCreate, defaulting to an empty string, and sent as
     * UserId in the submit request.
     */
    private String UserId;
    private Button submitBtn;
    private Button SelectContactBtn;
    private Button SelectCallerBtn;
    private EditText descriptionEditText;
    private EditText textEditText;
    private EditText reciverNumbersEditText;
    private TextView selectedContactCount;
    private TextView smsCounter;
    private TextView textViewNumbers;
    private ProgressBar ProgressBar;

    /**
     * Request code for the contact picker; onActivityResult only handles results carrying this
     * code.
     */
    private static final int REQUEST_CONTACT = 0;
    /**
     * Permission request codes. onRequestPermissionsResult checks for REQUEST_CALL_LOG_PERMISSION
     * and treats any other code as the contacts request.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 1;
    private static final int REQUEST_CALL_LOG_PERMISSION = 2;

    /**
     * Recipient numbers from all sources, kept in the order they were added. It is created in
     * onCreate, so it exists before any picker result or click can add to it.
     */
    List<String> Numbers;

    Intent intent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK && data != null && data.hasExtra("RESULT_CONTACT_DATA")) {
            List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
            for (Contact contact : contacts) {
                // Reads ten phone slots per contact, indexes 0 through 9, and adds each one not
                // already in Numbers.
                for (int i = 0; i < 10; i++) {
                    if (!Numbers.contains(contact.getPhone(i)))
                        AddNumberToNumbers(contact.getPhone(i));
                }
            }
            // Groups picked as a whole arrive in a separate extra, and every member contact's
            // phones are added the same way as individual contacts.
            List<Group> groups = (List<Group>) data.getSerializableExtra("RESULT_GROUP_DATA");

            for (Group group : groups) {
                for (Contact contact : group.getContacts()) {
                    for (int i = 0; i < 10; i++) {
                        if (!Numbers.contains(contact.getPhone(i)))
                            AddNumberToNumbers(contact.getPhone(i));
                    }
                }
            }

            // The label shows the total size of Numbers, so numbers added earlier from the call
            // log are counted too.
            selectedContactCount.setText("( " + Numbers.size() + " انتخاب )");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms_request);


        Numbers = new ArrayList<>();
        preferences = getSharedPreferences("App", Context.MODE_PRIVATE);
        UserId = preferences.getString("UserId", "");

        reciverNumbersStatus = MyApplication.getInstance().getReciverNumbersStatus();
        selectCallerStatus = MyApplication.getInstance().getSelectCallerStatus();

        textViewNumbers = findViewById(R.id.textViewNumbers);
        selectedContactCount = findViewById(R.id.selectedContactCount);
        smsCounter = findViewById(R.id.smsCounter);
        ProgressBar = findViewById(R.id.ProgressBar);
        descriptionEditText = findViewById(R.id.descriptionEditText);
        textEditText = findViewById(R.id.textEditText);
        reciverNumbersEditText = findViewById(R.id.reciverNumbersEditText);
        submitBtn = findViewById(R.id.submitBtn);
        SelectContactBtn = findViewById(R.id.SelectContactBtn);
        SelectCallerBtn = findViewById(R.id.SelectCallerBtn);


        if (reciverNumbersStatus == 0) {
            textViewNumbers.setVisibility(View.GONE);
            reciverNumbersEditText.setVisibility(View.GONE);

        }
        if (selectCallerStatus == 0) {
            SelectCallerBtn.setVisibility(View.GONE);
        }
        SelectContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission checks exist only from API 23. Below that the picker opens
                // directly, relying on the permission granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        selectContact();
                    } else {
                        // Each button has its own request code, so onRequestPermissionsResult
                        // opens what was asked for.
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
                    }
                } else
                    selectContact();
            }
        });
        SelectCallerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                        selectCaller();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CALL_LOG_PERMISSION);
                    }
                } else
                    selectCaller();
            }
        });

        // Both onTextChanged and afterTextChanged recount. Each recount reads the whole current
        // text, so running it twice per edit gives the same display.
        textEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                countSmspart();
            }

            @Override
            public void afterTextChanged(Editable s) {

                countSmspart();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each line becomes one entry. An empty field yields a single empty string, which
                // is skipped.
                for (String number : reciverNumbersEditText.getText().toString().split("\n")) {
                    if (!number.isEmpty())
                        AddNumberToNumbers(number);
                }
                // The submit button stays disabled until the callback calls loading(false), which
                // blocks a second submit while one is in flight.
                loading(true);
                Map<String, String> map = new HashMap<>();
                map.put("Method", "SendSmsRequest");
                map.put("UserId", UserId);
                map.put("Description", descriptionEditText.getText().toString());
                // Numbers is sent in ArrayList string form, bracketed and comma-separated like
                // "[a, b]", not as a JSON array.
                map.put("Numbers", Numbers.toString());
                map.put("Text", textEditText.getText().toString());
                // The whole map, Method included, becomes the JWT that VolleyHelper sends.
                String JwtToken = new JwtHelper(getBaseContext()).JwtGenerator(map);
                VolleyHelper volleyHelper = new VolleyHelper();
                volleyHelper.SendRequest(getBaseContext(), JwtToken, new OnDataReceivedInterface() {
                    @Override
                    public void onReceived(Boolean status, String Message, JSONObject response) {
                        loading(false);
                        if (status) {
                            new TostHelper(getBaseContext()).ToastTextSuccess(SendSmsRequestActivity.this, Message);
                            // On success only the three text fields are cleared.
                            descriptionEditText.setText(null);
                            reciverNumbersEditText.setText(null);
                            textEditText.setText(null);
                        } else
                            new TostHelper(getBaseContext()).ToastText(SendSmsRequestActivity.this, Message);
                    }
                });
            }
        });
    }

    /**
     * After a call-log request this opens the call-log dialog when READ_CALL_LOG is granted;
     * otherwise it opens the contact picker when READ_CONTACTS is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing happens below API 23, because permission requests are only made from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_CALL_LOG_PERMISSION) {
                if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    selectCaller();
                } else {
                    new TostHelper(getBaseContext()).ToastText(this, "شما برای این عملکرد باید دسترسی به لیست تماس های خود را به نرم افزار بدهید");
                }
            } else if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                selectContact();
            } else {
                new TostHelper(getBaseContext()).ToastText(this, "شما برای این عملکرد باید دسترسی به مخاطبین خود را به نرم افزار بدهید");
            }
        }
    }

    private void selectContact() {
        // Opens the picker with round badges, no check-all option, at most 500 selectable contacts
        // and automatic sorting. The selection returns to onActivityResult under REQUEST_CONTACT.
        startActivityForResult(new Intent(this, ContactPickerActivity.class)
                        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                        .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                        .putExtra("EXTRA_SELECT_CONTACTS_LIMIT", 500)
                        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                        .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name())
                , REQUEST_CONTACT);
    }

    private void selectCaller() {
        List<String> myArray = new ArrayList<>();
        // Queries only the NUMBER column of the call log, newest call first, so each number
        // appears in the dialog at the position of its most recent call.
        Cursor managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, android.provider.CallLog.Calls.DATE + " DESC ");
        int numberColumn = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        while (managedCursor.moveToNext()) {

            String phNumber = managedCursor.getString(numberColumn);
            // Repeated calls from one number give a single entry. The first occurrence is kept, so
            // the list stays newest first.
            if (!myArray.contains(phNumber)) {
                myArray.add(phNumber);
            }
        }
        managedCursor.close();
        // This array fixes which number sits at each dialog position; the positions stored below
        // are indexes into it.
        final String[] finalMNumbersArray = myArray.toArray(new String[myArray.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(SendSmsRequestActivity.this);
        builder.setTitle("انتخاب از لیست تماس ها");
        // Holds the ticked positions in the order they were ticked. Unticking finds that position
        // in the list and removes it.
        final List<Integer> SelectedCallerNumberList = new ArrayList<>();
        // Every box starts unchecked, and the array and selection list are built fresh each time
        // the dialog opens, so earlier ticks are not shown again.
        builder.setMultiChoiceItems(finalMNumbersArray, new boolean[finalMNumbersArray.length], new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    SelectedCallerNumberList.add(which);
                } else {
                    SelectedCallerNumberList.remove(SelectedCallerNumberList.indexOf(which));
                }
            }
        });
        builder.setPositiveButton("انتخاب", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Each ticked number goes through AddNumberToNumbers, so a number already taken
                // from contacts or an earlier dialog is not added twice.
                for (int i = 0; i < SelectedCallerNumberList.size(); i++) {
                    AddNumberToNumbers(finalMNumbersArray[SelectedCallerNumberList.get(i)]);
                }
                selectedContactCount.setText("( " + Numbers.size() + " انتخاب )");
            }
        });
        // Cancelling discards the ticks and leaves Numbers unchanged.
        builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    public void AddNumberToNumbers(String number) {

        Log.i(TAG, "AddNumberToNumbers: " + Numbers.toString() + " ------------- " + number);
        // Duplicates are found by exact string match, so the same number written two different
        // ways is kept as two entries.
        if (!Numbers.contains(number)) {
            Numbers.add(number);
        }
    }

    /**
     * While true, shows the progress bar and disables the submit button, dimming it to alpha 64 of
     * 255; false hides the bar and restores full opacity.
     */
    public void loading(boolean value) {
        if (value) {
            ProgressBar.setVisibility(View.VISIBLE);
            submitBtn.setEnabled(false);
            submitBtn.getBackground().setAlpha(64);
        } else {
            ProgressBar.setVisibility(View.GONE);
            submitBtn.setEnabled(true);
            submitBtn.getBackground().setAlpha(255);
        }
    }

    public void countSmspart() {
        // Starts at 1, so an empty text shows one part.
        int SmsPartCount = 1;
        int SmsPartCharCount;
        String text = textEditText.getText().toString();

        // Empty text always shows the 70-character limit, since no language has been detected yet.
        if (text.equals("")) {
            smsCounter.setText("0/70 (" + SmsPartCount + ")");
        } else {
            // A single Arabic-block character switches the whole text to the "fa" limits.
            String Lang = checkLang(textEditText.getText().toString());
            SmsPartCharCount = textEditText.getText().toString().length();

            SmsPartCount = countTextPart(Lang, SmsPartCharCount);
            int MsgLimit;
            // A message of more than one part uses smaller per-part limits, 66 for "fa" and 153
            // for "en". These match the divisors in countTextPart.
            if (Lang.equals("fa")) {
                if (SmsPartCount > 1) {
                    MsgLimit = 66;
                } else {
                    MsgLimit = 70;
                }
            } else {
                if (SmsPartCount > 1) {
                    MsgLimit = 153;
                } else {
                    MsgLimit = 160;
                }
            }

            // At an exact multiple, e.g. 132 Persian characters, CharMod is 0 and the display
            // reads "0/66 (2)".
            int CharMod = SmsPartCharCount % (MsgLimit);

            if (CharMod == 0) {
                smsCounter.setText("0/" + MsgLimit + " (" + SmsPartCount + ")");
            } else {
                // Shows the characters left in the current part. For example, 10 Latin characters
                // give 160 - 10 = 150, shown as "150/160 (1)". 71 Persian characters give 2 parts
                // and 71 % 66 = 5, shown as "61/66 (2)".
                smsCounter.setText(MsgLimit - CharMod + "/" + MsgLimit + " (" + SmsPartCount + ")");
            }
        }
    }

    /**
     * Returns "fa" when textContainsArabicOrPersian finds a match and "en" otherwise; countSmspart
     * and countTextPart only tell apart "fa" and any other value.
     */
    public String checkLang(String text) {
        boolean result = textContainsArabicOrPersian(text);
        if (result) {
            return "fa";
        } else {
            return "en";
        }
    }

    /**
     * Returns true at the first character in the Unicode ARABIC or OLD_PERSIAN block, and Persian
     * letters fall in ARABIC. Empty text returns false.
     */
    public static boolean textContainsArabicOrPersian(String text) {
        for (char c : text.toCharArray())
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC ||
                    Character.UnicodeBlock.of(c) == Character.UnicodeBlock.OLD_PERSIAN)
                return true;
        return false;
    }

    /**
     * Counts the bytes UTF-8 would need: 1 up to 0x7F, 2 up to 0x7FF and 3 for other single chars.
     * A high surrogate adds 4 and the loop skips its partner, so a pair counts 4 in total. For
     * example, "aé" gives 1 + 2 = 3.
     */
    public static int utf8Length(CharSequence sequence) {
        int count = 0;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            char ch = sequence.charAt(i);
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch)) {
                count += 4;
                ++i;
            } else {
                count += 3;
            }
        }
        return count;
    }

    /**
     * Up to 70 ("fa") or 160 ("en") characters the text is one part. Past that the count is
     * ceil((len - 132) / 66 + 2) or ceil((len - 306) / 153 + 2). For example, "fa" 71 gives
     * ceil(1.08) = 2 and 198 gives 3; "en" 161 gives 2 and 459 gives 3.
     */
    public int countTextPart(String Lang, int len) {
        int Ans;
        if (Lang.equals("fa")) {
            if (len <= 70) {
                Ans = 1;
            } else {
                double Div = (double) (len - 132) / 66;

                // Math.ceil is applied after adding 2, so exact boundaries take the lower count:
                // len 132 gives ceil(2.0) = 2, and 133 gives ceil(2.015) = 3.
                Ans = (int) Math.ceil(Div + 2);
            }
        } else {
            if (len <= 160) {
                Ans = 1;
            } else {
                double Div = (double) (len - 306) / 153;

                // The same boundary rule applies here: len 306 gives 2 and 307 gives 3.
                Ans = (int) Math.ceil(Div + 2);
            }
        }
        return Ans;
    }
}
