/*
 * Runs a block and passes any Exception it throws to ErrorResponseDelegate.handleOrThrowError.
 * Throwables that are not Exceptions are not caught.
 */
package com.mivimex.sdk.internal.commons

import com.mivimex.sdk.api.authentication.ErrorResponseDelegate

class ExceptionHandler {

    companion object {

        fun handleOrThrowError(code: () -> Unit) {

            try {
                code.invoke()
            } catch (exception: Exception) {
                ErrorResponseDelegate.handleOrThrowError(exception)
            }
        }
    }
}
