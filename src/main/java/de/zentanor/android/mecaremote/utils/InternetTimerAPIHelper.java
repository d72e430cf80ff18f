/*
 * Talks to a remote timer web API through Volley, fetching a timer list and logging a user in.
 * Fetched timers become EpgEvent objects, which are wrapped in ExternEpgEvent together with the
 * TV's udn and channel string; each one then creates its own record timer. Every call builds a new
 * request queue from ctx. Responses arrive asynchronously through Volley's delivery thread, which
 * is the main thread by default, so nothing is returned to the caller.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.models.content.ExternEpgEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetTimerAPIHelper {
    String baseAPIUrl = "http://203.0.113.51/timer-app/api/";
    /**
     * Identifier of the TV, attached to every ExternEpgEvent created from the fetched timers.
     */
    String udn;
    Context ctx;

    public InternetTimerAPIHelper(Context context, String udn) {
        ctx = context;
        this.udn = udn;
    }

    /**
     * Each array element needs id, name, start, stop, channel_id and channel. A missing or
     * mistyped key throws JSONException and ends the loop, while elements handled before it keep
     * their record timers.
     */
    private void parseTimerArray(JSONArray array, String udn) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject timerObject = array.getJSONObject(i);
            int id = timerObject.getInt("id");
            String title = timerObject.getString("name");
            String startAsString = timerObject.getString("start");
            String stopAsString = timerObject.getString("stop");
            int channelNum = timerObject.getInt("channel_id");
            String channelId = timerObject.getString("channel");

            // we need that timestamp in seconds, not milliseconds!
            long startStamp = DateTimeHelper.getTimeStamp(startAsString) / 1000;
            // getTimeStamp returns milliseconds, so dividing by 1000 gives seconds; a string that
            // cannot be parsed yields 0 here.
            long stopStamp = DateTimeHelper.getTimeStamp(stopAsString) / 1000;

            // Timers from this API carry no theme codes, so the event gets an empty array.
            int[] themeCodes = new int[0];
            // create event
            EpgEvent newEvent = new EpgEvent();
            newEvent.eventId = id;
            // The cast to int holds second values only up to Integer.MAX_VALUE.
            newEvent.startTime = (int) startStamp;
            newEvent.endTime = (int) stopStamp;
            newEvent.station = channelNum;
            newEvent.title = title;
            newEvent.themeCode = themeCodes;

            Log.i("Sync: New Event title:", newEvent.title + "");
            Log.i("Sync: New Event id :", newEvent.eventId + "");

            ExternEpgEvent epgExternEvent = new ExternEpgEvent(newEvent, udn, channelId);
            // create the record timer for the extern event
            epgExternEvent.createRecordTimerForExternEvent(epgExternEvent, ctx);
        }
    }

    public void getTimersList() {
        RequestQueue queue = Volley.newRequestQueue(ctx);
        String url = baseAPIUrl + "timers/1";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray array = new JSONArray(response);
                            // Any JSON error is only printed, and no error reaches the caller.
                            parseTimerArray(array, udn);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; no timers are created.
                Log.i("Response: ", "Didn't work");
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    public void loginUser(InternetTimerUser user) {
        RequestQueue queue = Volley.newRequestQueue(ctx);
        // Sends the name and password as a JSON body to the session endpoint. The response is only
        // logged and nothing from it is stored.
        String url = baseAPIUrl + "session";

        Map<String, String> params = new HashMap<>();
        params.put("name", user.name);
        params.put("password", user.password);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Response from volley!", response.toString());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("Error!", "Error: " + error.getMessage());
                    }
                }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                // Declares the body as UTF-8 JSON through an explicit header.
                headerParams.put("Content-Type", "application/json; charset=utf-8");

                return headerParams;
            }
        };

        queue.add(jsObjRequest);
    }
}
