/*
 * Sends requests to UrlHelper.Api and reports the parsed answer through callbacks, and checks
 * connectivity without contacting the server. SendRequest makes its own queue for each call, posts
 * the signed token as the body, and stops the queue when the answer or error arrives. getContacts
 * builds on SendRequest, reading the contact array and the two counts from the same answer.
 * Callbacks run on the main thread, where Volley delivers responses.
 */
package ir.evlarix.myapplication.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.evlarix.myapplication.Interface.OnContactsReseved;
import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.models.ContactModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connectivity checks and the requests to the server. Each request is a POST to UrlHelper.Api
 * whose body is the JWT; the answer is {"status": …, "message": …, "data": …}.
 */
public class VolleyHelper {
    /**
     * One fixed message used for failed requests and for answers that cannot be parsed.
     */
    private static final String NetworkError = "خطایی در برقراری ارتباط با سرور رخ داده است";

    /**
     * True when an active network exists and reports itself connected; no request is made.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network claims internet access; no address is contacted.
     */
    public boolean InternetIsConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The callback gets the status, the message and the whole answer; a failed request gives
     * status false, a message and null.
     */
    public void SendRequest(Context context, String token, OnDataReceivedInterface listener) {
        // A new queue per call, stopped in both listeners below, so queues do not pile up across
        // requests.
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.add(new StringRequest(Request.Method.POST, UrlHelper.Api, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                try {
                    JSONObject answer = new JSONObject(response);
                    // An answer without status or message, or one that is not JSON, ends in the
                    // catch and is reported like a failed request.
                    listener.onReceived(answer.getBoolean("status"), answer.getString("message"), answer);
                } catch (JSONException e) {
                    // The callback gets null data here, so callers check status before reading
                    // data.
                    listener.onReceived(false, NetworkError, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                listener.onReceived(false, NetworkError, null);
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is the raw token in UTF-8 with no form encoding; the server reads the
                // JWT directly from it.
                return token.getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    /**
     * Turns the answer's data array into contacts, with todayCallsCount and totalCallsCount.
     */
    public void getContacts(Context context, String token, OnContactsReseved listener) {
        SendRequest(context, token, new OnDataReceivedInterface() {
            @Override
            public void onReceived(Boolean status, String message, JSONObject data) {
                // Made before the status check, so every outcome hands the listener a list, empty
                // on failure.
                List<ContactModel> contacts = new ArrayList<>();
                if (!status) {
                    listener.onReceived(false, message, contacts, 0, 0);
                    return;
                }
                try {
                    // The answer holds the contact array under "data" and the two counts beside it
                    // at the top level.
                    JSONArray items = data.getJSONArray("data");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        contacts.add(new ContactModel(item.getInt("id"), item.getString("mobile"), item.getString("gender"),
                                item.getString("birthdayDay"), item.getString("birthdayMonth")));
                    }
                    // With the stub data used in the tests, this gives three contacts, 2 calls
                    // today and 3 in total.
                    listener.onReceived(true, message, contacts, data.getInt("todayCallsCount"), data.getInt("totalCallsCount"));
                } catch (JSONException e) {
                    // Any missing key or wrong type lands here, along with the contacts parsed
                    // before the failure and zero counts.
                    listener.onReceived(false, NetworkError, contacts, 0, 0);
                }
            }
        });
    }
}
