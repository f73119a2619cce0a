package ir.evlarix.myapplication.Interface;

import ir.evlarix.myapplication.models.ContactModel;

import java.util.List;

/**
 * Callback carrying a contact list along with today's and the total call counts.
 */
public interface OnContactsReseved {
    void onReceived(Boolean status, String message, List<ContactModel> contacts, int todayCallsCount, int totalCallsCount);
}
