/*
 * Opens FcmNotificationActivity with notification extras and checks which fields it shows and
 * where its link button leads. An internal link goes through SplashActivity carrying the url as
 * notifUrl, and a url without a type opens as an ACTION_VIEW intent. Empty or missing values hide
 * their views, and no url hides the button. No request is made, so started intents are read
 * without waiting.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FcmNotificationActivityTest extends AppTest {

    /**
     * Extras come as key and value pairs, so an odd count would index past the end of the array.
     */
    private static FcmNotificationActivity show(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FcmNotificationActivity.class);
        // Each pair becomes a string extra, for example "title" then its text.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(intent, FcmNotificationActivity.class);
    }

    @Test
    public void showsThePayloadAndSendsAnInternalLinkThroughSplash() {
        // Type internal makes the link stay in the app, with form-7 handed on as notifUrl.
        FcmNotificationActivity activity = show("title", "فرم جدید", "body", "یک فرم تازه", "text", "کد: 12",
                "mobile", "09121111111", "type", "internal", "url", "form-7");
        assertEquals("فرم جدید", ((TextView) activity.findViewById(R.id.notifTitle)).getText().toString());
        assertEquals("یک فرم تازه", ((TextView) activity.findViewById(R.id.notifbody)).getText().toString());
        assertEquals("کد: 12", ((TextView) activity.findViewById(R.id.notiftextEdit)).getText().toString());
        assertEquals("09121111111", ((TextView) activity.findViewById(R.id.notifmobileEdit)).getText().toString());

        // Clicking starts the next activity at once, so the shadow already holds it.
        activity.findViewById(R.id.notifUrlBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("form-7", next.getStringExtra("notifUrl"));
    }

    @Test
    public void hidesEmptyFieldsAndOpensAnOutsideLinkInAView() {
        // text is empty and mobile is not given; both cases hide their views.
        FcmNotificationActivity activity = show("title", "خبر", "body", "متن", "text", "", "url", "https://example.org/a");
        assertEquals(View.GONE, activity.findViewById(R.id.notiftextEdit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notifmobileEdit).getVisibility());

        activity.findViewById(R.id.notifUrlBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://example.org/a"), next.getData());

        // With no url extra at all, the link button is hidden.
        assertEquals(View.GONE, show("title", "خبر").findViewById(R.id.notifUrlBtn).getVisibility());
    }
}
