package com.dalvevel.templecast.net

import kotlinx.serialization.json.Json

/**
 * JSON frames of [CastMessage]; the "type" field names each message's kind by its serial name.
 */
object Protocol {
    fun encode(m: CastMessage): String = Json.encodeToString(CastMessage.serializer(), m)

    /** Null for a frame that is no known message, so a reader can skip it. */
    fun decode(text: String): CastMessage? =
        runCatching { Json.decodeFromString(CastMessage.serializer(), text) }.getOrNull()
}
