/*
 * Collects the model's error flow into a snackbar collector and suspends for as long as collection
 * runs.
 */
package app.navigation

import androidx.compose.material3.SnackbarHostState
import app.account.MainViewModel

class ErrorSnackbarJob(private val model: MainViewModel, private val snackbarState: SnackbarHostState) {

    suspend fun run() {
        model.errors.collect(SnackbarCollector(snackbarState, 1))
    }
}
