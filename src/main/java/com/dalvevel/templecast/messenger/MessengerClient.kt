/*
 * Keeps a phone connected over a WebSocket to a hub that is either found by NSD or pinned by hand,
 * and mirrors the chat it relays into observable flows. Discovery listeners feed found services
 * into a resolve queue that handles one service at a time, and the results fill pcEndpoint or the
 * hubs list. connectLoop repeatedly picks a target, opens /cast, sends a Hello, then folds
 * incoming frames into chat, participants and the delivery and read sets. send and markRead add
 * local lines first and then write through whatever session is current. start must run first,
 * since it sets the context and the NSD manager that discovery and resolving read.
 */
package com.dalvevel.templecast.messenger

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Chat
import com.dalvevel.templecast.net.ChatDelivered
import com.dalvevel.templecast.net.ChatRead
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.Participant
import com.dalvevel.templecast.net.Participants
import com.dalvevel.templecast.net.Protocol
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Messenger client that connects to a tablet hub and relays chat.
 *
 * Connection target priority:
 *  1. [manualIp] — if the user has pinned a hub address.
 *  2. Hubs auto-discovered on `_templecast._tcp.`, preferring [preferredHub].
 */
object MessengerClient {
    private const val TAG = "MessengerClient"
    private const val SERVICE_TYPE = "_templecast._tcp."
    private lateinit var appContext: Context
    private var nsdMgr: NsdManager? = null
    /**
     * The supervisor job means a failing send or markRead coroutine does not cancel the connect
     * loop launched on the same scope, and all network work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    const val MY_ROLE = "messenger"
    /**
     * Built once per process from the model name with spaces removed plus the start time modulo
     * 10000, unpadded, so a model "Pixel 7" at a time ending in 0042 gives msg-Pixel7-42.
     */
    private val clientId = "msg-${(Build.MODEL ?: "phone").replace(" ", "")}-${System.currentTimeMillis() % 10000}"
    private val _chat = MutableStateFlow<List<Line>>(emptyList())
    val chat: StateFlow<List<Line>> = _chat.asStateFlow()
    /**
     * Set true once a session is open, and reset to false in connectLoop's finally block.
     */
    val connected = MutableStateFlow(false)
    /**
     * Derived only from Participants messages and cleared whenever the socket ends, so send also
     * warns while disconnected.
     */
    val pcOnline = MutableStateFlow(false)
    val participants = MutableStateFlow<List<Participant>>(emptyList())
    /**
     * Fed with tryEmit, which never suspends the reader loop; with no replay, a line emitted while
     * nobody collects is not kept here, though it still lands in chat.
     */
    val incomingChat = MutableSharedFlow<Line>(extraBufferCapacity = 8)
    /**
     * Checked and set by start, so repeated calls return early.
     */
    @Volatile private var started = false

    /** Chat line. [id] is the protocol message id (empty for system/local lines),
     *  [deliveredBy]/[readBy] track which roles received/read it. */
    data class Line(
        val sender: String,
        val text: String,
        val mine: Boolean,
        val id: String = "",
        val deliveredBy: Set<String> = emptySet(),
        val readBy: Set<String> = emptySet(),
    )

    /** Where the PC hub was resolved via NSD, or null. */
    val pcEndpoint = MutableStateFlow<Pair<String, Int>?>(null)

    /**
     * Kept at one entry per name, because a hub that is resolved again replaces its old entry.
     */
    val hubs = MutableStateFlow<List<Hub>>(emptyList())
    /**
     * Display name of the open session's target, or null between connections.
     */
    val connectedHub = MutableStateFlow<String?>(null)
    data class Hub(val name: String, val host: String, val port: Int)
    val preferredHub = MutableStateFlow<String?>(null)  // null = any discovered hub

    /**
     * Set when a connection attempt ends in an exception, so that currentTarget sorts this host
     * behind the other hubs.
     */
    @Volatile private var lastFailedHost: String? = null

    /**
     * A non-null value overrides discovery entirely, and selectHub then no longer cancels the
     * session.
     */
    val manualIp = MutableStateFlow<String?>(null)  // "host" or "host:port"

