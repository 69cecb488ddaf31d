/*
 * Static entry points that forward each call to the shared services or utilities. Login first
 * stores the configuration, caller and delegates in LoginServiceParameters. The response activity
 * and the error helper later read them from there, so login has to run before either of them. The
 * device authentication calls take their own context and do not use the stored login parameters.
 */
package com.mivimex.sdk

import android.content.Context
import com.mivimex.sdk.api.authentication.AccessTokenDelegate
import com.mivimex.sdk.api.authentication.AuthenticationResponseDelegate
import com.mivimex.sdk.api.authentication.DeviceAuthenticationResponseDelegate
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration
import com.mivimex.sdk.internal.authentication.device.authentication.DeviceAuthenticationService
import com.mivimex.sdk.internal.authentication.device.authentication.DeviceAuthenticationUtils
import com.mivimex.sdk.internal.authentication.login.LoginService
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import com.mivimex.sdk.internal.authentication.token.AccessTokenService

class ConnectisSDK {

    companion object {

        fun login(
            sdkConfiguration: ConnectisSDKConfiguration,
            caller: Context,
            delegate: AuthenticationResponseDelegate,
            errorResponseDelegate: ErrorResponseDelegate? = null,
            allowDeviceAuthentication: Boolean = false
        ) {
            // This runs before either login path starts, so the stored configuration and delegates
            // are in place when the response activity or the error helper reads them.
            LoginServiceParameters.setParameters(
                sdkConfiguration,
                caller,
                delegate,
                errorResponseDelegate
            )
            // When the flag is set, the device authentication service handles the login instead of
            // LoginService. With the default of false, the call always goes straight to
            // LoginService.
            if (allowDeviceAuthentication) {
                DeviceAuthenticationService.shared.useDeviceAuthentication()
            } else {
                LoginService.shared.login()
            }
        }

        fun enableDeviceAuthentication(originalContext: Context, delegate: DeviceAuthenticationResponseDelegate) {
            DeviceAuthenticationService.shared.enableDeviceAuthentication(originalContext, delegate)
        }

        fun disableDeviceAuthentication(originalContext: Context) {
            DeviceAuthenticationService.shared.disableDeviceAuthentication(originalContext)
        }

        fun isDeviceAuthenticationEnabled(originalContext: Context) : Boolean {
            return DeviceAuthenticationUtils.isDeviceAuthenticationEnabled(originalContext)
        }

        /**
         * The caller context and delegate go straight to the token service, and the stored login
         * parameters are left unchanged.
         */
        fun useAccessToken(caller: Context, accessTokenDelegate: AccessTokenDelegate) {
            AccessTokenService.shared.handleAccessToken(caller, accessTokenDelegate)
        }
    }
}
