package com.mivimex.sdk.internal.crypto

import com.google.gson.annotations.SerializedName

/**
 * Wire form of one encrypted message, serialized to JSON by Gson. The data, key and iv fields each
 * hold NO_WRAP Base64 text.
 */
data class EncryptResponse(
    @SerializedName(KEY_NAME) val keyName: String?,
    val data: String,
    val key: String,
    val iv: String
)
