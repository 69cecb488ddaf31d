/*
 * Unchecked exception for a missing resource; the caller must supply the message.
 */
package com.mivimex.sdk.api.exceptions

class ResourceNotFoundException(message: String): RuntimeException(message)
