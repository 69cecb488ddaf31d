package com.mivimex.sdk.api.authentication

/**
 * Receives the login result, or a cancel notice that carries no response.
 */
interface AuthenticationResponseDelegate {

    fun handleResponse(authenticationResponse: AuthenticationResponse)

    fun onCancel()

}
