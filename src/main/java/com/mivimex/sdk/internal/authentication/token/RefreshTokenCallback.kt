/*
 * Turns an AppAuth token response into a Token with its expiry for a lambda, or passes the
 * exception on.
 */
package com.mivimex.sdk.internal.authentication.token

import com.mivimex.sdk.api.authentication.Token
import net.openid.appauth.AuthorizationException
import net.openid.appauth.TokenResponse

class RefreshTokenCallback(var callback: (Token?, AuthorizationException?) -> Unit) : TokenResponseCallback {
  override fun onFinished(tokenResponse: TokenResponse?, ex: AuthorizationException?) {
    ex?.run { callback(null, ex) }
    // Throws if the response lacks an access token.
    tokenResponse?.run { callback(Token(accessToken!!, tokenResponse.accessTokenExpirationTime), null) }
  }
}
