/*
 * Provider name plus the preference keys and key-store aliases under which TokensUtil stores and
 * encrypts the access and refresh tokens.
 */
package com.mivimex.sdk.internal.commons

interface KeyStoreConstants {
    companion object {

        const val KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore"

        const val ACCESS_TOKEN_KEY = "AccessTokenKey"

        const val REFRESH_TOKEN_KEY = "RefreshTokenKey"

        const val ACCESS_TOKEN_ALIAS = "AccessTokenAlias"

        const val REFRESH_TOKEN_ALIAS = "RefreshTokenAlias"
    }
}
