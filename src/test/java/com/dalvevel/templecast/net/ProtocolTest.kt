/*
 * Checks that every message kind survives an encode-then-decode round trip unchanged, and how
 * decode handles partial or unknown frames.
 */
package com.dalvevel.templecast.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    @Test
    fun everyKindEncodesAndDecodesBack() {
        val people = listOf(Participant("pc", "PC", online = true), Participant("messenger", "Messenger", inRoom = true))
        val all = listOf(
            Hello("messenger", "Messenger", "msg-Phone-1"),
            Chat("Messenger", "hi", 5L, "pc", "messenger", "id-1"),
            ChatDelivered("id-1", "pc"),
            ChatRead("id-1", "pc"),
            Participants(people),
            Presence(listOf("pc"), people),
            Pong(1L, 2L),
            Welcome(true, 3L),
        )
        for (m in all) assertEquals(m, Protocol.decode(Protocol.encode(m)))
    }

    @Test
    fun decodingRules() {
        // A frame with only the type decodes to Presence(), so all of Presence's fields have
        // defaults.
        assertEquals(Presence(), Protocol.decode("""{"type":"presence"}"""))
        // A frame with a required field missing gives null rather than an exception. Pong below is
        // the same case.
        assertNull(Protocol.decode("""{"type":"welcome","accepted":true}"""))
        assertNull(Protocol.decode("""{"type":"pong","t":1}"""))
        // An unknown type name also gives null.
        assertNull(Protocol.decode("""{"type":"unknown"}"""))
    }
}
