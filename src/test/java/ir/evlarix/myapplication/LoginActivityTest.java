/*
 * Checks both login screens: LoginActivity against the stub server, and GetLocalPasswordActivity,
 * which needs no server. Both use the mobile and save view ids, so one helper fills the field and
 * taps save on either. A known number stores the account and moves on, while an empty or unknown
 * one leaves preferences and navigation untouched.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Typing and clicking are synchronous; only a server answer needs waitFor afterwards.
     */
    private static void enter(android.app.Activity activity, String value) {
        ((EditText) activity.findViewById(R.id.mobile)).setText(value);
        activity.findViewById(R.id.save).performClick();
    }

    @Test
    public void knownMobileIsStoredAndAsksForTheLocalPassword() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        enter(login, "09121111111");
        // Blocks until the Login answer has arrived and the next screen was started.
        Intent next = nextStarted(login);
        assertEquals(GetLocalPasswordActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE);
        assertEquals("09121111111", preferences.getString("Mobile", ""));
        assertEquals("1", preferences.getString("UserId", ""));
        // The account from the answer is now in MyApplication, through setAccount.
        assertEquals("فروشگاه رضایی", MyApplication.getInstance().getAlternativeName());
        assertEquals("h7Kq2xP9", MyApplication.getInstance().getHash());
    }

    @Test
    public void emptyAndUnknownMobilesAreRefused() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Refused before any request, so the toast is checked right away.
        enter(login, "");
        assertEquals("لطفا شماره موبایل را وارد کنید", ShadowToast.getTextOfLatestToast());

        enter(login, "09129999999");
        // The second toast comes only after the server refuses the number, hence the wait for
        // count 2.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("کاربری با این شماره موبایل یافت نشد", ShadowToast.getTextOfLatestToast());
        // No screen opens and UserId stays unset after a refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE).getString("UserId", ""));
    }

    @Test
    public void localPasswordNeedsSixDigits() {
        GetLocalPasswordActivity activity = Robolectric.setupActivity(GetLocalPasswordActivity.class);
        enter(activity, "");
        assertEquals("لطفا رمز محلی را وارد کنید", ShadowToast.getTextOfLatestToast());
        // Five digits fall short of the six-digit minimum, so nothing is saved and no screen
        // opens.
        enter(activity, "12345");
        assertEquals("رمز محلی باید حداقل ۶ رقم باشد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An eleven-digit value passes, is saved under localPasword and opens SettingActivity at
        // once, with no server call.
        enter(activity, "09876543210");
        assertEquals("09876543210", RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE).getString("localPasword", ""));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
