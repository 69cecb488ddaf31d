package com.mivimex.sdk.internal.commons

private const val TAG = "AesUtils"

private const val SECURE_RANDOM_ALGORITHM = "SHA1PRNG"

/**
 * Key length in bits, which gives a 32-byte AES key.
 */
private const val KEY_SIZE = 256
