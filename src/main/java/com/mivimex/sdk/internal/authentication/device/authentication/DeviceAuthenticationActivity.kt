/*
 * Shows the system screen that asks for the device PIN, pattern or password, and then acts on the
 * result. onCreate reads the option from the intent extras and starts a confirm-credential intent,
 * using that option as the request code. onActivityResult closes the activity and takes one of
 * three paths. For register, it saves the tokens held in LoginServiceParameters and reports
 * success. For authenticate, it hands off to LoginService. Otherwise it reports an error through
 * the delegate in DeviceAuthenticationParameters, which must already be set because its getter
 * throws when empty.
 */
package com.mivimex.sdk.internal.authentication.device.authentication

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.DeviceAuthenticationIntentNotFound
import com.mivimex.sdk.internal.authentication.login.LoginService
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import com.mivimex.sdk.internal.commons.ApplicationConstants
import com.mivimex.sdk.internal.commons.ExceptionHandler
import com.mivimex.sdk.internal.commons.TokenType
import com.mivimex.sdk.internal.commons.TokensUtil

internal class DeviceAuthenticationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).also { keyguardManager ->
            intent.extras?.let {
                // Request code 1: enabling device authentication
                if (it.get(ApplicationConstants.OPTION_KEY) == ApplicationConstants.RC_REGISTER_DEVICE_AUTHENTICATION) {
                    // The request code repeats the option so that onActivityResult can tell which
                    // flow has returned.
                    keyguardManager.createConfirmDeviceCredentialIntent(
                        REGISTER_TITLE,
                        null
                    ).also { intent -> startActivityForResult(intent, ApplicationConstants.RC_REGISTER_DEVICE_AUTHENTICATION) }
                }
                // Request code 2: logging in with device authentication
                if (it.get(ApplicationConstants.OPTION_KEY) == ApplicationConstants.RC_AUTHENTICATE_DEVICE_AUTHENTICATION) {
                    // This is the same flow as registration, with a different title, and its
                    // result leads to a login instead of storing tokens.
                    keyguardManager.createConfirmDeviceCredentialIntent(
                        AUTHENTICATION_TITLE,
                        null
                    ).also { intent -> startActivityForResult(intent, ApplicationConstants.RC_AUTHENTICATE_DEVICE_AUTHENTICATION) }
                }
            } ?: ErrorResponseDelegate.handleOrThrowError(DeviceAuthenticationIntentNotFound())
        }
    }

    /**
     * This is reached for each confirm-credential screen started in onCreate.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // finish() is called first so that the activity closes whatever the outcome; the checks
        // below still run in this call.
        finish()
        if (requestCode == ApplicationConstants.RC_REGISTER_DEVICE_AUTHENTICATION && resultCode == Activity.RESULT_OK) {
            // If either save throws, the rest of the block is skipped, so onSuccess is never
            // called for a partly stored state.
            ExceptionHandler.handleOrThrowError {
                TokensUtil.saveTokenToStorage(this, LoginServiceParameters.refreshToken, TokenType.REFRESH_TOKEN)
                TokensUtil.saveTokenToStorage(this, LoginServiceParameters.accessToken, TokenType.ACCESS_TOKEN)
                DeviceAuthenticationParameters.delegate.onSuccess()
            }
        } else if (requestCode == ApplicationConstants.RC_AUTHENTICATE_DEVICE_AUTHENTICATION && resultCode == Activity.RESULT_OK) {
            // On success the tokens stay in storage, and LoginService continues the login from
            // there.
            LoginService.shared.loginWithDeviceAuthentication()
        } else {
            // This also covers a cancelled or failed credential check, because any result other
            // than RESULT_OK for either known code lands here.
            DeviceAuthenticationParameters.delegate.onError(ERROR_MESSAGE)
        }
    }

    companion object {
        /**
         * These titles are shown on the system confirmation screen.
         */
        const val REGISTER_TITLE = "Register Device Authentication"
        const val AUTHENTICATION_TITLE = "Authenticate"
        private const val ERROR_MESSAGE = "Device Authentication Activity received an invalid requestCode"
    }
}