    /**
     * Services waiting to be resolved, first in first out, each with a flag that marks the PC
     * service; the lock on this queue also guards resolveRetries and resolving.
     */
    internal val resolveQueue = ArrayDeque<Pair<NsdServiceInfo, Boolean>>()
    /**
     * Counts consecutive failures per service name; the count is removed on success or after the
     * fifth failure.
     */
    internal val resolveRetries = HashMap<String, Int>()
    /**
     * True while a resolveService call is outstanding, so only one call is handed to NsdManager at
     * a time.
     */
    @Volatile internal var resolving = false
    /**
     * Null when not connected; send and markRead read it once before they launch.
     */
    @Volatile internal var session: DefaultClientWebSocketSession? = null

    /**
     * Records the preference even while a manual IP is set, so it takes effect once manualIp is
     * cleared.
     */
    fun selectHub(name: String) {
        preferredHub.value = name
        if (manualIp.value != null) return
        // Leave the current connection; connectLoop will rebuild against
        // the new preferred target. Cancelling the session ends the `webSocket { }`
        // block, which drops back to connectLoop and re-reads currentTarget().
        runCatching { session?.cancel() }
    }

    fun start(context: Context) {
        if (started) return
        started = true
        // Keeps the application context rather than the one passed in, because this object lives
        // for the whole process.
        appContext = context.applicationContext
        discover()
        scope.launch { connectLoop() }
    }

    // NsdManager rejects concurrent resolveService calls with FAILURE_ALREADY_ACTIVE.
    // Queue them, and when one fails, re-queue it after a delay.
    internal fun enqueueResolve(info: NsdServiceInfo, isPc: Boolean) {
        synchronized(resolveQueue) { resolveQueue.addLast(info to isPc) }
        // If a resolve is already in flight, drainResolve returns at once, and the new item waits
        // until that resolve's done() drains again.
        drainResolve()
    }

