/*
 * Serializable "presence" CastMessage of roles and participants; a list missing from decoded input
 * becomes empty.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("presence") data class Presence(
    val roles: List<String> = emptyList(),
    val people: List<Participant> = emptyList(),
) : CastMessage
