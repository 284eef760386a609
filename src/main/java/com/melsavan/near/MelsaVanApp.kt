/*
 * Builds the app's root from the view model's state flows: theme, active account, current screen,
 * busy message and lock state. The top bar's actions and the bottom navigation appear only once an
 * account exists. Two effects keyed on the view model run jobs that share one snackbar host. Over
 * the scaffold come the accounts sheet, the animated busy overlay and finally the lock overlay,
 * which is topmost because it is composed last and starts unlocking as soon as it appears.
 */
package com.melsavan.near

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.account.MainViewModel
import app.account.ResultForwarder
import app.navigation.AppTheme
import app.navigation.BusyOverlay
import app.navigation.ComposableSwitchLambda
import app.navigation.NavGraphContent
import app.navigation.ErrorSnackbarJob
import app.navigation.ScreenSlotContent
import app.navigation.MessageSnackbarJob
import app.navigation.WalletScreen
import app.ui.StatusHeadline
import app.ui.components.SubmitButton
import app.ui.components.shortAddress

/** The app's root: theme, top and bottom bars, the screen, messages, the busy overlay and the lock. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MelsaVanApp(vm: MainViewModel) {
    AppTheme.applyThemeMode(vm.theme.collectAsState().value) {
        // The cast ties this root to MainActivity: its nfcState goes to the nav graph, and finish
        // is called when back runs out.
        val activity = vm.host as MainActivity
        val context = LocalContext.current
        val screen = vm.screen.collectAsState()
        val account = vm.activeAccount.collectAsState()
        // derivedStateOf reduces the nullable account to a Boolean. Readers of isSetUp then
        // recompose only when an account appears or disappears, not on every change of account.
        val isSetUp = remember { derivedStateOf { account.value != null } }
        val snackbar = remember { SnackbarHostState() }
        // This flag says whether the accounts bottom sheet is open; the effect below resets it
        // whenever the active account changes.
        val accountsOpen = remember { mutableStateOf(false) }
        // Both effects are keyed on vm, so each job starts once and restarts only if a different
        // view model is passed in.
        LaunchedEffect(vm) { MessageSnackbarJob(vm, snackbar).run() }
        LaunchedEffect(vm) { ErrorSnackbarJob(vm, snackbar).run() }
        // The effect restarts on each change of active account and sets the flag to closed. So
        // picking, adding or removing an account closes the sheet.
        LaunchedEffect(account.value) { accountsOpen.value = false }
        // Back goes down the view model's stack; at its bottom the activity closes.
        BackHandler { if (!vm.goBack()) activity.finish() }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(account.value?.id?.shortAddress() ?: "MeldaVel") },
                    actions = { if (isSetUp.value) ComposableSwitchLambda(1, accountsOpen, context, this) },
                )
            },
            bottomBar = {
                if (isSetUp.value) NavigationBar { ComposableSwitchLambda(0, screen.value, remember(vm) { ResultForwarder(vm, 1) }, this) }
            },
            snackbarHost = { SnackbarHost(snackbar) { ScreenSlotContent(1, it) } },
        ) { padding ->
            NavGraphContent(screen, vm, context, activity.nfcState, isSetUp, vm.pendingKey.collectAsState(),
                LocalClipboardManager.current, vm.importError, padding)
        }
        // Dismissing the sheet sets the flag to false, which removes the sheet from composition on
        // the next pass.
        if (accountsOpen.value) {
            ModalBottomSheet(onDismissRequest = { accountsOpen.value = false }) { WalletScreen(vm) }
        }
        val busyMessage = vm.busyMessage.collectAsState()
        // The overlay fades in while the view model has a busy message and fades out when the
        // message returns to null. The State object itself is passed on, not its current value.
        AnimatedVisibility(busyMessage.value != null) { BusyOverlay(busyMessage) }
        // The lock overlay is composed after everything else, so it covers the scaffold, the sheet
        // and the busy overlay.
        if (vm.isLocked.collectAsState().value) LockOverlay(vm)
    }
}

/** Covers the app until the biometric or screen-lock prompt passes. */
@Composable
fun LockOverlay(vm: MainViewModel) {
    // Keyed on Unit, so the prompt starts once when the overlay enters composition; the Unlock
    // button below asks again after a failure.
    LaunchedEffect(Unit) { vm.unlock() }
    // The empty clickable takes every tap, so nothing under the overlay can be pressed while it is
    // locked.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).clickable { }, contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(64.dp))
            StatusHeadline("MeldaVel is locked", "Unlock with your face, fingerprint or screen lock")
            SubmitButton("Unlock", onClick = { vm.unlock() })
        }
    }
}
