/*
 * Unchecked exception for unexpected states; the caller must supply the message.
 */
package com.mivimex.sdk.api.exceptions

class UnexpectedException(message: String): RuntimeException(message)
