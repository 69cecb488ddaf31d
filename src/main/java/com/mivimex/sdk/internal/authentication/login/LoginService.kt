/*
 * Runs the SDK's login flow. loginWithDeviceAuthentication fetches the issuer's
 * AuthorizationServiceConfiguration, then uses the access token to request user info and passes
 * the result to the delegate stored in LoginServiceParameters. When a token or user-info call
 * fails because a token was rejected, the flow falls back to login(), which opens LoginActivity.
 * Context, configuration and delegate are all read from LoginServiceParameters, so setParameters
 * must run before any of these calls.
 */
package com.mivimex.sdk.internal.authentication.login

import android.content.Intent
import android.net.Uri
import com.mivimex.sdk.api.authentication.AuthenticationResponse
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.UserInfoRefreshException
import com.mivimex.sdk.internal.commons.TokensUtil
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration
import org.jetbrains.anko.doAsync

/**
 * The constructor is private, so shared is the only instance.
 */
internal class LoginService private constructor() {

    private fun startUserInfoFlow(
        configuration: AuthorizationServiceConfiguration
    ) {
        // The callback gets either a usable access token or an exception describing why none could
        // be obtained.
        TokensUtil.withAccessToken(context = LoginServiceParameters.context) { accessToken, ex ->
            if (ex != null) {
                // A token-type OAuth error means the stored tokens are unusable, so interactive
                // login restarts instead of reporting an error.
                if (refreshOrAccessTokenWasInvalid(ex)) {
                    login()
                    return@withAccessToken
                }
                ErrorResponseDelegate.handleOrThrowError(ex)
            }

            // With no token there is nothing to query, so the flow ends here without calling the
            // delegate.
            if (accessToken == null) {
                return@withAccessToken
            }

            TokensUtil.userInfoRequest(
                accessToken = accessToken,
                authorizationServiceConfiguration = configuration
            ) {
                    response: AuthenticationResponse?,
                    ex: UserInfoRefreshException? ->
                if (ex != null) {
                    // The user-info endpoint answered 401, so the token was rejected and the user
                    // is sent through login again.
                    if (refreshOrAccessTokenWasInvalid(ex)) {
                        login()
                        return@userInfoRequest
                    }
                    LoginServiceParameters
                        .delegate
                        .handleResponse(AuthenticationResponse(ex.message))
                }

                if (response != null) {
                    LoginServiceParameters.delegate.handleResponse(response)
                }
            }
        }
    }

    /**
     * True only for code 401; for example, 403 or 500 gives false.
     */
    internal fun refreshOrAccessTokenWasInvalid(
        authorizationException: UserInfoRefreshException
    ) = authorizationException.code == 401

    /**
     * True only for AppAuth's OAuth token-error type; network or general errors give false.
     */
    internal fun refreshOrAccessTokenWasInvalid(
        authorizationException: AuthorizationException
    ) = authorizationException.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR

    fun login() {
        // The context is read before doAsync, so a missing context throws on the caller's thread
        // rather than inside the background block.
        val activity = LoginServiceParameters.context
        // Anko's doAsync runs the block on a background executor.
        doAsync {
            val intent = Intent(activity, LoginActivity::class.java)
            activity.startActivity(intent)
        }
    }

    fun loginWithDeviceAuthentication() {
        val issuer = Uri.parse(LoginServiceParameters.connectisSDKConfiguration.issuer)
        // AppAuth fetches the issuer's discovery document asynchronously and delivers either a
        // configuration or an exception to the callback.
        AuthorizationServiceConfiguration
            .fetchFromIssuer(issuer) { serviceConfiguration, ex ->
                handleAuthorizationServiceConfiguration(
                    serviceConfiguration,
                    ex
                )
            }
    }

    private fun handleAuthorizationServiceConfiguration(
        configuration: AuthorizationServiceConfiguration?,
        ex: AuthorizationException?
    ) {
        // Without a configuration the flow cannot continue; ex may also be null, in which case a
        // null description is sent.
        if (configuration == null) {
            TokensUtil.sendErrorResponse(ex?.errorDescription)
            return
        }
        startUserInfoFlow(configuration)
    }

    companion object {
        val shared = LoginService()
        private const val TAG = "LoginService"
    }
}
