package com.mivimex.sdk.internal.authentication.login

import com.mivimex.sdk.api.authentication.Attribute
import com.mivimex.sdk.api.authentication.AuthenticationResponse
import com.google.gson.JsonObject

/**
 * This file creates a [AuthenticationResponse] type from JsonObject response.
 */
class AuthenticationResponseParser private constructor(){
    /**
     * [UserInfo] JsonObject response.
     *
     * @return [AuthenticationResponse] with either [UserInfo] or error message.
     */
    fun processUserInfoResponse(userInfoResponse: JsonObject): AuthenticationResponse {
        // Either sub or google-email makes the response a success. Without both, an error response
        // is built.
        return if (hasNameIdentifier(userInfoResponse))
            AuthenticationResponse(
                isSuccess = true,
                nameIdentifier = getNameIdentifierValue(userInfoResponse) ?: return AuthenticationResponse(ERROR_NAME_IDENTIFIER),
                attributes = getAttributes(userInfoResponse)
            )
        else return AuthenticationResponse(ERROR_NAME_IDENTIFIER)
    }

    /**
     * Retrieves all attributes that are shared by the user.
     *
     * @return List of [Attribute]
     */
    private fun getAttributes(jsonObjectResponse: JsonObject): List<Attribute> {
        val attributes = mutableListOf<Attribute>()
        jsonObjectResponse.keySet().forEach {
            // Both identifier keys are left out. Every other key becomes an attribute: a plain value
            // as its string, an object, array or null as its JSON text.
            if (it != KEY_SUBJECT && it != KEY_GOOGLE_EMAIL)
                attributes.add(Attribute(name = it, value = jsonObjectResponse[it].let { value -> if (value.isJsonPrimitive) value.asString else value.toString() }))
        }
        return attributes
    }

    /**
     * Mandatary attribute in UserInfo response.
     *
     * @return Name identifier.
     */
    private fun getNameIdentifierValue(userInfoResponse: JsonObject): String? {
        return when {
            // google-email takes precedence over sub when both are present.
            userInfoResponse.has(KEY_GOOGLE_EMAIL) -> userInfoResponse[KEY_GOOGLE_EMAIL].asString
            userInfoResponse.has(KEY_SUBJECT) -> userInfoResponse[KEY_SUBJECT].asString
            else -> null
        }
    }

    /**
     * Validation if [UserInfo] response contains mandatary attribute [KEY_SUBJECT] or [KEY_GOOGLE_EMAIL].
     *
     * @return True if exists.
     */
    private fun hasNameIdentifier(userInfoResponse: JsonObject): Boolean {
        return userInfoResponse.has(KEY_SUBJECT) || userInfoResponse.has(KEY_GOOGLE_EMAIL)
    }

    /**
     * The constructor is private, so shared is the only instance.
     */
    companion object {
        /**
         * Parser singleton.
         *
         */
        val shared = AuthenticationResponseParser()
        const val KEY_SUBJECT = "sub"
        const val KEY_GOOGLE_EMAIL = "google-email"
        const val ERROR_NAME_IDENTIFIER = "Response doesn't have name identifier"
    }
}
