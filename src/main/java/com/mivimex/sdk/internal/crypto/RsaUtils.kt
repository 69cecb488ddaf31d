/*
 * Wraps Android keystore RSA work: making a 2048-bit key pair under an alias, reading its public
 * key from the certificate and its private key from the entry, and building an RSA/ECB/PKCS1
 * cipher. Keys are found by alias alone, so generateKeys must run before either getter can return
 * a key for a new alias. Keystore failures are rethrown as EncryptionException, while rsaCipher
 * lets its errors pass unchanged.
 */
package com.mivimex.sdk.internal.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.mivimex.sdk.api.exceptions.EncryptionException
import com.mivimex.sdk.internal.commons.KeyStoreConstants
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher

/**
 * Modulus length in bits. With PKCS#1 v1.5 padding, one doFinal can encrypt at most 256 − 11 = 245
 * bytes.
 */
internal const val KEY_SIZE = 2048

class RsaUtils private constructor() {
    companion object {
        fun generateKeys(alias: String) {
            try {
                val keyPairGenerator: KeyPairGenerator =
                    KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA,
                        KeyStoreConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE
                    )

                // ECB with PKCS1 padding is what the key is authorized for, and it matches the
                // transformation that rsaCipher builds.
                val specBuilder = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setKeySize(KEY_SIZE)

                keyPairGenerator.initialize(specBuilder.build())
                // The returned pair is discarded; the provider has already stored it under the
                // alias, where the getters look it up.
                keyPairGenerator.generateKeyPair()
            } catch (exception: Exception) {
                throw EncryptionException(exception = exception)
            }
        }

        fun getPublicKey(alias: String): PublicKey {
            try {
                val keystore = KeyStore.getInstance(KeyStoreConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE)
                // load(null) must run before any lookup; the Android keystore takes no stream or
                // password.
                keystore.load(null)
                val certificate = keystore.getCertificate(alias)
                // getCertificate returns null for an unknown alias, so this access throws and ends
                // up as EncryptionException.
                return certificate.publicKey
            } catch (e: Exception) {
                throw EncryptionException(exception = e)
            }
        }

        fun getPrivateKeyEntry(
            alias: String
        ): PrivateKey? {
            try {
                val keyStore: KeyStore =
                    KeyStore.getInstance(KeyStoreConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE).apply {
                        load(null)
                    }
                // Yields null instead of throwing when the alias is absent or holds a different
                // kind of entry.
                return (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
            } catch (exception: Exception) {
                throw EncryptionException(exception = exception)
            }
        }

        /**
         * The transformation mirrors the generation spec; exceptions from getInstance or init
         * reach the caller without wrapping.
         */
        fun rsaCipher(mode: Int, key: Key?): Cipher {
            val rsaCipher = Cipher.getInstance(
                "${KeyProperties.KEY_ALGORITHM_RSA}/${KeyProperties.BLOCK_MODE_ECB}/${KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1}"
            ) // get the instance of RSA
            rsaCipher.init(mode, key) // initialize the RSA Cipher
            return rsaCipher
        }
    }
}
