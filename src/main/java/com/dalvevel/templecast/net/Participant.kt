package com.dalvevel.templecast.net

import kotlinx.serialization.Serializable

/**
 * One participant of the hub: the role and name that its Hello gave, and whether it is online or in the room.
 */
@Serializable data class Participant(
    val role: String,
    val name: String,
    val online: Boolean = false,
    val inRoom: Boolean = false,
)
