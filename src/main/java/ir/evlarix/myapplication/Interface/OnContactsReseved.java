package ir.evlarix.myapplication.Interface;

import ir.evlarix.myapplication.models.ContactModel;

import java.util.List;

/**
 * Callback carrying a contact list along with pageNumber and AllPages.
 */
public interface OnContactsReseved {
    void onReceived(Boolean status, String message, List<ContactModel> cntacs, int pageNumber, int AllPages);
}
