package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chat with [id] reached the role [by].
 */
@Serializable @SerialName("delivered") data class ChatDelivered(val id: String, val by: String) : CastMessage
