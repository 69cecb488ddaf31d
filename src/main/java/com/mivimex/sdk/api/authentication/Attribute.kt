/*
 * One named attribute, kept as a pair of name and value strings.
 */
package com.mivimex.sdk.api.authentication

data class Attribute(val name: String, val value: String)
