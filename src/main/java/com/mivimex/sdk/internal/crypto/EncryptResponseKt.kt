package com.mivimex.sdk.internal.crypto

/**
 * JSON field name for the key alias. Renaming it stops earlier messages from decoding their alias.
 */
internal const val KEY_NAME = "key_name"
