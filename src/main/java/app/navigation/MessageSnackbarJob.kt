/*
 * Collects the model's message flow into a snackbar collector and suspends for as long as
 * collection runs.
 */
package app.navigation

import androidx.compose.material3.SnackbarHostState
import app.account.MainViewModel

class MessageSnackbarJob(private val model: MainViewModel, private val snackbarState: SnackbarHostState) {

    suspend fun run() {
        model.messages.collect(SnackbarCollector(snackbarState, 0))
    }
}
