/*
 * Drives SendSmsRequestActivity under Robolectric for a signed-in account, then checks its public
 * Numbers list, its views and its toasts. Each test types into fields, clicks buttons, or feeds in
 * permission answers and activity results. Server replies arrive asynchronously, so checks on them
 * wait through waitFor. Permission flows go through askAndAnswer. The last two tests call
 * checkLang and countTextPart directly to pin the SMS part arithmetic at its limits.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendSmsRequestActivityTest extends AppTest {

    /**
     * Signing in first means the activity is created with a stored account, and the mobile and id
     * chosen decide which buttons it shows.
     */
    private SendSmsRequestActivity sms(String mobile, String userId) throws Exception {
        signIn(mobile, userId);
        return Robolectric.setupActivity(SendSmsRequestActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Taps the button without the permission, then answers the request as the user would. */
    private static void askAndAnswer(SendSmsRequestActivity activity, int button, String permission, boolean grant) {
        // Clicking without the permission must raise one request naming exactly that permission,
        // and this is asserted before any answer is given.
        activity.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (grant) {
            // The grant is recorded in the shadow application before the callback runs, so a
            // permission check the activity makes while handling the answer also sees it granted.
            // On a refusal nothing is recorded, and only the result array says denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void submitSendsTheRealNumbersAndClearsTheFields() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        type(activity, R.id.reciverNumbersEditText, "09121234567\n12\n09121234567\n09357654321");
        type(activity, R.id.descriptionEditText, "تخفیف");
        type(activity, R.id.textEditText, "سلام");
        activity.findViewById(R.id.submitBtn).performClick();
        // Numbers keeps the invalid "12" and drops only the repeated 09121234567, in first-seen
        // order. The toast's count of 2 is therefore 09121234567 and 09357654321, the only entries
        // shaped like a mobile number.
        assertEquals(List.of("09121234567", "12", "09357654321"), activity.Numbers);
        // The reply arrives asynchronously, so the toast is awaited rather than read right after
        // the click.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("درخواست ارسال پیامک برای 2 شماره ثبت شد", ShadowToast.getTextOfLatestToast());
        // Joining the three fields checks in one assertion that every one of them was emptied
        // after the accepted request.
        assertEquals("", text(activity, R.id.reciverNumbersEditText) + text(activity, R.id.descriptionEditText) + text(activity, R.id.textEditText));
        assertTrue(activity.findViewById(R.id.submitBtn).isEnabled());
    }

    @Test
    public void refusalShowsTheMessageAndKeepsTheFields() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        type(activity, R.id.reciverNumbersEditText, "09121234567");
        // With a number but no SMS text the request is refused with the ask-for-text message. The
        // kept number and the hidden progress bar show the form was left as it was.
        activity.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("متن پیامک را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertEquals("09121234567", text(activity, R.id.reciverNumbersEditText));
        assertEquals(View.GONE, activity.findViewById(R.id.ProgressBar).getVisibility());

        type(activity, R.id.reciverNumbersEditText, "");
        type(activity, R.id.textEditText, "سلام");
        // Numbers is emptied directly as well as the field, so the second submit carries no number
        // from the first one and is refused for having no valid number.
        activity.Numbers.clear();
        activity.findViewById(R.id.submitBtn).performClick();
        // The first toast would already satisfy a check for any toast, so the count of two is
        // awaited instead.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("هیچ شماره معتبری وارد نشده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zeroFlagsHideTheNumbersAndTheCallLog() throws Exception {
        // The account 09122222222 with id 2 is expected to hide the typed-numbers field, its label
        // and the call-log button, while the contact button stays visible.
        SendSmsRequestActivity activity = sms("09122222222", "2");
        assertEquals(View.GONE, activity.findViewById(R.id.reciverNumbersEditText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNumbers).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SelectCallerBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectContactBtn).getVisibility());
    }

    @Test
    public void pickedContactsJoinTheListOnce() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        askAndAnswer(activity, R.id.SelectContactBtn, Manifest.permission.READ_CONTACTS, true);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());

        Contact reza = new Contact("رضا");
        reza.addPhone("09121111110");
        reza.addPhone("09121111112");
        Contact sara = new Contact("سارا");
        sara.addPhone("09121111110");
        // Both contacts share 09121111110, so the merged list must hold it once while reza's
        // second phone is still added. The group data is an empty list.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_CONTACT_DATA", new ArrayList<>(List.of(reza, sara)))
                .putExtra("RESULT_GROUP_DATA", new ArrayList<>()));
        assertEquals(1, Collections.frequency(activity.Numbers, "09121111110"));
        assertTrue(activity.Numbers.contains("09121111112"));
        // The label is compared with Numbers' size, so it must count the merged list, not the
        // number of picked contacts.
        assertEquals("( " + activity.Numbers.size() + " انتخاب )", text(activity, R.id.selectedContactCount));
    }

    @Test
    public void callLogAsksItsOwnPermissionAndListsEachNumberOnce() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        // A refusal ends with the permission toast. The button is then clicked again and must ask
        // again.
        askAndAnswer(activity, R.id.SelectCallerBtn, Manifest.permission.READ_CALL_LOG, false);
        assertEquals("شما برای این عملکرد باید دسترسی به لیست تماس های خود را به نرم افزار بدهید", ShadowToast.getTextOfLatestToast());

        RoboCursor calls = new RoboCursor();
        calls.setColumnNames(List.of(CallLog.Calls.NUMBER));
        // Four call rows with 09125550003 twice. The dialog should list 3 numbers in first-seen
        // order, so 0003 is item 0 and 0001 is item 2.
        calls.setResults(new Object[][]{{"09125550003"}, {"09125550002"}, {"09125550003"}, {"09125550001"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
        askAndAnswer(activity, R.id.SelectCallerBtn, Manifest.permission.READ_CALL_LOG, true);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("09125550003", list.getAdapter().getItem(0));
        assertEquals("09125550001", list.getAdapter().getItem(2));
        // Items 2 then 0 are ticked and confirmed. Idling the main looper lets the dialog's
        // handlers finish before Numbers and the label are read.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("09125550001", "09125550003"), activity.Numbers);
        assertEquals("( 2 انتخاب )", text(activity, R.id.selectedContactCount));
    }

    @Test
    public void counterShowsRemainingLimitAndParts() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        // 100 Persian letters pass the single-part 70 and use parts of 66. The second part holds
        // 100 - 66 = 34, which leaves 32, shown as remaining/part size (parts).
        type(activity, R.id.textEditText, "س".repeat(100));
        assertEquals("32/66 (2)", text(activity, R.id.smsCounter));
        // 200 Latin letters use parts of 153, so 200 - 153 = 47 leaves 106. With 10 letters the
        // text stays within one part of 160, leaving 150.
        type(activity, R.id.textEditText, "a".repeat(200));
        assertEquals("106/153 (2)", text(activity, R.id.smsCounter));
        type(activity, R.id.textEditText, "a".repeat(10));
        assertEquals("150/160 (1)", text(activity, R.id.smsCounter));
        type(activity, R.id.textEditText, "");
        assertEquals("0/70 (1)", text(activity, R.id.smsCounter));
    }

    @Test
    public void partsAndLanguageAtTheirLimits() throws Exception {
        SendSmsRequestActivity activity = sms("09121111111", "1");
        // One Persian letter makes the whole text fa, while digits and spaces alone keep it en.
        assertEquals("en", activity.checkLang("hello 123"));
        assertEquals("fa", activity.checkLang("hello ب"));
        // Persian allows one part up to 70 characters, then parts of 66, so 132 = 2 × 66 is the
        // longest two-part text. Latin allows up to 160, then 153 each, so 306 fits two parts and
        // 307 needs three.
        assertEquals(1, activity.countTextPart("fa", 70));
        assertEquals(2, activity.countTextPart("fa", 71));
        assertEquals(2, activity.countTextPart("fa", 132));
        assertEquals(3, activity.countTextPart("fa", 133));
        assertEquals(1, activity.countTextPart("en", 160));
        assertEquals(2, activity.countTextPart("en", 161));
        assertEquals(3, activity.countTextPart("en", 307));
    }
}
