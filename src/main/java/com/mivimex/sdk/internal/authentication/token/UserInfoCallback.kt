/*
 * After a token response arrives, this callback fetches user info with its access token and
 * reports the result to LoginServiceParameters.delegate. On success it also closes the given
 * activity. Errors from the token step or from the user info request go to the same delegate as an
 * AuthenticationResponse built from the error message.
 */
package com.mivimex.sdk.internal.authentication.token

import androidx.appcompat.app.AppCompatActivity
import com.mivimex.sdk.api.authentication.AuthenticationResponse
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse

class UserInfoCallback(
    private val serviceConfiguration: AuthorizationServiceConfiguration,
    private var activity: AppCompatActivity?
): TokenResponseCallback {
  override fun onFinished(tokenResponse: TokenResponse?, ex: AuthorizationException?) {
    ex?.run { sendErrorResponse(ex.errorDescription) }
    tokenResponse?.apply {
      // This lambda runs on UserInfoRetriever's background thread, so handleResponse and finish()
      // are called from there.
      UserInfoRetriever(serviceConfiguration).retrieveUserInfo(accessToken!!) { response, exception ->
        exception?.run { sendErrorResponse(exception.message) }
        response?.run {
          LoginServiceParameters.delegate.handleResponse(response)
          activity?.run { finish() }
        }
      }
    }
  }

  private fun sendErrorResponse(errorMessage: String?) {
    LoginServiceParameters.delegate.handleResponse(AuthenticationResponse(errorMessage))
  }
}
