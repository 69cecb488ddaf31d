/*
 * Unchecked exception for invalid SDK configuration, with a default message.
 */
package com.mivimex.sdk.api.exceptions

private const val MESSAGE = "Configuration Exception Thrown"

class ConnectisSDKConfigurationException(message: String = MESSAGE) : RuntimeException(message)
