/*
 * Covers where SplashActivity goes at start. With no stored login it opens LoginActivity. A stored
 * login is checked on the server and leads to SettingActivity, or to FormsActivity when a notifUrl
 * is given. Refusals, network failures, the offline state and disabled notifications give a toast,
 * a dialog or a permission request instead. Logins come from the inherited storeLogin and signIn,
 * and each test reads Robolectric's started-activity queue to see where the splash went.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {

    @Test
    public void withoutStoredLoginOpensLogin() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedLoginIsCheckedAndOpensSettings() throws Exception {
        Intent next = signIn("09121111111", "1");
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // A successful check leaves the account's hash and credit in the MyApplication instance.
        assertEquals("h7Kq2xP9", MyApplication.getInstance().getHash());
        assertEquals("1250000", MyApplication.getInstance().getCredit());
    }

    @Test
    public void notifUrlIsHandedToForms() throws Exception {
        storeLogin("09121111111", "1");
        // The notifUrl given to the splash must be passed on unchanged, and FormsActivity is
        // started rather than SettingActivity.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("notifUrl", "form-7");
        Intent next = nextStarted(open(start, SplashActivity.class));
        assertEquals(FormsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("form-7", next.getStringExtra("notifUrl"));
    }

    @Test
    public void refusedAccountShowsTheServerMessageAndStays() throws Exception {
        // The stored mobile 09122222222 does not belong to user "1". StubServer's CheckUser
        // refuses such a pair with the account-invalid message, which the splash shows without
        // moving on or finishing.
        storeLogin("09122222222", "1");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("حساب کاربری شما معتبر نیست", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void networkFailureReachesTheCallbackAndIsShown() throws Exception {
        // Stopping the server makes the check fail at the network level, so the connection-error
        // toast comes from the failure callback. The server is started again at the end.
        server.stop();
        storeLogin("09121111111", "1");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("خطایی در برقراری ارتباط با سرور رخ داده است", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        server.start();
    }

    @Test
    public void offlineShowsTheDialogWithExitAndRetry() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("notifUrl", "x");
        SplashActivity splash = open(start, SplashActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("خطایی در برقراری ارتباط با سرور رخ داده است", message.getText().toString());
        // The dialog's message must use the app's vazir font.
        assertEquals(ResourcesCompat.getFont(splash, R.font.vazir), message.getTypeface());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The negative button starts an activity carrying the same notifUrl and finishes this one.
        // Idling lets the click's work run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x", shadowOf(splash).getNextStartedActivity().getStringExtra("notifUrl"));
        assertTrue(splash.isFinishing());

        SplashActivity other = open(start, SplashActivity.class);
        // A second splash shows a fresh dialog. Its positive button finishes the activity without
        // starting anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void notificationsOffAskForThePermissionAndAnAnswerRestarts() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent. The queue is empty after it, so the splash waits for the answer instead of going
        // on.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Request code 112 with an empty result array, as Android gives for an interrupted
        // request, starts nothing. One denied result restarts SplashActivity, and with no stored
        // login the restarted splash goes to LoginActivity.
        splash.onRequestPermissionsResult(112, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[0]);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.onRequestPermissionsResult(112, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        SplashActivity again = open(restart, SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRationaleForNotificationsSkipsTheRequest() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // When the system asks for a rationale, no permission request is made and the splash
        // carries on to LoginActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
