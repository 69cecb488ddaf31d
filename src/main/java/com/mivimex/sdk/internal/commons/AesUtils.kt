/*
 * Generates 256-bit AES keys and builds AES/GCM/NoPadding ciphers for callers. generateSecretKey
 * seeds a KeyGenerator with a SHA1PRNG SecureRandom and copies the generated key's bytes into a
 * SecretKeySpec. The two aesCipher overloads differ only in whether an IV is passed to
 * Cipher.init. Each call returns a new Cipher, so no cipher state is shared between callers.
 */
package com.mivimex.sdk.internal.commons

import com.mivimex.sdk.api.exceptions.EncryptionException

import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val TAG = "AesUtils"

private const val SECURE_RANDOM_ALGORITHM = "SHA1PRNG"

private const val KEY_SIZE = 256

class AesUtils {
    companion object {
        @Throws(EncryptionException::class)
        fun generateSecretKey(): SecretKeySpec {

            try {
                // Any failure here, from a missing algorithm to key generation, is rethrown as
                // EncryptionException, so callers need to catch only that type.
                val secureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM)
                val keyGenerator = KeyGenerator.getInstance("AES")
                keyGenerator.init(KEY_SIZE, secureRandom)
                val secretKey: SecretKey = keyGenerator.generateKey()

                return SecretKeySpec(secretKey.encoded, "AES")
            } catch (e: Exception) {
                throw EncryptionException(e)
            }
        }

        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
            InvalidKeyException::class)
        /**
         * Without an IV, the provider picks one in encrypt mode. The caller must read it from
         * cipher.iv to decrypt later.
         */
        fun aesCipher(mode: Int, secretKey: Key) : Cipher {
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            cipher.init(mode, secretKey)

            return cipher
        }

        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
            InvalidKeyException::class,
            java.security.InvalidAlgorithmParameterException::class)
        /**
         * To decrypt, pass the same key and IV that were used to encrypt.
         */
        fun aesCipher(mode: Int, secretKey: Key, iv: IvParameterSpec) : Cipher {
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            cipher.init(mode, secretKey, iv)

            return cipher
        }

        private const val CIPHER_ALGORITHM = "AES/GCM/NoPadding"
    }
}
