package app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/** Waits in real time (network replies come from another thread) until [text] is on screen. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
        check(System.currentTimeMillis() < end) { "\"$text\" not shown within $timeoutMs ms: " + onRoot().printToString() }
        Thread.sleep(20)
    }
}
