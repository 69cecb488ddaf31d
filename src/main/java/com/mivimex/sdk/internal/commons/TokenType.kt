/*
 * Chooses which token, access or refresh, TokensUtil reads or stores.
 */
package com.mivimex.sdk.internal.commons

internal enum class TokenType {
    ACCESS_TOKEN,
    REFRESH_TOKEN
}
