/*
 * Shared constants: the preference key that TokensUtil sets once a token is stored encrypted, an
 * option label, and request codes 1 and 2.
 */
package com.mivimex.sdk.internal.commons

class ApplicationConstants {

    companion object {
        const val IS_DEVICE_AUTHENTICATION_ACTIVATED = "com.mivimex.device.authentication.activate"

        const val OPTION_KEY = "Device Authentication"

        const val RC_REGISTER_DEVICE_AUTHENTICATION = 1

        const val RC_AUTHENTICATE_DEVICE_AUTHENTICATION = 2
    }
}
