/*
 * Starts the messenger client when the activity is created, then draws one Compose screen that
 * takes all of its shown state from MessengerClient's flows. Each flow is collected as Compose
 * state, so any new value redraws the header, hub chips, address field, chat list and route chips.
 * User actions go back only through the client: selectHub, manualIp, send and markRead. The screen
 * itself keeps just the chosen route and the draft text.
 */
package com.dalvevel.templecast.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client is started before setContent, so its flows are running by the time the screen
        // first collects them.
        MessengerClient.start(this)
        setContent { MessengerTheme { MessengerScreen() } }
    }
}

/** The app's only screen, bound to the flows and calls of [MessengerClient]. */
@Composable
fun MessengerScreen() {
    val hub by MessengerClient.connectedHub.collectAsState()
    val hubs by MessengerClient.hubs.collectAsState()
    val preferred by MessengerClient.preferredHub.collectAsState()
    val manualIp by MessengerClient.manualIp.collectAsState()
    val chat by MessengerClient.chat.collectAsState()
    val participants by MessengerClient.participants.collectAsState()
    // The route is kept only on this screen and starts at "all". It is passed with every send.
    var to by remember { mutableStateOf("all") }
    var text by remember { mutableStateOf("") }
    // The effect is keyed on the chat list, so it runs again each time a changed list arrives.
    // Lines that reach the screen while it is shown are marked read.
    LaunchedEffect(chat) { MessengerClient.markRead() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            // A null hub shows "Connecting…", which MainActivityTest looks for.
            Text(hub?.let { "Connected to $it" } ?: "Connecting…", style = MaterialTheme.typography.titleMedium)
            Row {
                // There is one chip per known hub. A chip is selected when its name equals the
                // preferred hub.
                hubs.forEach { h ->
                    FilterChip(h.name == preferred, { MessengerClient.selectHub(h.name) }, { Text(h.name) })
                }
            }
            // A blank entry is stored as null, which clears the pinned address. Null is shown as
            // an empty field.
            OutlinedTextField(manualIp ?: "", { MessengerClient.manualIp.value = it.ifBlank { null } },
                label = { Text("Hub address (host or host:port)") }, singleLine = true)
            // The weight makes the list take the height left over, so the route and send rows stay
            // on screen.
            LazyColumn(Modifier.weight(1f)) {
                items(chat) { line ->
                    Text("${line.sender}: ${line.text}")
                    // Receipts appear only under the user's own lines that carry an id.
                    if (line.mine && line.id.isNotEmpty()) {
                        Text("Delivered: ${line.deliveredBy.joinToString()} · Read: ${line.readBy.joinToString()}",
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Example: if MY_ROLE were "messenger" and the participants' roles were pc, messenger,
            // pc, the chips would be all and pc. The user's own role is filtered out, and
            // distinct() removes repeats.
            Row {
                (listOf("all") + participants.map { it.role }.filter { it != MessengerClient.MY_ROLE }).distinct().forEach { r ->
                    FilterChip(r == to, { to = r }, { Text(r) })
                }
            }
            Row {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Message") })
                // The draft is cleared whatever send does with it.
                Button({ MessengerClient.send(text, to); text = "" }) { Text("Send") }
            }
        }
    }
}
