/*
 * Routes the result of TokensUtil.withAccessToken to an AccessTokenDelegate, and only the shared
 * instance exists because the constructor is private.
 */
package com.mivimex.sdk.internal.authentication.token

import android.content.Context
import com.mivimex.sdk.api.authentication.AccessTokenDelegate
import com.mivimex.sdk.internal.commons.TokensUtil

class AccessTokenService private constructor() {

    fun handleAccessToken(caller: Context, accessTokenDelegate: AccessTokenDelegate) {
        TokensUtil.withAccessToken(caller) { token, error ->
            if (token != null) {
                accessTokenDelegate.handleAccessToken(token)
            }
            // Checked apart from the token, so both delegate methods could run, and the error's
            // own details are dropped.
            if (error != null) {
                accessTokenDelegate.onError("Error getting access token")
            }
        }
    }

    companion object {
        private const val TAG = "AccessTokenService"
        val shared = AccessTokenService()
    }
}
