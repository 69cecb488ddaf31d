/*
 * Manages the SDK's OAuth access and refresh tokens through AppAuth. Without device
 * authentication, tokens live only in LoginServiceParameters. With it, each token is serialized to
 * JSON by Gson, RSA-encrypted under a key alias for its type, and kept in shared preferences under
 * a key for its type. withAccessToken is the read path: it returns the current access token if at
 * least ten seconds of validity remain. Otherwise it fetches the issuer's configuration and runs a
 * refresh-token grant whose result goes to RefreshTokenCallback. saveAccessToken and
 * saveRefreshToken choose encrypted or in-memory storage using the same device-authentication
 * check.
 */
package com.mivimex.sdk.internal.commons

import android.content.Context
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.mivimex.sdk.api.authentication.AuthenticationResponse
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.authentication.Token
import com.mivimex.sdk.api.exceptions.EncryptionException
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException
import com.mivimex.sdk.api.exceptions.UserInfoRefreshException
import com.mivimex.sdk.internal.authentication.device.authentication.DeviceAuthenticationUtils
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import com.mivimex.sdk.internal.authentication.token.RefreshTokenCallback
import com.mivimex.sdk.internal.authentication.token.TokenResponseRetriever
import com.mivimex.sdk.internal.authentication.token.UserInfoCallback
import com.mivimex.sdk.internal.authentication.token.UserInfoRetriever
import com.mivimex.sdk.internal.crypto.RSAEncryption
import com.mivimex.sdk.internal.http.GsonProvider

import java.util.concurrent.TimeUnit

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest

class TokensUtil {

    companion object {
        /**
         * Used only when device authentication is on but no encrypted entry exists for the
         * requested token type.
         */
        private const val ERROR_MESSAGE: String = "Can not get token from Connectis SDK"

        private const val AUTHORIZATION_SCOPE: String = "openid"

        /**
         * Safety margin: a token with less than this many seconds left counts as expired, so it is
         * refreshed before it can fail mid-request.
         */
        private const val TOKEN_EXPIRY_TIME = 10 // in seconds

        fun tokenRequest(authService: AuthorizationService, tokenRequest: TokenRequest, serviceConfiguration: AuthorizationServiceConfiguration,
                         activity: AppCompatActivity?) {

            // Sends the request asynchronously; UserInfoCallback gets the service configuration
            // and the activity, which may be null.
            val retriever = TokenResponseRetriever(authService)
            retriever.tokenRequest(tokenRequest, UserInfoCallback(serviceConfiguration, activity))
        }

        fun userInfoRequest(accessToken: Token, authorizationServiceConfiguration: AuthorizationServiceConfiguration, callback: (AuthenticationResponse?, UserInfoRefreshException?) -> Unit) {

            val retriever = UserInfoRetriever(authorizationServiceConfiguration)
            // Only the token's value string is sent, not its expiry.
            retriever.retrieveUserInfo(accessToken.value, callback)
        }

        /**
         * Reads the token from the RSA encrypted storage when device authentication is enabled,
         * otherwise from the login parameters
         */
        private fun getToken(context: Context, tokenType: TokenType): Token {
            val token: Token

            // This check reads LoginServiceParameters.context, not the context argument. If that
            // field is unset, reading it throws.
            if (DeviceAuthenticationUtils.isDeviceAuthenticationEnabled(context = LoginServiceParameters.context)) {

                val sharedPreferences = context.getSharedPreferences(StorageUtils.MY_PREFS_NAME, Context.MODE_PRIVATE)
                val storageUtils = StorageUtils(sharedPreferences)

                // A missing entry stops the read with ResourceNotFoundException instead of handing
                // null to decrypt.
                val tokenData = storageUtils.getDataFromStorage(getTokenKey(tokenType)) ?: throw ResourceNotFoundException(ERROR_MESSAGE)

                // Key and alias both come from tokenType, so each token is decrypted with the same
                // alias saveTokenToStorage used to encrypt it.
                val tokenJson = RSAEncryption.shared.decrypt(getTokenAlias(tokenType), tokenData)
                token = GsonProvider.gson.fromJson(tokenJson, Token::class.java)
            }
            else {
                token = when(tokenType) {
                    // Without device authentication, tokens exist only in memory. Reading one throws
                    // if login has not set it.
                    TokenType.ACCESS_TOKEN -> LoginServiceParameters.accessToken
                    TokenType.REFRESH_TOKEN -> LoginServiceParameters.refreshToken
                }
            }

            return token
        }

        /**
         * Any failure in serialization, encryption or writing is wrapped as EncryptionException.
         * The activation flag is set only after the encrypted token has been queued, so the flag
         * is never set by a failed save.
         */
        @Throws(EncryptionException::class)
        internal fun saveTokenToStorage(context: Context, token: Token, tokenType: TokenType) {

            try {

                val sharedPreferences = context.getSharedPreferences(StorageUtils.MY_PREFS_NAME, Context.MODE_PRIVATE)
                val storageUtils = StorageUtils(sharedPreferences)

                val encryptedTokenValue = RSAEncryption.shared.encrypt(getTokenAlias(tokenType), GsonProvider.gson.toJson(token))
                storageUtils.saveDataToStorage(getTokenKey(tokenType), encryptedTokenValue)
                storageUtils.saveBooleanToStorage(ApplicationConstants.IS_DEVICE_AUTHENTICATION_ACTIVATED, true)

            } catch (e: Exception) {
                throw EncryptionException(e)
            }
        }

        fun saveRefreshToken(context: Context, refreshToken: Token) {

            // Unlike getToken, this check uses the given context. Encryption failures go to
            // ErrorResponseDelegate, which either handles them or rethrows.
            if (DeviceAuthenticationUtils.isDeviceAuthenticationEnabled(context = context)) {

                try {
                    saveTokenToStorage(context, refreshToken, TokenType.REFRESH_TOKEN)
                } catch (e: EncryptionException) {
                    ErrorResponseDelegate.handleOrThrowError(e)
                }
            } else {
                 LoginServiceParameters.refreshToken = refreshToken

            }
        }

        fun withAccessToken(context: Context, callback: (token: Token?, error: AuthorizationException?) -> Unit) {

            // getToken can throw here, before the callback is invoked. A fresh token is delivered
            // synchronously, but a refresh delivers its result later from the async flow.
            val accessToken = getToken(context, TokenType.ACCESS_TOKEN)

            if (!expiredOrSoonToBeExpired(token = accessToken)) {
                callback.invoke(accessToken, null)
            } else {
                refreshAccessToken(context, callback)
            }
        }

        private fun refreshAccessToken(context: Context, completion: (Token?, AuthorizationException?) -> Unit) {

            // The refresh token is read through LoginServiceParameters.context, while the
            // AuthorizationService below is built from the context argument.
            val refreshToken: Token = getToken(LoginServiceParameters.context, TokenType.REFRESH_TOKEN)

            // refresh flow

            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(LoginServiceParameters.connectisSDKConfiguration.issuer), object: AuthorizationServiceConfiguration.RetrieveConfigurationCallback {

                // Runs asynchronously once the issuer's discovery document is fetched or the fetch
                // fails.
                override fun onFetchConfigurationCompleted(serviceConfiguration: AuthorizationServiceConfiguration?, e: AuthorizationException?) {
                    if(e != null) {
                        // The fetch error is passed to the caller with a null token.
                        completion.invoke(null, e)
                    }

                    if (serviceConfiguration != null) {
                        // Builds a refresh_token grant for the configured client with scope
                        // openid; a new AuthorizationService is created for each refresh.
                        val tokenRequest = TokenRequest.Builder(
                            serviceConfiguration,
                            LoginServiceParameters.connectisSDKConfiguration.clientId
                        ).setGrantType("refresh_token")
                            .setScope(AUTHORIZATION_SCOPE)
                            .setRefreshToken(refreshToken.value)
                            .build()

                        val retriever = TokenResponseRetriever(AuthorizationService(context))
                        // RefreshTokenCallback receives the token response and is responsible for
                        // invoking completion.
                        retriever.tokenRequest(tokenRequest, RefreshTokenCallback(completion))
                    }
                }
            })
        }

