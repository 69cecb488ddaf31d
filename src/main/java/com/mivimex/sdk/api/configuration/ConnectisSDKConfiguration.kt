/*
 * Holds the SDK settings: issuer, clientId and redirectUri are required, the rest are optional,
 * and loginFlow defaults to WEB.
 */
package com.mivimex.sdk.api.configuration

import com.mivimex.sdk.internal.authentication.login.LoginFlow

data class ConnectisSDKConfiguration (
    val issuer: String,
    val clientId: String,
    val redirectUri: String,
    val scopes: String? = null,
    val brokerAppAcs: String? = null,
    val brokerDigidAppAcs: String? = null,
    val loginFlow: LoginFlow = LoginFlow.WEB,
)
