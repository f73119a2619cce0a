package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals("h7Kq2xP9", MyApplication.getInstance().getHash());
        assertEquals("1250000", MyApplication.getInstance().getCredit());
    }
}
