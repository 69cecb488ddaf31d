/*
 * Fetches OpenID Connect user info for an access token on a doAsync background thread, sending the
 * token in a bearer Authorization header to the discovery document's user info endpoint.
 * AuthenticationResponseParser parses the JSON body. The callback runs on that same thread and
 * gets either the response or a UserInfoRefreshException.
 */
package com.mivimex.sdk.internal.authentication.token

import android.net.Uri
import com.mivimex.sdk.api.authentication.AuthenticationResponse
import com.mivimex.sdk.api.exceptions.UserInfoRefreshException
import com.mivimex.sdk.internal.authentication.login.AuthenticationResponseParser
import com.mivimex.sdk.internal.http.HttpClientProvider
import com.google.gson.JsonParser
import net.openid.appauth.AuthorizationServiceConfiguration
import okhttp3.Request
import org.jetbrains.anko.doAsync
import java.io.IOException

private const val AUTHORIZATION = "Authorization"

private const val BEARER_HEADER = "Bearer"

internal class UserInfoRetriever(private val serviceConfiguration: AuthorizationServiceConfiguration) {

    fun retrieveUserInfo(accessToken: String,
                         callback: Function2<AuthenticationResponse?, UserInfoRefreshException?, Unit>) {
        doAsync {

            // execute() blocks, so this call must stay inside doAsync. With no answer at all there
            // is no status code, so the exception carries 0.
            val response = try {
                // Either !! throws inside the background task if the discovery document or its
                // user info endpoint is missing.
                HttpClientProvider.getHttpClient().newCall(buildUserInfoRequest(serviceConfiguration.discoveryDoc!!.userinfoEndpoint!!, accessToken)).execute()
            } catch (e: IOException) {
                callback.invoke(null, UserInfoRefreshException(0))
                return@doAsync
            }

            if(!response.isSuccessful) {
                // The body is never read on this path, so it is closed here, and code() and
                // message() still work after the close.
                response.close()
                callback.invoke(null, UserInfoRefreshException(
                        response.code(), "Unexpected code " + response.code().toString() + " " + response.message()))
                return@doAsync
            }

            // string() consumes the body, and asJsonObject throws if the JSON is not an object.
            val jsonElement = JsonParser().parse(response.body()!!.string())

            callback.invoke(AuthenticationResponseParser.shared.processUserInfoResponse(jsonElement.asJsonObject),null)
        }
    }


    private fun buildUserInfoRequest(userInfoEndpoint: Uri, accessToken: String): Request = Request.Builder()
            .url(userInfoEndpoint.toString())
            .addHeader(AUTHORIZATION, BEARER_HEADER + " " + accessToken)
            .get()
            .build()
}
