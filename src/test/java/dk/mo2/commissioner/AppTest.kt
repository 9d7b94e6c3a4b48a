package dk.mo2.commissioner

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import dk.mo2.commissioner.vm.CommissionerStore
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GatewayStub
import stubs.NodeStub
import stubs.RelayStub

/**
 * The stand-ins of stubs/ on loopback: a local node (127.0.0.2), a remote node (127.0.0.3) that
 * the gateway lists, the gateway and the relay; the app's settings point at them.
 */
class Rig : ExternalResource() {
    val node = NodeStub("127.0.0.2", shortName = "Node A")
    val remote = NodeStub("127.0.0.3", shortName = "Remote B")
    val gateway = GatewayStub(listOf("127.0.0.3" to "Remote B"))
    lateinit var relay: RelayStub

    override fun before() {
        // Robolectric makes a new Application for each test, but the view-model factory keeps the
        // first one in a static field: drop it so the store gets this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        node.start(); remote.start(); gateway.start()
        relay = RelayStub("127.0.0.9") { gateway.tokens.containsKey(it) }.start()
        System.setProperty("commissioner.localIPv4", "127.0.0.1")
        System.setProperty("commissioner.gateway", gateway.base)
        System.setProperty("commissioner.relay", relay.base)
        System.setProperty("commissioner.install", gateway.base)
    }

    override fun after() { node.close(); remote.close(); gateway.close(); relay.close() }
}

/** MainActivity under Robolectric against the [Rig]; helpers tap and type as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule(order = 0) val rig = Rig()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** The activity's own view model, the one the screens use. */
    val store: CommissionerStore get() = ViewModelProvider(ui.activity)[CommissionerStore::class.java]

    fun waitUntil(ms: Long = 30_000, cond: () -> Boolean) = ui.waitUntil(ms, cond)
    fun seen(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String, ms: Long = 30_000) = ui.waitUntil(ms) { seen(text) }
    fun tap(text: String, index: Int = 0) { waitText(text); click(ui.onAllNodesWithText(text)[index]) }

    /** Scrolls the element into view where it sits in a scrolling container, then clicks it. */
    fun click(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick(); ui.waitForIdle()
    }
    fun back() { ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.waitForIdle() }
    fun type(label: String, value: String) {
        ui.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(value)
    }

    /** Taps the clickable element whose only text is [text], inside a dialog or outside all dialogs. */
    fun tapOnly(text: String, inDialog: Boolean = false) {
        val only = SemanticsMatcher("only text '$text'") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(text)
        } and hasClickAction()
        val m = if (inDialog) only and hasAnyAncestor(isDialog()) else only and !hasAnyAncestor(isDialog())
        ui.waitUntil(30_000) { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        click(ui.onAllNodes(m)[0])
    }

    /** The node stand-in as the store lists it, and its first RDM device's UID. */
    fun bus() = store.nodes.value.first { it.ip == rig.node.ip } to store.uidsByNode.value.getValue(rig.node.ip)[0].uid

    /** Adds the local node stand-in by its IP, waits for its poll reply, and opens it. */
    fun openNode() {
        type("Node IP", rig.node.ip); tap("Add"); waitText("Online")
        tap("Node A"); waitText("Device 1")
    }

    /** Opens a bus (0 or 1) or DMX from the first device card's Open menu. */
    fun open(item: String) { tap("Open"); tap(item) }
}
