/*
 * Serializable "welcome" CastMessage carrying an accepted flag and a server time.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("welcome") data class Welcome(val accepted: Boolean, val serverTime: Long) : CastMessage
