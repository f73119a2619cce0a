/*
 * Drives ContactsActivity against the stub server after signing in as user 1. Each test first
 * waits for the GetContacts answer to fill the list, then works on rows and their edit dialog. A
 * save or delete counts as reloaded once the activity shows a new ListView instance, after which
 * the fresh list is read. The last test deletes a contact on the server behind an open dialog, to
 * check that a refused delete leaves the screen as it was.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsActivityTest extends AppTest {
    /**
     * Kept so helpers can call get() again after a reload and see the current views.
     */
    private ActivityController<ContactsActivity> controller;

    /** The list once GetContacts answered; after a save or delete, the recreated screen's list. */
    private ListView list() throws Exception {
        // controller.get() is asked again on each poll, so the wait also holds while the screen is
        // rebuilt.
        waitFor(() -> ((ListView) controller.get().findViewById(R.id.list_view_contacts)).getAdapter() != null);
        return controller.get().findViewById(R.id.list_view_contacts);
    }

    private ListView contacts() throws Exception {
        // Runs SplashActivity so the account is checked and loaded before the contacts screen
        // starts.
        signIn("09121111111", "1");
        controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        return list();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row and gives its edit dialog. */
    private static AlertDialog tap(ListView list, int position) {
        // getView builds a fresh row for the position; its click opens the edit dialog, which
        // Robolectric records as the latest dialog.
        list.getAdapter().getView(position, null, list).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsTodaysAndAllCallsAndEachContact() throws Exception {
        ListView list = contacts();
        // The stub data gives 2 calls today and 3 in total; the progress bar is hidden once the
        // answer is shown.
        assertEquals("2", text(controller.get().getWindow().getDecorView(), R.id.totalTodayContact));
        assertEquals("3", text(controller.get().getWindow().getDecorView(), R.id.totalContact));
        assertEquals(View.GONE, controller.get().findViewById(R.id.ProgressBar1).getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09351234567", text(row, R.id.mobile));
        assertEquals("جنسیت: آقا", text(row, R.id.gender));
        assertEquals("تاریخ تولد: 12 / 5", text(row, R.id.birthday));
    }

    @Test
    public void editSendsTheDialogsValuesAndReloads() throws Exception {
        ListView list = contacts();
        AlertDialog dialog = tap(list, 0);
        EditText mobile = dialog.findViewById(R.id.mobile_edit_text);
        assertEquals("09351234567", mobile.getText().toString());
        // The first row shows 12 / 5, and the day and month spinners sit at positions 12 and 5, so
        // the position equals the number; gender position 1 matches that row's gender.
        assertEquals(5, ((Spinner) dialog.findViewById(R.id.birthdayMonth)).getSelectedItemPosition());
        assertEquals(12, ((Spinner) dialog.findViewById(R.id.birthdayDay)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.genderSpinner)).getSelectedItemPosition());

        // An empty mobile is refused before any request, shown by the toast and the progress bar
        // staying hidden.
        mobile.setText("");
        dialog.findViewById(R.id.editnumberbtn).performClick();
        assertEquals("لطفا فرم را کامل کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.ProgressBarSucccess).getVisibility());

        // Gender position 2 and month 7 are set while the day stays at 12, so the reloaded row
        // reads 12 / 7 with the other gender.
        mobile.setText("09350000000");
        ((Spinner) dialog.findViewById(R.id.genderSpinner)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.birthdayMonth)).setSelection(7);
        dialog.findViewById(R.id.editnumberbtn).performClick();
        // Compares instances, because the old list keeps its adapter and list() alone would not
        // see the reload.
        waitFor(() -> controller.get().findViewById(R.id.list_view_contacts) != list);
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("09350000000", text(row, R.id.mobile));
        assertEquals("جنسیت: خانم", text(row, R.id.gender));
        assertEquals("تاریخ تولد: 12 / 7", text(row, R.id.birthday));
    }

    @Test
    public void deleteIsConfirmedThenReloads() throws Exception {
        ListView list = contacts();
        // Position 2 is the third of the three contacts; its delete asks for confirmation in a
        // second dialog.
        tap(list, 2).findViewById(R.id.deletenumberbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the confirmation's click handling runs before the polling
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> controller.get().findViewById(R.id.list_view_contacts) != list);
        // Three contacts less the deleted one leaves 2 rows.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("مخاطب حذف شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDeleteKeepsTheDialogOpen() throws Exception {
        ListView list = contacts();
        AlertDialog dialog = tap(list, 0);
        // meanwhile the contact is gone on the server
        boolean[] gone = {false};
        // Deletes contact 1 straight through VolleyHelper; JwtHelper ignores its context, so null
        // is passed, and the callback records the status.
        new VolleyHelper().SendRequest(RuntimeEnvironment.getApplication(), new JwtHelper(null).JwtGenerator(
                Map.of("Method", "DeleteContact", "UserId", "1", "ID", "1")), (status, message, data) -> gone[0] = status);
        waitFor(() -> gone[0]);

        dialog.findViewById(R.id.deletenumberbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server now refuses, so the not-found toast is the sign that the answer arrived.
        waitFor(() -> "مخاطب یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.deletenumberbtn).getVisibility());
        // The same ListView instance shows that no reload happened.
        assertEquals(list, controller.get().findViewById(R.id.list_view_contacts));
    }
}
