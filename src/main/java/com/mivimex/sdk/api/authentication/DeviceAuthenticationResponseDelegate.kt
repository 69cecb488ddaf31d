package com.mivimex.sdk.api.authentication

/**
 * Reports whether enabling device authentication succeeded, with a message on failure.
 */
interface DeviceAuthenticationResponseDelegate {

    fun onSuccess()

    fun onError(errorMessage: String)

}
