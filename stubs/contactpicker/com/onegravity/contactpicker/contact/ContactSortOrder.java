// Stand-in for the contact picker library, which no registry serves: the option that
// SendSmsRequestActivity passes; the stand-in picker shows the same list whatever it is.
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    AUTOMATIC
}
