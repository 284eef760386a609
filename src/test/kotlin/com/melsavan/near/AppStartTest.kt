package com.melsavan.near

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import app.awaitText
import app.near.WalletAccount
import app.storage.BorshWriter
import java.math.BigInteger
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Phone
import stubs.TestnetStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val chain = TestnetStandIn.start()

    @Before fun phone() = Phone.prepare()

    @After fun stop() = chain.close()

    @Test fun freshInstallOpensWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Create an account").assertExists()
        }
    }

    @Test fun storedAccountOpensHomeWithItsBalance() {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR * BigInteger.valueOf(3) / BigInteger.TWO)
        BorshWriter(Phone.context).saveAccounts(listOf(WalletAccount("alice.testnet", "ed25519:x", "secret", null)))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("1.5 NEAR")
            compose.onNodeWithText("Receive").assertExists()
        }
    }
}
