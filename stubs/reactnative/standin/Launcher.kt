// Starts the app outside a device and does Android's part, no more: Robolectric creates
// MainApplication from the manifest and takes MainActivity to resumed. It prints what the host
// received and the start record of the current run log. Run: see README.md.
package standin

import com.ixrevo.monkeyai.AppLogs
import com.ixrevo.monkeyai.MainActivity
import com.ixrevo.monkeyai.MainApplication
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val host = app.reactHost as StandInReactHost
    println("native modules: " + host.context.moduleNames().joinToString())
    println("view managers: " + host.context.viewManagerNames().joinToString())
    println("main component: " + host.surfaces.joinToString())
    val log = File(File(app.filesDir, "app-logs"), AppLogs.currentName())
    println("run log: " + log.readLines().first { "\"app.start\"" in it })
  }
}
