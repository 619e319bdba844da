// The start: runs both stand-ins on this machine and MainActivity under Robolectric, the app's
// host here, then prints what the first screen shows. `mvn -B test-compile exec:exec@start` runs it.
package stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.elrilia.mobile.MainActivity
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() = println(rule.onRoot().printToString())
}

fun main() {
    RelayBoardStub().use { board ->
        CloudServerStub().use { server ->
            board.start()
            server.start()
            println("Relay board stand-in at ${board.baseUrl}, server stand-in at ${server.url}")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
