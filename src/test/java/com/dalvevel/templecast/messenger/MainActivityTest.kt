/*
 * Runs the real activity under Robolectric and reads the Compose semantics tree directly to check
 * the first screen. It then types a message, presses Send and checks the result. No hub is started
 * here, so sending must still add the user's line and report that the message was not sent.
 */
package com.dalvevel.templecast.messenger

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsScreenAndSendWithoutHubSaysNotSent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Templecast Messenger", activity.getString(R.string.app_name))
        // The Compose host is the first child of the content view. Its first child is cast to
        // ViewRootForTest to reach the semantics owner.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = content.getChildAt(0) as ViewRootForTest
        // This is a pre-order walk of the unmerged tree, so parents come before their children and
        // every nested node is included.
        fun nodes(n: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
            listOf(n) + n.children.flatMap { nodes(it) }
        fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString()
        fun texts() = nodes().mapNotNull(::text)
        // This returns every node whose subtree holds that exact text. That way the text field
        // qualifies through its "Message" label, even though the label node has no SetText action.
        fun withText(text: String) = nodes().filter { n -> nodes(n).any { text(it) == text } }
        assertTrue(texts().contains("Connecting…"))

        withText("Message").first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("hello"))
        withText("Send").first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        root.view.requestLayout() // drawing, which lays out Compose's changes, does not run here
        // Idling the main looper runs the recomposition and layout queued by the actions, so
        // texts() sees the new lines.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(texts().contains("Me: hello"))
        // With no hub connected, send still records the user's line and then adds this System
        // notice.
        assertTrue(texts().contains("System: Not sent — still connecting to the tablet. Try again in a moment."))
    }
}
