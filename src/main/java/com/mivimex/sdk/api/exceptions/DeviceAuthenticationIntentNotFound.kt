/*
 * Unchecked exception for a missing device authentication intent, with a default message.
 */
package com.mivimex.sdk.api.exceptions

private const val MESSAGE = "Device Authentication Intent is not Found in Connectis SDK"

class DeviceAuthenticationIntentNotFound(message: String = MESSAGE) : RuntimeException(message)
