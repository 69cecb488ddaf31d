/*
 * Passes errors to the error delegate stored at login, or rethrows them when none was given, so
 * callers without a delegate see the exception propagate.
 */
package com.mivimex.sdk.api.authentication

import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters

interface ErrorResponseDelegate {

    companion object {
        fun handleOrThrowError(exception: Exception) {
            val delegate = LoginServiceParameters.errorDelegate
            if (delegate != null) {
                delegate.handleError(exception)
            } else {
                throw exception
            }
        }
    }

    fun handleError(exception: Exception)

}
