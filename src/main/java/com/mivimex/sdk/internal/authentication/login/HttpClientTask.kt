package com.mivimex.sdk.internal.authentication.login

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.RequestException
import com.mivimex.sdk.internal.http.HttpClientProvider
import okhttp3.Request

class HttpClientTask : AsyncTask<String, Void, Intent?>() {

    /**
     * Expects exactly one URL; single() throws for zero or several.
     */
    override fun doInBackground(vararg params: String): Intent? {
        val singleParam = params.single()
        val request = Request.Builder()
                .url(singleParam)
                .build()
        val response = HttpClientProvider.getHttpClient().newCall(request).execute()

        // Only a 302 counts as success, and its location header becomes a VIEW intent. Any other
        // code is reported and null is returned.
        if (response.code() == 302) {
            return Intent(Intent.ACTION_VIEW, Uri.parse(response.headers()["location"]))
        }

        ErrorResponseDelegate.handleOrThrowError(
                RequestException("Invalid response code received")
        )
        return null
    }
}
