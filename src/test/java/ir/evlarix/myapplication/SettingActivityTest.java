/*
 * Exercises SettingActivity opened from the Intent that signIn returns. It checks the credit line,
 * which buttons the account sees, what buttons and popup menu items start, QR verification and
 * logout. Menu items are reached through tapMenuItem. nextClass pops Robolectric's
 * started-activity queue once per call, so checks must follow the order of the clicks. Push-token
 * checks wait on the server's fcmTokens map, since syncing reaches it asynchronously.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.evlarix.myapplication.helpers.UrlHelper;

import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {

    private SettingActivity settings(String mobile, String userId) throws Exception {
        return open(signIn(mobile, userId), SettingActivity.class);
    }

    /**
     * Searches the popup's view tree depth-first for the first ListView. Children that are not
     * view groups are skipped, and null means none was found.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = group.getChildAt(i) instanceof ViewGroup ? list(group.getChildAt(i)) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the popup menu and taps the item; false when the item is hidden. */
    private static boolean tapMenuItem(SettingActivity activity, int id) {
        activity.findViewById(R.id.menu).performClick();
        // The popup only appears once the main looper runs, so it is idled before the latest popup
        // window is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // An item counts as found only if the adapter holds a MenuItem with that id. An item
            // left out of the shown menu therefore gives false.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, id);
                return true;
            }
        }
        return false;
    }

    private static String nextClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheCreditAndSyncsTheToken() throws Exception {
        SettingActivity activity = settings("09121111111", "1");
        // The stored credit 1250000 is expected with thousands separators, as 1,250,000.
        assertEquals("اعتبار شما: 1,250,000 ریال", ((TextView) activity.findViewById(R.id.UserCredit)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterToFormsBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterToReadyStatusBtn).getVisibility());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token FirebaseMessaging hands out must reach the server's set for user "1". The sync
        // is asynchronous, hence waitFor.
        waitFor(() -> server.fcmTokens.getOrDefault("1", Set.of()).contains(token));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("fcm_default_channel"));

        activity.findViewById(R.id.enterToFormsBtn).performClick();
        assertEquals(FormsActivity.class.getName(), nextClass(activity));
        assertTrue(tapMenuItem(activity, R.id.showContacts));
        assertEquals(ContactsActivity.class.getName(), nextClass(activity));
        assertTrue(tapMenuItem(activity, R.id.sendSmsRequest));
        assertEquals(SendSmsRequestActivity.class.getName(), nextClass(activity));
    }

    @Test
    public void zeroFlagsHideTheButtonsAndTheSmsItem() throws Exception {
        SettingActivity activity = settings("09122222222", "2");
        assertEquals(View.GONE, activity.findViewById(R.id.enterToFormsBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.enterToReadyStatusBtn).getVisibility());
        // False here means the SMS request item is missing from the popup's adapter for this
        // account.
        assertFalse(tapMenuItem(activity, R.id.sendSmsRequest));
    }

    @Test
    public void readyStatusOpensMain() throws Exception {
        SettingActivity activity = settings("09121111111", "1");
        activity.findViewById(R.id.enterToReadyStatusBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity main = open(next, MainActivity.class);
        assertTrue(((TextView) main.findViewById(R.id.UserTitleTextView)).getText().toString().startsWith("فروشگاه رضایی"));
    }

    @Test
    public void scannedCodeIsVerifiedOnce() throws Exception {
        SettingActivity activity = settings("09121111111", "1");
        assertTrue(tapMenuItem(activity, R.id.scanQrCode));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A fresh code is fetched from the VerificationCode page that StubServer serves. Its
        // WebVerification removes a code once it accepts it, so the same scan result is accepted
        // once and refused the second time.
        String code = fetch(UrlHelper.BaseUrl + "VerificationCode");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        waitFor(() -> "ورود به پنل وب تایید شد".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        waitFor(() -> "کد تایید نامعتبر است".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutUnsyncsTheTokenAndClearsTheLogin() throws Exception {
        SettingActivity activity = settings("09121111111", "1");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The sync is awaited before logout. Otherwise fcmTokens.get("1") could still be null when
        // the removal is checked.
        waitFor(() -> server.fcmTokens.getOrDefault("1", Set.of()).contains(token));

        assertTrue(tapMenuItem(activity, R.id.logout));
        assertEquals(LoginActivity.class.getName(), nextClass(activity));
        assertTrue(activity.isFinishing());
        // Logout must leave the App preferences without a single entry.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE).getAll().isEmpty());
        waitFor(() -> server.fcmTokens.get("1").isEmpty());
        // A different token after logout shows the old one was deleted from messaging.
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
    }
}
