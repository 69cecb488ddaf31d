/*
 * Holds the login flow's shared state as process-wide companion fields. setParameters stores the
 * configuration, context, delegate and optional error delegate, and the login code reads them back
 * through accessors. Each required accessor throws a typed exception when its value was never set,
 * instead of returning null. The context is kept only through a WeakReference, so reading it fails
 * once it has been collected.
 */
package com.mivimex.sdk.internal.authentication.login

import android.content.Context
import com.mivimex.sdk.api.authentication.AuthenticationResponseDelegate
import com.mivimex.sdk.api.authentication.ErrorResponseDelegate
import com.mivimex.sdk.api.authentication.Token
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration
import com.mivimex.sdk.api.exceptions.ConnectisSDKConfigurationException
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException
import java.lang.ref.WeakReference

/**
 * Messages for the exceptions thrown by the accessors below when a value is missing.
 */
private const val CONFIGURATION_ERROR = "ConnectisSDKConfiguration is not set!"

private const val REFRESH_TOKEN_ERROR = "Refresh token is not set!"

private const val ACCESS_TOKEN_ERROR = "Access token is not set!"

private const val DELEGATE_ERROR = "Delegate is not set!"

private const val CONTEXT_ERROR = "Context is not set!"

class LoginServiceParameters {
    companion object {
        /**
         * Weakly held, so the stored context can still be garbage-collected while this object
         * keeps it.
         */
        private var contextReference: WeakReference<Context>? = null
        private var storedConnectisSDKConfiguration: ConnectisSDKConfiguration? = null
        private var storedRefreshToken: Token? = null
        private var storedAccessToken: Token? = null
        private var storedDelegate: AuthenticationResponseDelegate? = null

        /**
         * Stays nullable with no throwing getter, so callers must handle its absence themselves.
         */
        var errorDelegate: ErrorResponseDelegate? = null

        fun setParameters(
            connectisSDKConfiguration: ConnectisSDKConfiguration,
            context: Context,
            delegate: AuthenticationResponseDelegate,
            errorDelegate: ErrorResponseDelegate?
        ) {

            // Each assignment goes through the property setter, which writes the matching private
            // backing field.
            this.connectisSDKConfiguration = connectisSDKConfiguration
            this.delegate = delegate
            this.context = context
            this.errorDelegate = errorDelegate
        }

        /**
         * Unlike the other accessors, a missing configuration raises
         * ConnectisSDKConfigurationException rather than ResourceNotFoundException.
         */
        var connectisSDKConfiguration: ConnectisSDKConfiguration
            get() = storedConnectisSDKConfiguration
                ?: throw ConnectisSDKConfigurationException(CONFIGURATION_ERROR)
            set(value) {
                storedConnectisSDKConfiguration = value
            }

        /**
         * Neither token is set by setParameters, so each must be assigned before it is read.
         */
        var refreshToken: Token
            get() = storedRefreshToken
                ?: throw ResourceNotFoundException(REFRESH_TOKEN_ERROR)
            set(value) {
                storedRefreshToken = value
            }

        var accessToken: Token
            get() = storedAccessToken
                ?: throw ResourceNotFoundException(ACCESS_TOKEN_ERROR)
            set(value) {
                storedAccessToken = value
            }

        var delegate: AuthenticationResponseDelegate
            get() = storedDelegate
                ?: throw ResourceNotFoundException(DELEGATE_ERROR)
            set(value) {
                storedDelegate = value
            }

        var context: Context
            get() {
                // If the context was never set, the !! throws NullPointerException; if it was set
                // but later collected, ResourceNotFoundException is thrown.
                return contextReference!!.get()
                    ?: throw ResourceNotFoundException(CONTEXT_ERROR)
            }
            set(value) {
                contextReference = WeakReference(value)
            }
    }
}
