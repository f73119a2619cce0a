package ir.evlarix.myapplication.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView with JavaScript on, whose links open inside it rather than in a browser.
 */
public class WebViewHelper extends WebView {
    public WebViewHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
