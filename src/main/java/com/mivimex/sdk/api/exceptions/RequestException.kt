/*
 * Unchecked exception raised when an app-to-app request cannot be built.
 */
package com.mivimex.sdk.api.exceptions

private const val MESSAGE = "Cannot build app to app request"

class RequestException (message: String = MESSAGE) : RuntimeException(message)
