/*
 * Unchecked exception for an invalid decrypt key name; the caller supplies the message.
 */
package com.mivimex.sdk.api.exceptions

class InvalidDecryptKeyNameException(message: String) : RuntimeException(message)
