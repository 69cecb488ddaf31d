/*
 * Reads the "app-app" query parameter of an app link that the validator has accepted, URL-decodes
 * it, Base64-decodes it into UTF-8 text and passes the parsed JSON to the validator for the final
 * result. When the first validation returns null, the method returns null without decoding
 * anything.
 */
package com.mivimex.broker.connector.authn.digid.`in`

import android.net.Uri
import android.util.Base64
import com.mivimex.sdk.internal.authentication.digid.DigidAppResponseValidator
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class DigidAppResponseHandler {

    companion object {
        const val RELAY_STATE = "RelayState"
        const val SAML_ART = "SAMLart"
        const val APP_APP = "app-app"
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun handleResponse(appLinkData: Uri?): JSONObject? {
        val uri = DigidAppResponseValidator.validateHttpResponse(appLinkData)
        return uri?.let {
            val artifact =
                URLDecoder.decode(uri.getQueryParameter(APP_APP), Charsets.UTF_8.name())

            val data = String(
                Base64.decode(
                    artifact,
                    Base64.DEFAULT
                ), Charsets.UTF_8
            )

            // JSONObject throws JSONException when the decoded text is not a JSON object, which
            // matches the declared @Throws list.
            DigidAppResponseValidator.validateDataResponse(JSONObject(data))
        }
    }

}
