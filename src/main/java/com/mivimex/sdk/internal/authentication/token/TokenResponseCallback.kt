/*
 * Receives the outcome of an AppAuth token request, as a response, an exception, or both null.
 */
package com.mivimex.sdk.internal.authentication.token

import net.openid.appauth.AuthorizationException
import net.openid.appauth.TokenResponse

interface TokenResponseCallback {
  fun onFinished(tokenResponse: TokenResponse?, ex: AuthorizationException?)
}
