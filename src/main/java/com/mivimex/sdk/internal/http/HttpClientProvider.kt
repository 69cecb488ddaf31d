package com.mivimex.sdk.internal.http

import okhttp3.OkHttpClient

/**
 * The one OkHttpClient the SDK uses. It follows no redirects: HttpClientTask reads the location
 * of the broker's 302 itself.
 */
object HttpClientProvider {
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun getHttpClient(): OkHttpClient = httpClient
}
