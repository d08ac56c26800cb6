/*
 * Drives the singleton MessengerClient against TabletHub servers on local ports, plus a plain
 * WebSocket Peer playing the PC. NSD discovery is simulated by calling the client's discovery and
 * resolve listeners through Robolectric's NSD shadow. All tests share one client, so setUp records
 * the chat length in seen, and awaitLine only looks at newer lines. tearDown clears pins,
 * preferences and the hub list, stops this test's hubs and waits for the disconnect, so each test
 * starts without a connection. Every wait uses a 15 s timeout, so a missing state fails the test
 * instead of hanging it.
 */
package com.dalvevel.templecast.messenger

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Chat
import com.dalvevel.templecast.net.ChatRead
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.Protocol
import com.dalvevel.templecast.stubs.TabletHub
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The client's jobs against the tablet-hub stand-in; MessengerClient starts once, so they share one class. */
@RunWith(RobolectricTestRunner::class)
class MessengerClientTest {
    companion object {
        // Robolectric clears its NSD shadow after each test: the client's listeners are kept from the first.
        var hubListener: NsdManager.DiscoveryListener? = null
        /**
         * This holds the listener for the PC service type; hubListener holds the one for hubs.
         */
        var pcListener: NsdManager.DiscoveryListener? = null
    }

    private val client = MessengerClient
    private val http = HttpClient(CIO) { install(WebSockets) }
    private val hubs = mutableListOf<TabletHub>()
    private var seen = 0
    private val nsd get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))

    @Before
    fun setUp() {
        client.start(RuntimeEnvironment.getApplication())
        if (hubListener == null) {
            hubListener = nsd.getDiscoveryListeners("_templecast._tcp.")!!.single()
            pcListener = nsd.getDiscoveryListeners("_templecastpc._tcp.")!!.single()
        }
        // The client's chat list still holds lines from earlier tests, so only lines after this
        // count are examined.
        seen = client.chat.value.size
    }

    @After
    fun tearDown() {
        client.manualIp.value = null
        client.preferredHub.value = null
        client.hubs.value = emptyList()
        hubs.forEach { it.server.stop(0, 0) }
        // Waiting for the disconnect stops a connection from this test from leaking into the next
        // one.
        await(client.connected) { !it }
    }

    private fun <T> await(flow: Flow<T>, ok: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { flow.first(ok) } }
    private fun awaitLine(ok: (MessengerClient.Line) -> Boolean) = await(client.chat) { it.drop(seen).any(ok) }
    /**
     * Port 0 lets the system pick a free port. TabletHub.port then reads the port that was
     * actually bound.
     */
    private fun hub(port: Int = 0) = TabletHub(port).also { it.server.start(); hubs += it }

    /** The PC, online at a hub that the client reaches by its pinned address. */
    private fun pcAtPinnedHub(): Peer {
        val hub = hub()
        client.manualIp.value = "127.0.0.1:${hub.port}"
        // Waiting for pcOnline shows that the PC's Hello reached the hub and that the client has
        // seen the resulting participant list.
        return Peer(hub, "pc").also { await(client.pcOnline) { it } }
    }

    /** A plain WebSocket client at the hub, such as the PC, that says Hello with its role. */
    private inner class Peer(hub: TabletHub, role: String) {
        val session = runBlocking { http.webSocketSession(host = "127.0.0.1", port = hub.port, path = "/cast") }
        /**
         * Frames that are not text, and text that decodes to no known message, are dropped.
         */
        val received = session.incoming.receiveAsFlow().mapNotNull { (it as? Frame.Text)?.let { f -> Protocol.decode(f.readText()) } }
        inline fun <reified T> next(): T = runBlocking { withTimeout(15_000) { received.filterIsInstance<T>().first() } }
        /**
         * The property initializers run first, so the session exists when Hello is sent. For role
         * "pc" this sends Hello("pc", "PC", "pc-1").
         */
        init { send(Hello(role, role.uppercase(), "$role-1")) }
        fun send(m: CastMessage) = runBlocking { session.send(Frame.Text(Protocol.encode(m))) }
        fun close() = runBlocking { session.close() }
    }

    private fun service(name: String, type: String) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    private fun resolve(info: NsdServiceInfo, port: Int) = nsd.getResolveListeners(info)!!.last().onServiceResolved(
        service(info.serviceName, info.serviceType).apply { host = InetAddress.getByName("127.0.0.1"); this.port = port })

    @Test
    fun discoveredHubIsJoinedAndLeavesWhenLost() {
        val hub = hub()
        val info = service("Tablet", "_templecast._tcp.")
        hubListener!!.onServiceFound(info)
        resolve(info, hub.port)
        await(client.connectedHub) { it == "Tablet" }
        hubListener!!.onServiceLost(info)
        // Losing the service removes the hub from the list.
        assertEquals(emptyList<MessengerClient.Hub>(), client.hubs.value)
    }

    @Test
    fun failedResolveIsRetriedAfterBackoff() {
        val info = service("Slow tablet", "_templecast._tcp.")
        hubListener!!.onServiceFound(info)
        nsd.getResolveListeners(info)!!.single().onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
        // At 1100 ms only the failed attempt's listener is present, so no retry has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(1, nsd.getResolveListeners(info)!!.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // By 1200 ms a second listener is registered, and it is the one resolved here. Nothing
        // listens on port 1; only the hub list is checked.
        resolve(info, 1)
        assertEquals(listOf(MessengerClient.Hub("Slow tablet", "127.0.0.1", 1)), client.hubs.value)
    }

    @Test
    fun pcServiceSetsAndClearsEndpoint() {
        val info = service("PC", "_templecastpc._tcp.")
        pcListener!!.onServiceFound(info)
        resolve(info, 9000)
        // The PC endpoint is the resolved host and port as a pair.
        assertEquals("127.0.0.1" to 9000, client.pcEndpoint.value)
        pcListener!!.onServiceLost(info)
        assertNull(client.pcEndpoint.value)
    }

    @Test
    fun pinnedHostConnectsOnDefaultPort() {
        // The hub runs on 8765 because a pin with no port is expected to connect on that port.
        hub(8765)
        client.manualIp.value = "127.0.0.1"
        awaitLine { it.text == "Connected to Manual · 127.0.0.1 — route picker below chooses who sees messages." }
    }

    @Test
    fun failedHubIsTriedLast() {
        val live = hub()
        client.hubs.value = listOf(MessengerClient.Hub("Dead", "127.0.0.2", live.port), MessengerClient.Hub("Live", "127.0.0.1", live.port))
        await(client.connectedHub) { it == "Live" }
    }

    @Test
    fun chatFromPcArrivesAndParticipantsTellPcOnline() {
        val pc = pcAtPinnedHub()
        // UNDISPATCHED starts first() at once on this thread, so it is already collecting before
        // the PC sends.
        val incoming = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { client.incomingChat.first() }
        pc.send(Chat("PC", "hello", 1, "messenger", "pc", "c1"))
        val line = MessengerClient.Line("PC", "hello", false, "c1")
        awaitLine { it == line }
        assertEquals(line, runBlocking { withTimeout(15_000) { incoming.await() } })
        // When the session closes, the hub drops the PC and sends a new list, which must turn
        // pcOnline false.
        pc.close()
        await(client.pcOnline) { !it }
    }

    @Test
    fun sentChatReachesPcAndReceiptsMarkIt() {
        val pc = pcAtPinnedHub()
        // The blank text must send nothing. This test checks that by expecting "hi" as the first
        // Chat the PC receives and the only new "Me" line.
        client.send(" ", "pc")
        client.send("hi", "pc")
        val chat = pc.next<Chat>()
        assertEquals("hi", chat.text)
        assertEquals(listOf("hi"), client.chat.value.drop(seen).filter { it.sender == "Me" }.map { it.text })
        // The hub answers with one ChatDelivered for each recipient, here only "pc".
        awaitLine { it.id == chat.id && it.deliveredBy == setOf("pc") }
        // The hub forwards this read receipt to the peer that sent the chat with that id.
        pc.send(ChatRead(chat.id, "pc"))
        awaitLine { it.id == chat.id && it.readBy == setOf("pc") }
    }

    @Test
    fun linesAddedFromManyThreadsAreAllKept() {
        List(4) { thread { repeat(500) { client.send("x", "tablet") } } }.forEach { it.join() }
        // Each send is expected to add two lines, the user's line and the System notice, because
        // no hub is connected here. Example: 4 threads × 500 sends × 2 = 4000 new lines; any lost
        // concurrent update makes the count fall short.
        assertEquals(seen + 4 * 500 * 2, client.chat.value.size)
    }

    @Test
    fun markReadSendsChatReadOnce() {
        val pc = pcAtPinnedHub()
        for (id in listOf("r1", "r2")) {
            pc.send(Chat("PC", id, 1, "messenger", "pc", id))
            awaitLine { it.id == id }
            client.markRead()
            // The second call must not send again. If it did, next() in the r2 round would receive
            // ChatRead r1 and the assertion would fail.
            client.markRead()
            assertEquals(ChatRead(id, "messenger"), pc.next<ChatRead>())
        }
    }

    @Test
    fun selectHubLeavesForTheChosenHubAndTheWatcherForOneFoundLater() {
        val (a, b, c) = List(3) { hub() }
        client.hubs.value = listOf(MessengerClient.Hub("A", "127.0.0.1", a.port), MessengerClient.Hub("B", "127.0.0.1", b.port))
        await(client.connectedHub) { it == "A" }
        // Choosing a listed hub moves the connection to it.
        client.selectHub("B")
        await(client.connectedHub) { it == "B" }
        // "C" is not listed yet, so the client goes back to "A", the first listed hub.
        client.selectHub("C")
        await(client.connectedHub) { it == "A" }
        // "C" is still the chosen hub, so once it appears in the list the client moves to it.
        client.hubs.value += MessengerClient.Hub("C", "127.0.0.1", c.port)
        await(client.connectedHub) { it == "C" }
    }
}