    /**
     * Starts at most one resolve per call, because the check of resolving and the removal from the
     * queue happen under one lock, so two callers cannot both start one.
     */
    internal fun drainResolve() {
        val mgr = nsdMgr ?: return
        val next: Pair<NsdServiceInfo, Boolean>? = synchronized(resolveQueue) {
            // Because synchronized is inline, this return leaves drainResolve itself.
            if (resolving) return
            resolveQueue.removeFirstOrNull()?.also { resolving = true }
        }
        next ?: return
        val (info, isPc) = next
        // Retry counts and hub names are keyed by the service name.
        val key = info.serviceName ?: ""
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(s: NsdServiceInfo, e: Int) {
                val n = synchronized(resolveQueue) {
                    val c = (resolveRetries[key] ?: 0) + 1
                    resolveRetries[key] = c
                    c
                }
                Log.w(TAG, "resolve failed $e for $key (attempt $n)")
                // The wait grows linearly: attempt 1 waits 1.2 s and attempt 5 waits 6 s; the
                // sixth failure resets the count and retries after 30 s, so the service keeps
                // being retried.
                if (n <= 5) {
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        enqueueResolve(info, isPc)
                    }, 1200L * n)
                } else {
                    synchronized(resolveQueue) { resolveRetries.remove(key) }
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        enqueueResolve(info, isPc)
                    }, 30000L)
                }
                // Runs right away, not after the delay, so other queued services can resolve while
                // this one waits to be queued again.
                done()
            }
            override fun onServiceResolved(s: NsdServiceInfo) {
                synchronized(resolveQueue) { resolveRetries.remove(key) }
                // A null host leaves the endpoint and the hub list untouched, but it still counts
                // as a success and clears the retry count.
                val host = s.host?.hostAddress
                if (isPc) {
                    // The name is stored so that onServiceLost clears the endpoint only for this
                    // same service.
                    if (host != null) { pcEndpoint.value = host to s.port; pcServiceName = key }
                    Log.i(TAG, "pc at $host:${s.port}")
                } else {
                    if (host != null) {
                        // A blank service name falls back to the host address as the hub name.
                        val name = key.ifBlank { host }
                        // Filtering and then appending moves a hub that resolves again to the end,
                        // so [A, B] plus a new address for A becomes [B, A], which changes the
                        // first pick in currentTarget.
                        hubs.value = hubs.value.filter { it.name != name } +
                                Hub(name, host, s.port)
                        Log.i(TAG, "tablet hub $name at $host:${s.port}")
                    }
                }
                done()
            }
            private fun done() {
                synchronized(resolveQueue) { resolving = false }
                drainResolve()
            }
        }
        // If resolveService throws, no callback will follow, so the flag is cleared here and the
        // next item is tried.
        runCatching { mgr.resolveService(info, listener) }
            .onFailure { synchronized(resolveQueue) { resolving = false }; drainResolve() }
    }

    @Volatile private var pcServiceName: String? = null

    private fun discover() {
        val mgr = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsdMgr = mgr
        // PC hub: registered under _templecastpc._tcp.
        val pcListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                enqueueResolve(info, isPc = true)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Only loss of the PC service currently resolved clears the endpoint; loss of any
                // other PC service is ignored.
                if (info.serviceName == pcServiceName) {
                    pcEndpoint.value = null
                    pcServiceName = null
                }
            }
        }
        // An error thrown here is ignored, and hub discovery below still starts.
        runCatching { mgr.discoverServices("_templecastpc._tcp.", NsdManager.PROTOCOL_DNS_SD, pcListener) }
        // Tablet hub: registered under _templecast._tcp.
        val hubListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Only services whose type contains _templecast are resolved as hubs.
                if (info.serviceType.contains("_templecast")) {
                    enqueueResolve(info, isPc = false)
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // The hub leaves the list, but an open session to it is left to end on its own.
                hubs.value = hubs.value.filter { it.name != info.serviceName }
            }
        }
        runCatching { mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, hubListener) }
    }

    /** Pick the target: manual IP first, otherwise the preferred hub, otherwise
     *  the first discovered hub, trying the last failed host last. */
    private fun currentTarget(): Triple<String, Int, String>? {
        // The port after a colon is used only if it parses, so "tab" and "tab:x" connect to 8765
        // while "tab:9000" connects to 9000.
        manualIp.value?.let { m ->
            val host = m.substringBefore(":"); val port = m.substringAfter(":", "").toIntOrNull() ?: 8765
            return Triple(host, port, "Manual · $host")
        }
        val list = hubs.value
        if (list.isEmpty()) return null
        // A preferred name that is not in the list falls through to the sorted pick.
        val h = list.firstOrNull { it.name == preferredHub.value }
            ?: list.sortedBy { it.host == lastFailedHost }.first()
        return Triple(h.host, h.port, h.name)
    }

    private suspend fun connectLoop() {
        val client = HttpClient(CIO) { install(WebSockets) }
        while (true) {
            val target = currentTarget()
            // With no target, polls every 800 ms until discovery or a manual IP supplies one.
            if (target == null) { delay(800); continue }
            val (host, port, name) = target
            try {
                client.webSocket(host = host, port = port, path = "/cast") {
                    suspend fun send(m: CastMessage) { outgoing.send(Frame.Text(Protocol.encode(m))) }
                    // Hello goes out before session is published, so send and markRead cannot
                    // write ahead of it.
                    send(Hello(role = MY_ROLE, name = "Messenger", id = clientId))

                    // Track our current session so selectHub() can cancel us from a different coroutine.
                    session = this
                    connected.value = true
                    connectedHub.value = name
                    _chat.update { it + Line("System",
                        "Connected to $name — route picker below chooses who sees messages.", true) }

                    // A child of the session, so it ends with it; every 2 s it checks whether the
                    // preferred hub has appeared and, if so, cancels the session so the outer loop
                    // reconnects to that hub.
                    val watcher = launch {
                        while (true) {
                            delay(2000)
                            val p = preferredHub.value
                            if (manualIp.value != null) continue
                            // No switch happens while a manual IP is pinned, or while the
                            // preference names this hub or a hub not yet discovered.
                            if (p != null && p != name && hubs.value.any { it.name == p }) {
                                Log.i(TAG, "preferred hub $p available — leaving $name")
                                this@webSocket.cancel()
                                break
                            }
                        }
                    }

                    // Reading ends when the hub closes the socket or when selectHub or the watcher
                    // cancels the session.
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        // Any other decoded type falls through to else and is ignored.
                        when (val m = Protocol.decode(frame.readText())) {
                            is Chat -> {
                                // Incoming lines are never mine and carry the message id, so later
                                // ChatDelivered and ChatRead messages can find them.
                                val line = Line(m.from, m.text, false, m.id)
                                _chat.update { it + line }
                                incomingChat.tryEmit(line)
                            }
                            is Participants -> {
                                participants.value = m.list
                                // The PC counts as online if any participant with role pc is
                                // online or in the room.
                                pcOnline.value = m.list.any { it.role == "pc" && (it.online || it.inRoom) }
                            }
                            is ChatDelivered -> {
                                // Adding to a set makes a repeated report from the same role
                                // change nothing.
                                _chat.update { it.map { ln ->
                                    if (ln.id == m.id) ln.copy(deliveredBy = ln.deliveredBy + m.by) else ln
                                } }
                            }
                            is ChatRead -> {
                                _chat.update { it.map { ln ->
                                    if (ln.id == m.id) ln.copy(readBy = ln.readBy + m.by) else ln
                                } }
                            }
                            else -> {}
                        }
                    }
                    watcher.cancel()
                }
            } catch (e: Exception) {
                Log.w(TAG, "ws to $name ended: ${e.message}")
                // Any exception from connecting or reading ends up here and pushes this host
                // behind the other hubs in currentTarget.
                lastFailedHost = host
            } finally {
                // Runs on every exit, so send sees no stale session and the UI flows reflect the
                // disconnect.
                session = null
                connected.value = false
                pcOnline.value = false
                connectedHub.value = null
            }
            // Waits 1 s before picking again, so a failing target is retried about once per second
            // at most.
            delay(1000)
        }
    }

    fun send(text: String, to: String) {
        if (text.isBlank()) return
        val msgId = UUID.randomUUID().toString()
        // The line keeps msgId so that receipts for it can update it, and the text is trimmed both
        // here and on the wire.
        _chat.update { it + Line("Me", text.trim(), true, msgId) }
        // Only warns, and still sends, when the route includes the PC and it is not known to be
        // online.
        if ((to == "pc" || to == "all") && !pcOnline.value) {
            _chat.update { it + Line("System",
                "PC is offline — it will NOT receive this message.", true) }
        }
        val s = session
        // When not connected, the message stays in chat as Me but is neither sent nor queued.
        if (s == null) {
            _chat.update { it +
                Line("System", "Not sent — still connecting to the tablet. Try again in a moment.", true) }
            return
        }
        scope.launch {
            // Writes through the session captured above, and a failed write leaves the line
            // without delivery marks.
            runCatching {
                s.send(Frame.Text(Protocol.encode(
                    Chat("Messenger", text.trim(), System.currentTimeMillis(), to, MY_ROLE, msgId))))
            }
        }
    }

    /** Mark all incoming, unread lines as read by this client. */
    fun markRead() {
        // Counts only lines from others that have an id and are not yet read by this role, so
        // three incoming lines, one of them already read, give two ids.
        val unread = _chat.value.filter { !it.mine && it.id.isNotBlank() && MY_ROLE !in it.readBy }
            .map { it.id }
        if (unread.isEmpty()) return
        // Marks the lines read locally before any network send, so with no session the unread
        // state is still cleared.
        _chat.update { lines -> lines.map {
            if (it.id in unread) it.copy(readBy = it.readBy + MY_ROLE) else it
        } }
        val s = session ?: return
        scope.launch {
            // Sends one ChatRead per id, and each failure is ignored on its own, so one failed
            // write does not stop the rest.
            for (id in unread) runCatching {
                s.send(Frame.Text(Protocol.encode(ChatRead(id, MY_ROLE))))
            }
        }
    }

    private fun update(id: String, block: (Line) -> Line) {
        // Blank ids are rejected, so system and local lines are never changed by id.
        if (id.isBlank()) return
        _chat.update { lines -> lines.map { if (it.id == id) block(it) else it } }
    }
}
