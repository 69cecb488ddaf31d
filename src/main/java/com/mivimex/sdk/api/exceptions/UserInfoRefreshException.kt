/*
 * Unchecked exception for a failed user info call, carrying an integer code.
 */
package com.mivimex.sdk.api.exceptions

class UserInfoRefreshException(
    val code: Int,
    message: String = "User Info Call Failed"): RuntimeException(message)
