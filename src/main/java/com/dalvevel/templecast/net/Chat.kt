package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A chat message: sender name, text, time in ms, route ("all" or a role), sender role and message id.
 */
@Serializable @SerialName("chat") data class Chat(
    val from: String,
    val text: String,
    val time: Long,
    val to: String,
    val role: String,
    val id: String,
) : CastMessage
