package com.mivimex.sdk.internal.http

import com.google.gson.Gson

/**
 * The one Gson instance the SDK uses to write and read stored tokens and encrypted messages.
 */
object GsonProvider {
    val gson: Gson = Gson()
}
