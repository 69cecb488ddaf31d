/*
 * Carries one encrypted payload: Base64 data, the RSA-wrapped AES key and IV, and the alias stored
 * as key_name.
 */
package com.mivimex.sdk.internal.crypto

import com.google.gson.annotations.SerializedName

internal const val KEY_NAME = "key_name"

data class EncryptResponse(
    @SerializedName(KEY_NAME) val keyName: String?,
    val data: String,
    val key: String,
    val iv: String
)
