/*
 * Holds the delegate for the current device-authentication flow in one static slot shared by the
 * service and the activity. Each set replaces the previous delegate, and reading before any set
 * throws ResourceNotFoundException.
 */
package com.mivimex.sdk.internal.authentication.device.authentication

import com.mivimex.sdk.api.authentication.DeviceAuthenticationResponseDelegate
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException

private const val DELEGATE_ERROR = "Delegate is not set!"

internal class DeviceAuthenticationParameters {

    companion object {
        private var storedDelegate: DeviceAuthenticationResponseDelegate? = null

        var delegate: DeviceAuthenticationResponseDelegate
            get() = storedDelegate ?: throw ResourceNotFoundException(DELEGATE_ERROR)
            set(value) {
                storedDelegate = value
            }
    }
}
