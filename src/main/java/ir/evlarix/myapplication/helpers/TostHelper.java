/*
 * Shows long toasts with text or a string resource on the given activity.
 */
package ir.evlarix.myapplication.helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Long toasts shown on the given activity.
 */
public class TostHelper {

    /**
     * The context is ignored; all text and toasts use the activity argument.
     */
    public TostHelper(Context context) {
    }

    public void Toast(Activity activity, int resId) {
        ToastText(activity, activity.getString(resId));
    }

    public void ToastText(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public void ToastTextSuccess(Activity activity, String text) {
        // Looks the same as ToastText.
        ToastText(activity, text);
    }
}
