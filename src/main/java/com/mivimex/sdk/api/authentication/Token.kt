/*
 * Token string with an optional expiry value. A null expiredAt leaves the expiry unset.
 */
package com.mivimex.sdk.api.authentication

data class Token(val value: String, val expiredAt: Long?)
