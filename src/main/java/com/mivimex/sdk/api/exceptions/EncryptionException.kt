/*
 * Wraps the cause of an encryption failure; extends Exception, not RuntimeException.
 */
package com.mivimex.sdk.api.exceptions

class EncryptionException(exception: Throwable) : Exception(exception)
