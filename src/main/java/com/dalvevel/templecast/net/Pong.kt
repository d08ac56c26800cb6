/*
 * Serializable "pong" CastMessage carrying a time t and a client time.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("pong") data class Pong(val t: Long, val clientTime: Long) : CastMessage
