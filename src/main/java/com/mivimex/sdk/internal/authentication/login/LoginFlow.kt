package com.mivimex.sdk.internal.authentication.login

/**
 * Connectis SDK broker login flow type
 */
enum class LoginFlow {
    /**
     * Selects how LoginActivity starts authorization; anything but APP_TO_APP uses
     * startActivityForResult directly.
     */
    WEB,
    APP_TO_APP
}
