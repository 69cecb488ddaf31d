package com.mivimex.sdk.internal.commons

private const val TAG = "AesUtils"

internal const val SECURE_RANDOM_ALGORITHM = "SHA1PRNG"

/**
 * Key length in bits, which gives a 32-byte AES key.
 */
internal const val KEY_SIZE = 256
