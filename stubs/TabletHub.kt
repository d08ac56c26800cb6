// Stand-in for the tablet hub, another program that these machines lack: a small working replacement,
// written from what MessengerClient sends and expects. A WebSocket server at /cast on 127.0.0.1 that
// keeps the participant list, relays chats by route and sends receipts.
package com.dalvevel.templecast.stubs

import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Chat
import com.dalvevel.templecast.net.ChatDelivered
import com.dalvevel.templecast.net.ChatRead
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.Participant
import com.dalvevel.templecast.net.Participants
import com.dalvevel.templecast.net.Protocol
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

class TabletHub(port: Int = 8765) {
    private class Peer(val session: DefaultWebSocketServerSession) {
        var who: Participant? = null
        suspend fun send(m: CastMessage) = session.send(Frame.Text(Protocol.encode(m)))
    }

    private val peers = ConcurrentHashMap.newKeySet<Peer>()
    private val senders = ConcurrentHashMap<String, Peer>()

    private suspend fun sendList() {
        val list = Participants(peers.mapNotNull { it.who })
        peers.forEach { runCatching { it.send(list) } }
    }

    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/cast") {
                val me = Peer(this)
                peers += me
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        when (val m = Protocol.decode(frame.readText())) {
                            is Hello -> { me.who = Participant(m.role, m.name, online = true); sendList() }
                            is Chat -> {
                                senders[m.id] = me
                                for (p in peers) {
                                    val role = p.who?.role ?: continue
                                    if (p === me || (m.to != "all" && m.to != role)) continue
                                    p.send(m)
                                    me.send(ChatDelivered(m.id, role))
                                }
                            }
                            is ChatRead -> senders[m.id]?.send(m)
                            else -> {}
                        }
                    }
                } finally {
                    peers -= me
                    sendList()
                }
            }
        }
    }

    /** The port it listens on, once started. */
    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }
}

fun main(args: Array<String>) {
    TabletHub(args.firstOrNull()?.toInt() ?: 8765).server.start(wait = true)
}
