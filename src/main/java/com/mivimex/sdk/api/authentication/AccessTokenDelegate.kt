package com.mivimex.sdk.api.authentication

/**
 * Callback pair that receives either a Token or an error message.
 */
interface AccessTokenDelegate {

    fun handleAccessToken(accessToken: Token)

    fun onError(errorMessage: String)

}
