/*
 * Declares a serializable sealed root type for cast messages.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.Serializable

@Serializable
sealed interface CastMessage
