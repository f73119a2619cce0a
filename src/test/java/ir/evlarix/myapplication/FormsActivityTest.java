/*
 * Signs in against the stub server, then opens FormsActivity directly and checks its WebView. The
 * tests cover the page it loads and how a notification link becomes a fragment in it. They also
 * check Back and the settings icon, and the WebView's file chooser. Page content is checked by
 * fetching the loaded URL over HTTP from the stub server.
 */
package ir.evlarix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import ir.evlarix.myapplication.helpers.UrlHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FormsActivityTest extends AppTest {

    /**
     * signIn loads the account into MyApplication, which the screen's title and token need.
     */
    private FormsActivity forms(Intent intent) throws Exception {
        signIn("09121111111", "1");
        return open(intent, FormsActivity.class);
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), FormsActivity.class);
    }

    @Test
    public void loadsTheUsersFormsPage() throws Exception {
        FormsActivity activity = forms(intent());
        assertEquals("فروشگاه رضایی", ((TextView) activity.findViewById(R.id.UserTitleTextView)).getText().toString());
        // The loaded URL is UrlHelper.FormsLists with a token query; the WebView itself fetches
        // nothing under Robolectric.
        String url = shadowOf((WebView) activity.findViewById(R.id.webViewListForms)).getLastLoadedUrl();
        assertTrue(url.startsWith(UrlHelper.FormsLists + "?token="));
        // Fetching the same URL shows that the token gives this user's two forms.
        String page = fetch(url);
        assertTrue(page.contains("فرم ثبت سفارش") && page.contains("فرم نظرسنجی مشتریان"));
    }

    @Test
    public void notifUrlBecomesTheFragment() throws Exception {
        // notifUrl form-7 is added as the fragment, so the URL ends in #form-7.
        FormsActivity activity = forms(intent().putExtra("notifUrl", "form-7"));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webViewListForms)).getLastLoadedUrl().endsWith("#form-7"));
    }

    @Test
    public void backWalksTheHistoryFirstAndSettingsIconLeaves() throws Exception {
        FormsActivity activity = forms(intent());
        WebView web = activity.findViewById(R.id.webViewListForms);
        // With history, Back calls goBack once and the screen stays open.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Without history, Back closes the screen.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A second screen is needed because the first one is already finishing.
        FormsActivity other = forms(intent());
        other.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void fileChooserGetsThePickedUris() throws Exception {
        FormsActivity activity = forms(intent());
        WebView web = activity.findViewById(R.id.webViewListForms);
        Uri[][] picked = new Uri[1][];
        // Returning true means the screen took the chooser and will later pass the picked URIs to
        // the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Two URIs in ClipData, as a multi-pick returns them.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent result = new Intent();
        result.setClipData(clip);
        // The result arrives as if from the chooser; the callback gets both URIs in order, the
        // second at index 1.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertEquals(2, picked[0].length);
        assertEquals(Uri.parse("content://files/2"), picked[0][1]);
    }
}
