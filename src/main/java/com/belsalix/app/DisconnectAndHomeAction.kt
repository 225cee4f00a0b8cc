/*
 * Ends a diagnostic session. It cancels the diagnosis job, starts a disconnect of any active
 * transport in a coroutine, and returns home at once without waiting for the disconnect to finish.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DisconnectAndHomeAction(
    private val activity: MainActivity,
    private val currentScreenState: MutableState<AppScreen>
) : () -> Unit {
    override fun invoke() {
        activity.diagnosisJob?.cancel()
        activity.lifecycleScope.launch { activity.activeTransport?.disconnect() }
        DiagnosticStateHelpers.setCurrentScreen(currentScreenState, AppScreen.HOME)
    }
}
