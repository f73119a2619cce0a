// Stand-in for the contact picker library, which no registry serves: lists the device's phone
// contacts (ContactsContract), lets the user tick them, and returns the ticked ones as
// RESULT_CONTACT_DATA, with an empty RESULT_GROUP_DATA.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactPickerActivity extends Activity {

    /**
     * The launching Intent's extras are never read, so sort order, description and picture options
     * change nothing, and groups are never offered. The library's picker applies those options and
     * also lets groups be ticked and returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<Long, Contact> byId = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = byId.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new Contact(cursor.getString(1));
                    byId.put(cursor.getLong(0), contact);
                }
                contact.addPhone(cursor.getString(2));
            }
            cursor.close();
        }
        ArrayList<Contact> contacts = new ArrayList<>(byId.values());
        ArrayList<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.getDisplayName() + "\n" + contact.getPhone(0));
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText("تایید");
        done.setOnClickListener(v -> {
            ArrayList<Contact> picked = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                if (checked.get(i)) {
                    picked.add(contacts.get(i));
                }
            }
            setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked)
                    .putExtra("RESULT_GROUP_DATA", new ArrayList<>()));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
