package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The hub's whole participant list, sent whenever it changes.
 */
@Serializable @SerialName("participants") data class Participants(val list: List<Participant>) : CastMessage
