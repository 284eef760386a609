/*
 * Stand-in for the phone and its user (a device can't be had here): starts MainActivity under
 * Robolectric with the testnet stand-in and the phone's stand-ins, then follows typed commands from
 * standard input, one a line (type "help" for the list). Started by the README's start command; not a
 * test (surefire skips it).
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.melsavan.near.MainActivity
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.test.platform.app.InstrumentationRegistry
import chain.tx.TapPayload
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

object Launch {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(RunApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var chain: TestnetStandIn
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test fun run() {
        chain = TestnetStandIn.start()
        Phone.prepare(screenLock = true)
        chain.publishAssetLinks("passkeys.example", Phone.context.packageName, Phone.signingFingerprint)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        println("MeldaVel is running. Type \"help\" for the commands.")
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            try {
                execute(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (e: Throwable) {
                println("! ${e.message ?: e}")
            }
        }
        scenario.close()
        chain.close()
    }

    private fun execute(command: String, arg: String) {
        when (command) {
            "help" -> println(HELP)
            "show" -> show()
            "tap" -> { click(arg); settle(); show() }
            "type" -> {
                val label = arg.substringBefore(':').trim()
                compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(arg.substringAfter(':', "").trim())
                settle()
            }
            "back" -> { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle(); show() }
            "shot" -> shot(arg.ifEmpty { "target/screenshots/app.png" })
            "wait" -> {
                val ms = (arg.toDouble() * 1000).toLong()
                ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
                compose.mainClock.advanceTimeBy(ms)
                settle(); show()
            }
            "background" -> { scenario.moveToState(Lifecycle.State.CREATED); println("(in the background)") }
            "foreground" -> { scenario.moveToState(Lifecycle.State.RESUMED); settle(); show() }
            "fund" -> {
                val (account, amount, unit) = arg.split(' ').filter { it.isNotEmpty() } + "near"
                if (unit == "usdc") {
                    val token = chain.tokens.getValue(TestnetStandIn.TOKEN)
                    chain.mintToken(account, BigDecimal(amount).movePointRight(token.decimals).toBigIntegerExact())
                    println("token faucet: $account has ${BigDecimal(chain.tokenBalanceOf(account), token.decimals).stripTrailingZeros().toPlainString()} ${token.symbol} (${TestnetStandIn.TOKEN})")
                } else {
                    chain.fund(account, BigDecimal(amount).movePointRight(24).toBigIntegerExact())
                    println("faucet: $account has ${chain.balanceOf(account)} yoctoNEAR")
                }
            }
            "restart" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java); settle(); show() }
            "prompt" -> { Phone.answerPrompt(arg); settle(); show() }
            "screenlock" -> { Phone.setScreenLock(arg != "off"); println("screen lock ${if (arg == "off") "off (no authenticator)" else "on"}") }
            "helper" -> { chain.helperOnline = arg != "off"; println("account helper ${if (arg == "off") "down" else "up"}") }
            "indexer" -> { chain.indexerOnline = arg != "off"; println("NearBlocks ${if (arg == "off") "down" else "up"}") }
            "nfc" -> { Phone.setNfc(arg != "off"); settle(); println("NFC ${if (arg == "off") "off" else "on"}") }
            "phone" -> { Phone.hold(PeerPhone(arg.ifEmpty { null }?.let { TapPayload.fromUri(it) })); settle(); show() }
            "reader" -> { lastRead = ReaderPhone.read(); println("the reader phone read: $lastRead"); settle(); show() }
            "payer" -> {
                val (payer, amount) = (arg.split(' ').filter { it.isNotEmpty() } + "").let { it[0] to it[1] }
                val token = Regex("token=([^&]+)").find(lastRead)?.groupValues?.get(1) ?: "near"
                val decimals = chain.tokens[token]?.decimals ?: 24
                println("payer's transaction: " + chain.payRequest(payer, lastRead, amount.ifEmpty { null }?.let { BigDecimal(it).movePointRight(decimals).toBigIntegerExact() }))
            }
            "sticker" -> {
                val kind = arg.substringBefore(' ')
                val link = arg.substringAfter(' ', "").trim().ifEmpty { null }
                val message = link?.let { NdefMessage(arrayOf(NdefRecord.createUri(it))) }
                when (kind) {
                    "" -> { Phone.hold(sticker ?: throw IllegalStateException("no sticker yet: sticker ntag|ndef|blank|readonly|small [link]")); settle(); show(); return }
                    "ntag" -> sticker = NtagSticker().also { if (message != null) it.ndefWrite(1, message) }
                    "ndef" -> sticker = NdefSticker(message)
                    "blank" -> sticker = BlankSticker()
                    "readonly" -> sticker = NdefSticker(message, writable = false)
                    "small" -> sticker = NdefSticker(message, maxSize = 48)
                    "read" -> { println("the sticker holds: " + (sticker?.ndefRead(1)?.records?.joinToString { it.toUri()?.toString() ?: "?" } ?: "nothing")); return }
                    else -> throw IllegalArgumentException("sticker ntag|ndef|blank|readonly|small [link], sticker read, or sticker to hold it")
                }
                println("a new $kind sticker is in your hand; \"sticker\" holds it to the phone")
            }
            "qr" -> { scenario.onActivity { Phone.showQr(it, arg) }; settle(); show() }
            "link" -> { deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg))); show() }
            "nfc-link" -> {
                // Only the NDEF messages extra is set. A real tag dispatch also carries EXTRA_TAG
                // and EXTRA_ID and sets the intent's data to the record's URI, so getData() and
                // the tag extra are null here.
                deliver(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(arrayOf(NdefRecord.createUri(arg))))))
                show()
            }
            "permission" -> {
                var asked = false
                scenario.onActivity { asked = Phone.answerPermission(it, arg == "grant") }
                if (!asked && arg == "grant") {
                    // No dialog open: the user grants it on the app's settings page and comes back.
                    scenario.onActivity { Phone.grantInSettings(it) }
                    // Moving back to RESUMED only pauses and resumes the activity, unlike a real
                    // trip to the settings page, which stops it and brings it back. So onStop,
                    // onRestart and onStart don't run here, and code that waits for those
                    // callbacks sees nothing.
                    scenario.moveToState(Lifecycle.State.STARTED)
                    scenario.moveToState(Lifecycle.State.RESUMED)
                } else if (!asked) println("! no permission dialog is open")
                settle()
                show()
            }
            "site" -> {
                val (domain, what) = (arg.split(' ').filter { it.isNotEmpty() } + "list").let { it[0] to it[1] }
                when (what) {
                    "list" -> chain.publishAssetLinks(domain, Phone.context.packageName, Phone.signingFingerprint)
                    "other" -> chain.publishAssetLinks(domain, "org.example.other", Phone.signingFingerprint)
                    else -> chain.sites.remove(domain)
                }
                println("https://$domain/.well-known/assetlinks.json: " + (chain.sites[domain] ?: "not found"))
            }
            "passkey" -> {
                Passkeys.installed = arg != "none"
                if (arg != "none") Passkeys.answer = arg
                println(if (arg == "none") "no passkey provider installed" else "the passkey provider will $arg")
            }
            "online" -> { chain.online = arg != "off"; Phone.setOnline(arg != "off"); println("network ${if (arg == "off") "down" else "up"}") }
            else -> println("! unknown command \"$command\"; type \"help\"")
        }
    }

    private var lastRead = ""
    private var sticker: FakeTag? = null

    /** An intent for the app in front, as Android hands it to a singleTop activity. */
    private fun deliver(intent: Intent) {
        // The activity gets the intent while it stays resumed. A phone pauses a singleTop activity
        // before onNewIntent and resumes it after, so onPause and onResume don't run around it
        // here.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        settle()
    }

    private fun matcher(text: String) = hasText(text) or SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(text))

    /** Taps what shows [text]; "text #N" the N-th on screen, else the one on top (a dialog over the screen). */
    private fun click(arg: String) {
        val index = Regex("^(.*) #(\\d+)$").find(arg)?.groupValues
        val text = index?.get(1) ?: arg
        val exact = compose.onAllNodes(matcher(text)).fetchSemanticsNodes()
        val nodes = exact.ifEmpty { compose.onAllNodes(hasText(text, substring = true, ignoreCase = true)).fetchSemanticsNodes() }
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.id }
        val found = (if (index != null) nodes.getOrNull(index[2].toInt() - 1)
            else nodes.maxByOrNull { node -> roots.indexOf(generateSequence(node) { it.parent }.last().id) })
            ?: throw IllegalStateException("nothing shows \"$arg\"")
        // A label beside a switch: the switch on its row (nearest on screen) is what a finger would tap.
        val target = if (SemanticsActions.OnClick in found.config) found else generateSequence(found) { it.parent }
            .map { ancestor -> ancestor.children.flatMap { listOf(it) + it.children }.filter { SemanticsProperties.ToggleableState in it.config } }
            .firstOrNull { it.isNotEmpty() }?.minByOrNull { (it.boundsInRoot.center - found.boundsInRoot.center).getDistance() } ?: found
        val node = compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id })
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Runs what is due now, letting network replies from other threads arrive. */
    private fun settle() {
        // The wait is a fixed fifteen rounds of idling plus 20 ms each, about 300 ms of real time.
        // A reply from another thread that takes longer shows only after a later command, unlike a
        // phone, where the screen updates as soon as the reply comes.
        repeat(15) {
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun show() {
        if (scenario.state != Lifecycle.State.RESUMED) return println("(the app is in the background)")
        compose.waitForIdle()
        if (Phone.promptShowing) println("(the biometric / screen-lock prompt is showing: prompt succeed|fail|cancel)")
        for (root in compose.onAllNodes(isRoot()).fetchSemanticsNodes()) print(root, "")
    }

    private fun print(node: SemanticsNode, indent: String) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val edit = config.getOrNull(SemanticsProperties.EditableText)?.text
        val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val clickable = config.getOrNull(SemanticsActions.OnClick) != null
        val toggle = config.getOrNull(SemanticsProperties.ToggleableState)
        val line = when {
            edit != null -> "${text ?: "field"}: \"$edit\""
            text != null -> text
            description != null && clickable -> description
            toggle != null -> "switch"
            else -> null
        }
        val next = if (line != null) {
            println(indent + (if (clickable) "[$line]" else line) + (toggle?.let { " ($it)" } ?: ""))
            "$indent  "
        } else indent
        node.children.forEach { print(it, next) }
    }

    private fun shot(path: String) {
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            // Only the activity's window is drawn. A Compose dialog opens its own window, so it is
            // missing from the picture, unlike a phone's screenshot, which shows whatever is on
            // top.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(path).absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        }
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = this[0]

    companion object {
        val HELP = """
            show                  the screen's texts ([..] can be tapped)
            tap <text> [#N]       tap what shows that text (or its description); the one on top, or the N-th on screen
            type <label>: <text>  type into the field with that label
            back                  the back button
            shot [file.png]       save a screenshot (default target/screenshots/app.png)
            wait <seconds>        let time pass (the phone's and the screen's)
            background            send the app to the background (then "wait", then "foreground")
            foreground            bring it back
            restart               close the app and start it again with what it stored
            fund <account> <NEAR> the testnet faucet: give an account NEAR
            fund <account> <amount> usdc   the token's faucet: give an account USDC (usdc.fakes.testnet)
            prompt succeed|fail|cancel   answer the biometric / screen-lock prompt
            screenlock on|off     whether the phone has a screen lock (off: no authenticator)
            nfc on|off            NFC in the phone's settings
            phone [link]          hold a phone whose MeldaVel requests that payment link (none: no request) to ours
            reader                a payer's phone reads the request ours serves over NFC
            payer <account> [amount]   that payer's wallet pays the request it read (amount: when any)
            sticker ntag|ndef|blank|readonly|small [link]   a new sticker (with that link written)
            sticker               hold the sticker to the phone;  sticker read: what it holds
            qr <text>             hold a QR code of that text to the camera
            link <uri>            open a payment link (as another app would)
            nfc-link <uri>        a sticker with that link opens the app (outside it)
            permission grant|deny answer the system's permission dialog (grant with none open: on the settings page)
            site <domain> [list|other|none]   the passkey site's assetlinks.json lists this app, another app, or is missing
            passkey accept|cancel|none   what the passkey provider does (none: no provider installed)
            online on|off         the phone's network
            helper on|off         the testnet account helper
            indexer on|off        the NearBlocks indexer
            quit
        """.trimIndent()
    }
}
