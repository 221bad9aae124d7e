// Starts the app under Robolectric (its host here) against the stand-in API server and writes a screenshot
// of its first screen to target/screenshots/start.png: mvn -q test -Dtest=StartApp
package net.ralmevan.atomgrader.stubs

import net.ralmevan.atomgrader.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AtomStandInServer.shared()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Screenshot: " + Screenshot.write(activity, "start").absolutePath + " (API stand-in at ${server.baseUrl})")
    }
}
