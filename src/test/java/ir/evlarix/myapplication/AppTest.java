package ir.evlarix.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Each test gets a fresh stub server from data.json, whose "today" is 2026-12-17.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(Path.of("stubs/server/data.json"),
                Clock.fixed(Instant.parse("2026-12-17T12:00:00Z"), ZoneOffset.UTC)).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Volley's answers arrive, until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity that a started one opened, once its request came back. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Stores the account as login does. */
    protected static void storeLogin(String mobile, String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE).edit()
                .putString("Mobile", mobile).putString("UserId", userId).commit();
    }

    /** Stores the account, then lets SplashActivity check it on the server. */
    protected static Intent signIn(String mobile, String userId) throws InterruptedException {
        storeLogin(mobile, userId);
        return nextStarted(Robolectric.setupActivity(SplashActivity.class));
    }

    /** A GET on this machine, as the WebView or the web panel would make it. */
    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
