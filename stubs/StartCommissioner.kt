// Starts the program for a person to look at (not a stand-in, and not part of the test suite):
// the stand-ins of this folder on loopback, then MainActivity under Robolectric with the app's
// settings pointed at them. It adds the node stand-in to the list, waits for its poll reply and
// saves what the screen shows to target/commissioner.png. Run it with the README's start command.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import dk.mo2.commissioner.MainActivity
import dk.mo2.commissioner.vm.CommissionerStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartCommissioner {
    @Test fun start() {
        val node = NodeStub("127.0.0.2", shortName = "Node A").start()
        val remote = NodeStub("127.0.0.3", shortName = "Remote B").start()
        val gateway = GatewayStub(listOf("127.0.0.3" to "Remote B")).start()
        val relay = RelayStub("127.0.0.9") { gateway.tokens.containsKey(it) }.start()
        System.setProperty("commissioner.localIPv4", "127.0.0.1")
        System.setProperty("commissioner.gateway", gateway.base)
        System.setProperty("commissioner.relay", relay.base)
        System.setProperty("commissioner.install", gateway.base)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[CommissionerStore::class.java].addNode(node.ip) }
            val deadline = System.currentTimeMillis() + 10_000
            var online = false
            while (!online && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
                scenario.onActivity { online = ViewModelProvider(it)[CommissionerStore::class.java].nodes.value.any { n -> n.reachable } }
            }
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/commissioner.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Node list shown; node stand-in online: $online. Screenshot: target/commissioner.png")
        }
        listOf(node::close, remote::close, gateway::close, relay::close).forEach { it() }
    }
}
