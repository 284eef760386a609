package com.melsavan.near

import app.AppTest
import app.near.WalletAccount
import app.storage.BorshWriter
import java.math.BigInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Phone
import stubs.TestnetStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test fun freshInstallOpensWelcome() {
        launch()
        awaitText("Create an account")
    }

    @Test fun storedAccountOpensHomeWithItsBalance() {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR * BigInteger.valueOf(3) / BigInteger.TWO)
        BorshWriter(Phone.context).saveAccounts(listOf(WalletAccount("alice.testnet", "ed25519:x", "secret", null)))
        launch()
        awaitText("1.5 NEAR")
        awaitText("Receive")
    }
}
