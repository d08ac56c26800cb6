package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chat with [id] was read by the role [by].
 */
@Serializable @SerialName("read") data class ChatRead(val id: String, val by: String) : CastMessage
