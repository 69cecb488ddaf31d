package com.mivimex.sdk.internal.authentication.digid

import android.net.Uri
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.UnexpectedException
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import org.json.JSONException
import org.json.JSONObject

class DigidAppResponseValidator {
    companion object {
        /**
         * Method responsible for validation of uri received from Digid app
         * Validation is ending with error, if received url doesn't have exactly one parameter, a non-blank app-app
         *
         * @param appLinkData Received uri with deeplink
         *
         * @return Uri considered correct, or null once a rejected uri has been reported
         */
        fun validateHttpResponse(appLinkData: Uri?): Uri? {
            // The broker endpoint is checked first, so a missing configuration is reported even
            // when a well-formed uri arrives.
            if (LoginServiceParameters.connectisSDKConfiguration.brokerDigidAppAcs == null) {
                ErrorResponseDelegate.handleOrThrowError(UnexpectedException("Broker App Acs endpoint undefined"))
                return null
            }

            if (appLinkData == null) {
                ErrorResponseDelegate.handleOrThrowError(UnexpectedException("No app link data has been supplied"))
                return null
            }
            // Only a uri with exactly one query parameter, a non-blank app-app, passes:
            // "?app-app=x" passes, but "?app-app=x&y=1" is reported.
            if (appLinkData.queryParameterNames.size == 1) {
                if (!appLinkData.getQueryParameter("app-app").isNullOrBlank()) {
                    return appLinkData
                }
            }
            // Every other uri ends here: it is reported, and null is returned if handleOrThrowError
            // does not throw.
            ErrorResponseDelegate.handleOrThrowError(UnexpectedException("Invalid url supplied: $appLinkData"))
            return null
        }

        /**
         * Method responsible for exception handling while validating data from [JSONObject]
         * @param appResponse Data received from the app
         *
         * return [JSONObject], or null once an invalid answer has been reported
         */
        @Throws(JSONException::class)
        fun validateDataResponse(appResponse: JSONObject): JSONObject? {
            // RelayState and SAMLart must both be present. If either is missing, the app's own
            // ErrorMessage is preferred as the error text.
            if (!appResponse.has("RelayState") || !appResponse.has("SAMLart")) {
                if (appResponse.has("ErrorMessage")) {
                    ErrorResponseDelegate.handleOrThrowError(
                            UnexpectedException(appResponse.getString("ErrorMessage"))
                    )
                } else {
                    ErrorResponseDelegate.handleOrThrowError(
                            UnexpectedException("App response data is invalid")
                    )
                }
                return null
            }
            return appResponse
        }
    }
}
