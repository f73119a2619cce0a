// Stand-in for the contact picker library, which no registry serves: a picked group. The
// stand-in picker shows no groups, so its RESULT_GROUP_DATA is always empty.
package com.onegravity.contactpicker.group;

import com.onegravity.contactpicker.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group implements Serializable {
    private final List<Contact> contacts = new ArrayList<>();

    public List<Contact> getContacts() {
        return contacts;
    }
}
