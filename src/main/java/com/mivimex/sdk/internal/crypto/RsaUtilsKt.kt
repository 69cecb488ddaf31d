package com.mivimex.sdk.internal.crypto

/**
 * RSA modulus size in bits: 2048 bits is 256 bytes, less 11 for PKCS#1 padding, which leaves 245
 * bytes per encryption.
 */
internal const val KEY_SIZE = 2048
