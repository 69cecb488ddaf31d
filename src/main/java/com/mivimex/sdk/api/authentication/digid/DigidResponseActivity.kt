/*
 * Receives the redirect from the DigiD app, pulls a SAMLart and RelayState from its data, and
 * sends them to the configured brokerDigidAppAcs URL through an HttpClientTask. If the task
 * returns an intent, its data goes to AppAuth's AuthorizationManagementActivity so the pending
 * authorization flow can continue. Every path finishes this activity.
 */
package com.mivimex.sdk.api.authentication.digid

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mivimex.broker.connector.authn.digid.`in`.DigidAppResponseHandler
import com.mivimex.sdk.internal.authentication.login.HttpClientTask
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters

import java.net.URLEncoder

import net.openid.appauth.AuthorizationManagementActivity

/**
 * Activity to support broker authentication flow.
 */
class DigidResponseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data

        // A null result means no request is sent, and the else branch simply finishes the
        // activity.
        val samlArt = DigidAppResponseHandler().handleResponse(data)
        if (samlArt != null) {
            val brokerDigidAppAcs = LoginServiceParameters.connectisSDKConfiguration.brokerDigidAppAcs
            // Both values are encoded so that characters such as & or = inside them cannot split
            // the query string.
            val responseUrl = "$brokerDigidAppAcs?SAMLart=${samlArt.getString("SAMLart").urlEncode()}&RelayState=${samlArt.getString("RelayState").urlEncode()}"
            // The result arrives on the main thread. A null result skips the callback; either way
            // the activity then closes.
            HttpClientTask { intent ->
                if (intent != null) {
                    val callbackIntent = AuthorizationManagementActivity.createResponseHandlingIntent(this, intent.data)
                    startActivity(callbackIntent)
                }
                finish()
            }.execute(responseUrl)
        } else {
            finish()
        }
    }

    private fun String.urlEncode(): String {
        // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
        return URLEncoder.encode(this, Charsets.UTF_8.name())
    }
}
