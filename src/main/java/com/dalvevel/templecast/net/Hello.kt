package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sent first on every connection: the sender's role, display name and client id.
 */
@Serializable @SerialName("hello") data class Hello(val role: String, val name: String, val id: String) : CastMessage
