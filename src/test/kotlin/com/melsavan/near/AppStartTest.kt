/*
 * Launching with nothing stored must show the welcome screen's create-account choice.
 */
package com.melsavan.near

import app.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test fun freshInstallOpensWelcome() {
        launch()
        awaitText("Create an account")
    }
}
