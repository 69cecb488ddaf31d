/*
 * Entry points for turning device authentication on, using it, and turning it off.
 * enableDeviceAuthentication stores the delegate and, if the device has a secure lock, opens the
 * activity in register mode. useDeviceAuthentication opens it in authenticate mode when the
 * feature is enabled, and otherwise falls back to a normal login. disableDeviceAuthentication
 * decrypts the stored tokens back into LoginServiceParameters, deletes them from storage and
 * clears the enabled flag. A private constructor leaves shared as the only instance.
 */
package com.mivimex.sdk.internal.authentication.device.authentication

import android.content.Context
import android.content.Intent
import com.mivimex.sdk.api.authentication.DeviceAuthenticationResponseDelegate
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.authentication.Token
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException
import com.mivimex.sdk.internal.authentication.login.LoginService
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import com.mivimex.sdk.internal.commons.ApplicationConstants
import com.mivimex.sdk.internal.commons.ExceptionHandler
import com.mivimex.sdk.internal.commons.KeyStoreConstants
import com.mivimex.sdk.internal.commons.StorageUtils
import com.mivimex.sdk.internal.crypto.RSAEncryption
import com.mivimex.sdk.internal.http.GsonProvider

class DeviceAuthenticationService private constructor() {

    fun enableDeviceAuthentication(
        context: Context,
        delegate: DeviceAuthenticationResponseDelegate
    ) {
        // The delegate is stored before the check so that the activity can read it later; it is
        // stored even when the device is not secure.
        DeviceAuthenticationParameters.delegate = delegate
        if (DeviceAuthenticationUtils.isDeviceSecure(context)) {
            Intent(context, DeviceAuthenticationActivity::class.java).also { intent ->
                intent.putExtra(ApplicationConstants.OPTION_KEY,
                    ApplicationConstants.RC_REGISTER_DEVICE_AUTHENTICATION
                )
                context.startActivity(intent)
            }
        } else {
            // When the device is not secure, the error goes straight to the given delegate and no
            // activity is opened.
            delegate.onError(DEVICE_NOT_SECURED)
        }
    }

    fun useDeviceAuthentication() {
        // The context comes from LoginServiceParameters, so it has to be set before this call.
        val context = LoginServiceParameters.context
            // "Enabled" needs both a secure lock and the stored flag. If the lock screen was
            // removed after enabling, this takes the normal login path.
            if (DeviceAuthenticationUtils.isDeviceAuthenticationEnabled(context)) {
            Intent(context, DeviceAuthenticationActivity::class.java).also {  intent ->
                intent.putExtra(ApplicationConstants.OPTION_KEY,
                    ApplicationConstants.RC_AUTHENTICATE_DEVICE_AUTHENTICATION
                )
                context.startActivity(intent)
            }
        } else {
            LoginService.shared.login()
        }
    }

    fun disableDeviceAuthentication(originalContext: Context) {
        // This is the same preferences file that DeviceAuthenticationUtils reads the enabled flag
        // from.
        val sharedPreferences = originalContext.getSharedPreferences(StorageUtils.MY_PREFS_NAME, Context.MODE_PRIVATE)
        StorageUtils(sharedPreferences).also {
            // Steps run in order: refresh token, access token, then the flag. If a step throws,
            // the later ones are skipped, so the flag can stay set.
            ExceptionHandler.handleOrThrowError {
                moveRefreshTokenToLoginServiceParameters(it)
                moveAccessTokenToLoginServiceParameters(it)
                it.removeData(ApplicationConstants.IS_DEVICE_AUTHENTICATION_ACTIVATED)
            }
        }
    }

    private fun moveRefreshTokenToLoginServiceParameters(
        storageUtils: StorageUtils
        ) {
        // The token is stored as encrypted JSON. It is decrypted with the key alias that matches
        // its storage key and then parsed into a Token.
        val encryptedRefreshToken = storageUtils.getDataFromStorage(KeyStoreConstants.REFRESH_TOKEN_KEY)
        encryptedRefreshToken?.let {
            val decryptedRefreshToken = RSAEncryption.shared.decrypt(
                KeyStoreConstants.REFRESH_TOKEN_ALIAS,
                it
            )
            val refreshToken = GsonProvider.gson.fromJson(decryptedRefreshToken, Token::class.java)
            LoginServiceParameters.refreshToken = refreshToken
            // The stored copy is removed only after the token has been parsed and placed in
            // memory.
            storageUtils.removeData(KeyStoreConstants.REFRESH_TOKEN_KEY)

        } ?: ErrorResponseDelegate.handleOrThrowError(ResourceNotFoundException(REFRESH_TOKEN_NOT_FOUND))
    }

    private fun moveAccessTokenToLoginServiceParameters(
        storageUtils: StorageUtils
    ) {
        // This mirrors the refresh-token move, using the access-token key and alias.
        val encryptedAccessToken = storageUtils.getDataFromStorage(KeyStoreConstants.ACCESS_TOKEN_KEY)
        encryptedAccessToken?.let {
            val decryptedAccessToken = RSAEncryption.shared.decrypt(
                KeyStoreConstants.ACCESS_TOKEN_ALIAS,
                it
            )
            val accessToken = GsonProvider.gson.fromJson(decryptedAccessToken, Token::class.java)
            LoginServiceParameters.accessToken = accessToken
            // The stored copy is removed only after the token has been parsed and placed in
            // memory.
            storageUtils.removeData(KeyStoreConstants.ACCESS_TOKEN_KEY)
        } ?: ErrorResponseDelegate.handleOrThrowError(ResourceNotFoundException(ACCESS_TOKEN_NOT_FOUND))
    }

    companion object {
        private const val DEVICE_NOT_SECURED = "Device Security Not Found!"
        private const val REFRESH_TOKEN_NOT_FOUND = "No refresh token saved."
        private const val ACCESS_TOKEN_NOT_FOUND = "No access token saved."

        val shared = DeviceAuthenticationService()
    }
}
