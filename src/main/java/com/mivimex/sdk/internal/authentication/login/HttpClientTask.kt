package com.mivimex.sdk.internal.authentication.login

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.RequestException
import com.mivimex.sdk.internal.http.HttpClientProvider
import okhttp3.Request
import java.io.IOException

/**
 * Requests the URL in the background and hands the result to onResult on the main thread.
 */
class HttpClientTask(private val onResult: (Intent?) -> Unit) : AsyncTask<String, Void, Intent?>() {

    /**
     * Expects exactly one URL; single() throws for zero or several.
     */
    override fun doInBackground(vararg params: String): Intent? {
        val singleParam = params.single()
        val request = Request.Builder()
                .url(singleParam)
                .build()
        // A request that gets no answer is reported like a wrong answer.
        val response = try {
            HttpClientProvider.getHttpClient().newCall(request).execute()
        } catch (e: IOException) {
            ErrorResponseDelegate.handleOrThrowError(RequestException())
            return null
        }

        // Only a 302 counts as success, and its location header becomes a VIEW intent. Any other
        // code is reported and null is returned.
        response.use {
            if (response.code() == 302) {
                return Intent(Intent.ACTION_VIEW, Uri.parse(response.headers()["location"]))
            }
        }

        ErrorResponseDelegate.handleOrThrowError(
                RequestException("Invalid response code received")
        )
        return null
    }

    override fun onPostExecute(result: Intent?) = onResult(result)
}
