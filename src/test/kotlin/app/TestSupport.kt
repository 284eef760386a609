package app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.SystemClock
import app.account.MainViewModel
import app.near.KeyVault
import app.near.WalletAccount
import app.storage.AppStorage
import chain.tx.Ed25519Key
import com.melsavan.near.nfc.HaloHceService
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import com.melsavan.near.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.Phone
import stubs.TestnetStandIn

/** A phone with the testnet stand-in, and the steps a user takes on MainActivity. */
abstract class AppTest(private val screenLock: Boolean = false) {
    @get:Rule val compose = createEmptyComposeRule()
    val chain = TestnetStandIn.start()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun phone() = Phone.prepare(screenLock)

    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        chain.close()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    val vm: MainViewModel get() { var model: MainViewModel? = null; scenario.onActivity { model = it.viewModel }; return model!! }

    val clipboard: String get() = Phone.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Waits in real time (network replies come from another thread) until [text] is on screen. */
    fun awaitText(text: String, timeoutMs: Long = 10_000) {
        // Counted in sleeps: the phone's clock only moves when the test lets time pass.
        repeat((timeoutMs / 20).toInt()) {
            compose.waitForIdle()
            if (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
        }
        throw IllegalStateException("\"$text\" not shown within $timeoutMs ms: " + compose.onRoot().printToString())
    }

    /** The first text on screen that starts with [prefix]. */
    fun textStartingWith(prefix: String): String {
        awaitText(prefix)
        return compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.first { it.startsWith(prefix) }
    }

    fun assertGone(text: String) {
        compose.waitForIdle()
        check(compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) { "\"$text\" is still shown" }
    }

    /** Taps what shows [text]; [index] picks among several, -1 the last. */
    fun tap(text: String, index: Int = 0) {
        awaitText(text)
        val nodes = compose.onAllNodes(hasText(text))
        val node = nodes[if (index < 0) nodes.fetchSemanticsNodes().size + index else index]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** The texts of the nodes that [matcher] picks, in screen order. */
    fun texts(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text }

    fun type(label: String, text: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(text)

    /** An account saved on this phone earlier: its key in the vault, the list, the card service on. */
    fun storeAccounts(vararg accounts: Pair<String, Ed25519Key>) {
        Phone.keyStore.authenticatedAt = SystemClock.elapsedRealtime()
        accounts.forEach { (id, key) -> KeyVault(Phone.context).saveKeyPair(id, key) }
        AppStorage(Phone.context).saveAccounts(accounts.map { (id, key) -> WalletAccount(id, key.toPublicKeyString(), "secret", null) })
        Phone.context.packageManager.setComponentEnabledSetting(ComponentName(Phone.context, HaloHceService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /** Lets [seconds] of phone time pass, then real time for the replies that are due. */
    fun passTime(seconds: Long) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
    }

    fun answerPrompt(answer: String) {
        var waited = 0
        while (!Phone.promptShowing) { check(waited++ < 500) { "no prompt: " + compose.onRoot().printToString() }; compose.waitForIdle(); Thread.sleep(20) }
        Phone.answerPrompt(answer)
    }
}
