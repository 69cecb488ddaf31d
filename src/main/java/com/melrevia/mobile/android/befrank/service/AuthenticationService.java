/*
 * Logs in by posting the stored username and password as JSON through one shared Volley queue. On
 * a 2xx response it stores the bearer token from the Authorization header and calls the handler's
 * positive method; any other outcome calls negative. Logout blanks the stored auth token,
 * credentials and PIN code.
 */
package com.melrevia.mobile.android.befrank.service;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationService {

    /**
     * One queue for every login, made on the first.
     */
    private static RequestQueue queue;

    /**
     * Credentials must already be saved in prefStore through KeystoreService. Missing values are
     * sent as empty strings.
     */
    public static void login( String loginUrl, SecuredPreferenceStore prefStore, Context context, TwoWayHandler handler) {
        final String username = KeystoreService.getUsername( prefStore );
        final String password = KeystoreService.getPassword( prefStore );

        StringRequest postRequest = new StringRequest( Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    // Left empty because success is handled in parseNetworkResponse, which sees
                    // the headers that this listener does not get.
                    @Override
                    public void onResponse( String response ) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        // Without a network response (e.g. no connection) the login also failed
                        if (error.networkResponse == null || error.networkResponse.statusCode < 200 || error.networkResponse.statusCode > 299) {
                            handler.negative();
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                // JSONObject.quote escapes quotes and backslashes, so a password such as a"b still
                // yields valid JSON.
                return ("{\"gebruikersnaam\":" + JSONObject.quote(username) + ",\"wachtwoord\":" + JSONObject.quote(password) + "}").getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");

                return params;
            }

            // When the request is handled by the server, Volley needs to parse the response
            @Override
            protected Response<String> parseNetworkResponse( NetworkResponse response ) {
                if (response.statusCode >= 200 && response.statusCode <= 299) {
                    // Strips the scheme prefix, so "Bearer abc123" stores "abc123" as the auth
                    // token. Volley runs this on its network thread, so the handler is called off
                    // the main thread.
                    String authToken = response.headers.get("Authorization").replace("Bearer ", "");
                    KeystoreService.setAuthToken(prefStore, authToken);
                    handler.positive();
                } else {
                    handler.negative();
                }

                return super.parseNetworkResponse(response);
            }
        };

        if (queue == null) {
            // The queue is built from the application context, so it does not hold on to the
            // Context that was passed in, which may be an activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(postRequest);
    }

    public static void logout( SecuredPreferenceStore prefStore ) {
        // Empty strings make KeystoreService.isLoggedIn return false. The fingerprint flag and the
        // separate exchanged "token" entry are left as they are.
        KeystoreService.setAuthToken(prefStore, "");
        KeystoreService.setUsername(prefStore, "");
        KeystoreService.setPassword(prefStore, "");
        KeystoreService.setPincode(prefStore, "");
    }
    public static void refreshToken() {

    }
}
