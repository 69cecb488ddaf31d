/*
 * Unchecked exception for a missing identifier, with a default message.
 */
package com.mivimex.sdk.api.exceptions

private const val MESSAGE = "Identifier Not Found Exception Thrown"

class IdentifierNotFoundException(message: String = MESSAGE): RuntimeException(message)