        /**
         * Example: if expiredAt is now + 8000 ms, then diff = 8000 < 10000 and the result is true,
         * so a refresh follows. If it is now + 15000 ms, the result is false.
         */
        private fun expiredOrSoonToBeExpired(token: Token) : Boolean {

            val expiredAt: Long? = token.expiredAt

            if (expiredAt != null) {

                // expiredAt is compared with System.currentTimeMillis(), so it is read as epoch
                // milliseconds. A past expiry gives a negative diff and always counts as expired.
                val diff = (expiredAt - System.currentTimeMillis())
                return diff < TimeUnit.SECONDS.toMillis(TOKEN_EXPIRY_TIME.toLong())
            }

            // A token with no expiry is treated as valid indefinitely, so withAccessToken never
            // refreshes it.
            return false
        }

        fun saveAccessToken(context: Context, accessToken: Token) {

            // Mirrors saveRefreshToken: encrypted storage when device authentication is enabled,
            // memory otherwise.
            if (DeviceAuthenticationUtils.isDeviceAuthenticationEnabled(context = context)) {

                try {
                    saveTokenToStorage(context, accessToken, TokenType.ACCESS_TOKEN)
                } catch (e: EncryptionException) {
                    ErrorResponseDelegate.handleOrThrowError(e)
                }
            } else {
                LoginServiceParameters.accessToken = accessToken
            }
        }

        fun sendErrorResponse(errorMessage: String?) {

            // Reports failure through the login delegate as a response that carries only the
            // message, which may be null.
            LoginServiceParameters.delegate.handleResponse(AuthenticationResponse(errorMessage = errorMessage))
        }

        /**
         * The alias names the RSA key used for encryption; getTokenKey below names the preference
         * entry, so each type needs both.
         */
        private fun getTokenAlias(tokenType: TokenType): String {

            return when (tokenType) {
                TokenType.ACCESS_TOKEN -> KeyStoreConstants.ACCESS_TOKEN_ALIAS
                TokenType.REFRESH_TOKEN -> KeyStoreConstants.REFRESH_TOKEN_ALIAS
            }
        }

        private fun getTokenKey(tokenType: TokenType): String {

            return when (tokenType) {
                TokenType.ACCESS_TOKEN -> KeyStoreConstants.ACCESS_TOKEN_KEY
                TokenType.REFRESH_TOKEN -> KeyStoreConstants.REFRESH_TOKEN_KEY
            }
        }
    }
}
