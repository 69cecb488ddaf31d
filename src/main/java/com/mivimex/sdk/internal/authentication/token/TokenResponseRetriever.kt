package com.mivimex.sdk.internal.authentication.token

import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.authentication.Token
import com.mivimex.sdk.api.exceptions.IdentifierNotFoundException
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import com.mivimex.sdk.internal.commons.TokensUtil
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest

internal class TokenResponseRetriever(private var authService: AuthorizationService) {

  /**
   * Both tokens are saved before the callback runs, so the callback can read them from storage. A
   * refresh answered without a refresh token keeps the one it was made with. The service is
   * disposed once the answer is handled.
   */
  fun tokenRequest(tokenRequest: TokenRequest, callback: TokenResponseCallback) {
    authService.performTokenRequest(tokenRequest) { response, ex ->
      response?.apply {
        val keptRefreshToken = refreshToken ?: tokenRequest.refreshToken
        // A response missing either token goes to ErrorResponseDelegate, and the callback is not
        // invoked for it.
        if (keptRefreshToken == null) {
          ErrorResponseDelegate.handleOrThrowError(
          IdentifierNotFoundException(REFRESH_TOKEN_ERROR))
        } else if (accessToken == null) {
          ErrorResponseDelegate.handleOrThrowError(
          IdentifierNotFoundException(ACCESS_TOKEN_ERROR))
        } else {
          TokensUtil.saveRefreshToken(LoginServiceParameters.context, Token(keptRefreshToken, null))
          TokensUtil.saveAccessToken(LoginServiceParameters.context, Token(accessToken!!, accessTokenExpirationTime))
          callback.onFinished(this, null)
        }
      }
      // Handled after the response, so an exception is still passed on even when a response was
      // also given.
      ex?.run { callback.onFinished(null, ex) }
      authService.dispose()
    }
  }

  companion object {
    private const val REFRESH_TOKEN_ERROR = "Token response doesn't have a refresh token"
    private const val ACCESS_TOKEN_ERROR = "Token response doesn't have an access token"
  }
}
