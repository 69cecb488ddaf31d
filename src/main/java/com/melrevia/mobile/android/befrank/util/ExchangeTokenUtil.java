/*
 * Trades an OAuth token for another token. It posts the token as JSON to the exchange URL on a
 * background thread, stores the "token" field of a 2xx reply through KeystoreService and reports
 * success or failure through the handler.
 */
package com.melrevia.mobile.android.befrank.util;

import android.os.AsyncTask;

import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ExchangeTokenUtil {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String TOKEN = "token";

    public static void exchange( String oAuthToken, String exchangeTokenUrl, final TwoWayHandler handler) {
        OkHttpClient client = new OkHttpClient();

        // JSONObject.quote escapes the token, so quotes in it cannot break the JSON body.
        RequestBody json = RequestBody.create(JSON, "{\"token\": " + JSONObject.quote(oAuthToken) + "}");

        final Request request = new Request.Builder()
                .url(exchangeTokenUrl)
                .post(json)
                .build();

        // AsyncTask.execute keeps the blocking call off the calling thread. Both handler methods
        // are then called on that background thread, not the main thread.
        AsyncTask.execute( new Runnable(){
            @Override
            public void run() {
                // try-with-resources closes the response, and with it the body, on every path.
                try (Response response = client.newCall(request).execute()) {
                    int statusCode = response.code();
                    if( statusCode>=200 && statusCode<=299) {
                        JSONObject jObject = new JSONObject(response.body().string());
                        // A reply without a "token" field throws here, which the catch turns into
                        // negative.
                        String token = jObject.get(TOKEN).toString();

                        SecuredPreferenceStore prefStore = SecuredPreferenceStore.getSharedInstance();
                        KeystoreService.setToken( prefStore, token );

                        handler.positive();
                    } else {
                        handler.negative();
                    }
                } catch (Exception e) {
                    // Network errors, unreadable bodies and invalid JSON all end up here as a
                    // plain failure.
                    handler.negative();
                }
            }
        } );
    }
}
