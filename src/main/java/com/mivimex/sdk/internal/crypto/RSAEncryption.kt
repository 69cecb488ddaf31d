/*
 * Encrypts text with a fresh AES key, then wraps that key and its IV with an RSA public key from
 * the Android keystore. encrypt packs the resulting EncryptResponse as JSON and then Base64, and
 * decrypt peels those layers off in reverse before decryptInternal unwraps the key and IV with the
 * private key. The alias links the two directions: it names the keystore key pair and is saved in
 * the payload, and decryption refuses a different alias. Failures from either path reach callers
 * as EncryptionException.
 */
package com.mivimex.sdk.internal.crypto

import android.util.Base64
import com.mivimex.sdk.api.exceptions.EncryptionException
import com.mivimex.sdk.api.exceptions.InvalidDecryptKeyNameException
import com.mivimex.sdk.internal.commons.AesUtils
import com.mivimex.sdk.internal.http.GsonProvider
import java.nio.charset.StandardCharsets
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reached through the shared instance only, since the constructor is private.
 */
class RSAEncryption private constructor() {
    /**
     * The AES cipher encrypts the payload, then one RSA cipher encrypts the IV and the AES key
     * bytes in turn; this works because each doFinal resets the cipher to its initialized state.
     * Any exception, keystore errors included, is rethrown as EncryptionException.
     */
    private fun encryptInternal(
        plainBytes: ByteArray,
        keyName: String
    ): EncryptResponse {
        try {
            // Creates the key pair under this alias before each encryption, so the public key read
            // next exists.
            RsaUtils.generateKeys(alias = keyName)

            val publicKey = RsaUtils.getPublicKey(alias = keyName)

            val aesSecretKey =
                AesUtils.generateSecretKey() // Generate a random AES Secret Key
            val aesCipher = AesUtils.aesCipher(
                Cipher.ENCRYPT_MODE,
                secretKey = aesSecretKey
            ) // make the Cipher

            // encrypt te plain bytes with the AES secret key
            val encryptedText =
                Base64.encodeToString(
                    aesCipher.doFinal(plainBytes),
                    Base64.NO_WRAP
                )

            val rsaCipher =
                RsaUtils.rsaCipher(
                    Cipher.ENCRYPT_MODE,
                    publicKey
                ) // Initialize the RSA Cipher
            // The IV comes from aesCipher itself; decryptInternal needs it back to rebuild the
            // IvParameterSpec.
            val encryptedIv =
                Base64.encodeToString(rsaCipher.doFinal(aesCipher.iv), Base64.NO_WRAP)
            val encryptedKey =
                Base64.encodeToString(
                    rsaCipher.doFinal(aesSecretKey.encoded),
                    Base64.NO_WRAP
                )

            // Arguments follow the constructor order (keyName, data, key, iv); decryptInternal
            // reads each back by the same field name.
            return EncryptResponse(keyName, encryptedText, encryptedKey, encryptedIv)

        } catch (exception: Exception) {
            throw EncryptionException(exception)
        }
    }

    /**
     * The caller's alias must equal the keyName stored in the payload, and a null keyName never
     * matches. The InvalidDecryptKeyNameException is thrown inside the try, so callers receive it
     * wrapped in EncryptionException.
     */
    private fun decryptInternal(
        encryptedResponse: EncryptResponse,
        keyname: String
    ): ByteArray {
        try {
            if (keyname == encryptedResponse.keyName) {
                // A missing alias yields a null key here; the cipher's init then throws, and the
                // catch wraps that error.
                val privateKey = RsaUtils.getPrivateKeyEntry(keyname)
                val rsaCipher = RsaUtils.rsaCipher(
                    Cipher.DECRYPT_MODE,
                    privateKey
                )

                // RSA decrypt the IV
                val iv = rsaCipher.doFinal(
                    Base64.decode(encryptedResponse.iv, Base64.NO_WRAP)
                )

                // RSA decrypt the AES Secret Key, then AES decrypt the data with it
                val aesSecretKey: Key = SecretKeySpec(
                    rsaCipher.doFinal(
                        Base64.decode(
                            encryptedResponse.key,
                            Base64.NO_WRAP
                        )
                    ),
                    "AES"
                )

                // The recovered IV must be passed explicitly, or the AES cipher cannot reproduce
                // the state used for encryption.
                val aesCipher: Cipher = AesUtils.aesCipher(
                    Cipher.DECRYPT_MODE,
                    secretKey = aesSecretKey,
                    IvParameterSpec(iv)
                )

                return aesCipher.doFinal(
                    Base64.decode(
                        encryptedResponse.data,
                        Base64.NO_WRAP
                    )
                )
            } else {
                throw InvalidDecryptKeyNameException(ERROR_MESSAGE)
            }
        } catch (exception: Exception) {
            throw EncryptionException(exception)
        }
    }

    /**
     * Returns unwrapped Base64 of the UTF-8 JSON of the response, so the string holds everything
     * decrypt needs except the private key.
     */
    fun encrypt(alias: String, plaintext: String): String {
        val encryptResponse = encryptInternal(plainBytes = plaintext.toByteArray(StandardCharsets.UTF_8), keyName = alias)
        val encryptResponseJson = GsonProvider.gson.toJson(encryptResponse).toByteArray(StandardCharsets.UTF_8)
        return Base64.encodeToString(encryptResponseJson, Base64.NO_WRAP)
    }
    /**
     * Reverses encrypt: Base64 decode, then parse the UTF-8 JSON into EncryptResponse, then
     * decrypt with the alias, which must match the one used to encrypt.
     */
    fun decrypt(alias: String, ciphertext: String): String {
        println(ciphertext)
        val encryptResponse = GsonProvider.gson.fromJson(String(Base64.decode(ciphertext, Base64.NO_WRAP), StandardCharsets.UTF_8), EncryptResponse::class.java)
        return String(decryptInternal(encryptedResponse = encryptResponse, keyname = alias), StandardCharsets.UTF_8)
    }
    companion object {
        private const val TAG = "RSAEncryption"
        private const val ERROR_MESSAGE = "Invalid key name"

        /**
         * The class keeps no fields, so callers of this instance share only the keystore entries.
         */
        val shared = RSAEncryption()
    }
}
