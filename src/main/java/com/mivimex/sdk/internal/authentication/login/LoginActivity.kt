/*
 * Runs an OpenID Connect login with the AppAuth library and hands the outcome to TokensUtil or the
 * login delegate. On creation it builds an AuthorizationService and fetches the issuer's discovery
 * configuration. It then builds a code-flow authorization request and starts it either as a normal
 * browser activity or, for APP_TO_APP, by following a redirect with HttpClientTask first. Both
 * paths return through onActivityResult with RC_AUTH, where an authorization code leads to a token
 * exchange and an error or cancel closes the activity.
 */
package com.mivimex.sdk.internal.authentication.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.exceptions.UnexpectedException
import com.mivimex.sdk.internal.commons.TokensUtil
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import org.jetbrains.anko.doAsync

/**
 * The main class responsible for executing HTTP related activity, directing and navigation.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Scope sent when the configuration's scopes are null or empty.
         */
        const val AUTHORIZATION_SCOPE = "openid"

        private const val CANCEL = "cancel"
        /**
         * Request code shared by both login paths; continueLogin ignores results with any other
         * code.
         */
        private const val RC_AUTH = 100
    }

    /**
     * Created in onCreate before any other step and released in finishActivity.
     */
    private lateinit var authService: AuthorizationService
    /**
     * Set only after discovery succeeds, so doAuthorization and tokenRequest must not run before
     * that; reading this lateinit earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var serviceConfiguration: AuthorizationServiceConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the fetch, because the discovery callback leads to doAuthorization,
        // which uses authService.
        initiateAuthorizationService()
        doAsync {
            getAuthorizationServiceConfig()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        continueLogin(requestCode, data)
    }

    /**
     * Creates [authService] which is AppAuth library instance, configured just like [AuthorizationService].
     */
    private fun initiateAuthorizationService() {
        authService = AuthorizationService(this)
    }

    /**
     * Ends instance of [authService] and finishes module Activity.
     */
    private fun finishActivity() {
        // After dispose, authService must not be used again, so this is the last step of every
        // failing path.
        authService.dispose()
        finish()
    }

    /**
     * Requests configuration from given Broker Login endpoint.
     */
    private fun getAuthorizationServiceConfig() {
        val uri = Uri.parse(LoginServiceParameters.connectisSDKConfiguration.issuer)
        AuthorizationServiceConfiguration.fetchFromIssuer(uri,
            AuthorizationServiceConfiguration.RetrieveConfigurationCallback { config, ex ->
                handleAuthorizationServiceConfiguration(config, ex)
            })
    }

    /**
     * Retrieves exceptions, error messages and informs [Delegate] about completion of the flow.
     */
    private fun handleAuthorizationServiceConfiguration(
            configuration: AuthorizationServiceConfiguration?, ex: AuthorizationException?) {
        // A null configuration means discovery failed. The error description, possibly null, is
        // sent and the flow stops here, closing this activity.
        if (configuration == null) {
            TokensUtil.sendErrorResponse(ex?.errorDescription)
            finishActivity()
            return
        }
        serviceConfiguration = configuration
        doAuthorization()
    }

    /**
     * An authorization flow scaffolded by AppAuth.
     */
    private fun doAuthorization() {
        val connectisSDKConfiguration = LoginServiceParameters.connectisSDKConfiguration
        val clientId = connectisSDKConfiguration.clientId
        val redirectUri = Uri.parse(connectisSDKConfiguration.redirectUri)

        val authRequestBuilder =
            AuthorizationRequest.Builder(serviceConfiguration, clientId, "code",
                    redirectUri)
        // For example, null or "" gives "openid", while "openid profile" is sent unchanged.
        val scope = if (connectisSDKConfiguration.scopes.isNullOrEmpty()) AUTHORIZATION_SCOPE else connectisSDKConfiguration.scopes

        val request =
                authRequestBuilder
                        .setScope(scope)
                        .build()
        val authIntent = authService.getAuthorizationRequestIntent(request)
        // Any flow other than APP_TO_APP, including WEB, opens the AppAuth intent directly.
        if (connectisSDKConfiguration.loginFlow == LoginFlow.APP_TO_APP) {
            startAppToApp(authIntent, request)
        } else {
            startActivityForResult(authIntent, RC_AUTH)
        }
    }

    /**
     * Continuation of the authentication.
     */
    private fun continueLogin(requestCode: Int, data: Intent?) {
        if (requestCode == RC_AUTH) {
            // A missing result intent throws here instead of being reported through TokensUtil or
            // the delegate.
            data ?: throw NullPointerException()
            val response = AuthorizationResponse.fromIntent(data)
            val ex = AuthorizationException.fromIntent(data)
            // On success this activity is not finished here; the token exchange receives this
            // activity through TokensUtil.
            if (response != null && response.authorizationCode != null) {
                tokenRequest(response)
            }
            if (ex != null) {
                // An error description containing "cancel" counts as a user cancel, so the
                // delegate's onCancel is called instead of sending an error.
                if (ex.errorDescription?.contains(CANCEL) == true) {
                    LoginServiceParameters.delegate.onCancel()
                } else {
                    TokensUtil.sendErrorResponse(ex.errorDescription)
                }
                finishActivity()
            }
        }
    }

    private fun startAppToApp(authIntent: Intent, authRequest: AuthorizationRequest) {
        // Reads the intent AppAuth nests under the "authIntent" extra; its data uri is the address
        // that HttpClientTask requests.
        val intent = authIntent.extras?.get("authIntent") as Intent?
        val intentData = intent?.data
        if (intentData == null) {
            ErrorResponseDelegate.handleOrThrowError(UnexpectedException("Intent is not present in request"))
            finishActivity()
            return
        }
        // The result arrives on the main thread. A null result was already reported, so nothing is
        // started and this activity closes.
        HttpClientTask { result ->
            result ?: return@HttpClientTask finishActivity()
            // The redirect intent is wrapped with the original request, so its result comes back
            // under RC_AUTH and is parsed like the web flow.
            startActivityForResult(
                    AuthorizationManagementActivity.createStartForResultIntent(this, authRequest, result), RC_AUTH
            )
        }.execute(intentData.toString())
    }

    private fun tokenRequest(authorizationResponse: AuthorizationResponse) {
        // Builds the exchange request from the received code and the request that produced it.
        val tokenRequest = authorizationResponse.createTokenExchangeRequest()
        TokensUtil.tokenRequest(authService, tokenRequest, serviceConfiguration, this)
    }
}
