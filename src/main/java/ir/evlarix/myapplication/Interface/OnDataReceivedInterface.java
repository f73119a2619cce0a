/*
 * Callback for a server reply: success flag, message and JSON payload.
 */
package ir.evlarix.myapplication.Interface;

import org.json.JSONObject;

public interface OnDataReceivedInterface {
    void onReceived(Boolean status, String message, JSONObject data);
}
