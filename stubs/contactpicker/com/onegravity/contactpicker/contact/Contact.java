// Stand-in for the contact picker library, which no registry serves: a picked contact with its
// phone numbers.
package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
    private final String name;
    private final List<String> phones = new ArrayList<>();

    public Contact(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    /**
     * The phone in slot i, or null past the last one.
     */
    public String getPhone(int i) {
        return i < phones.size() ? phones.get(i) : null;
    }
}
