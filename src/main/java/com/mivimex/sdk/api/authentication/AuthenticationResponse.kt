/*
 * Outcome of a login. It holds either an error message with no identifier and no attributes, or a
 * name identifier with optional attributes and a null error.
 */
package com.mivimex.sdk.api.authentication

import java.util.Collections

data class AuthenticationResponse(
    val isSuccess: Boolean,
    val error: String?,
    val nameIdentifier: String?,
    val attributes: List<Attribute>
) {
    /**
     * Always sets isSuccess to false.
     */
    constructor(errorMessage: String?) : this(false, errorMessage, null, Collections.emptyList())

    constructor(
        isSuccess: Boolean,
        nameIdentifier: String,
        attributes: List<Attribute> = Collections.emptyList()
    ) : this(
        isSuccess, null, nameIdentifier, attributes
    )
}
