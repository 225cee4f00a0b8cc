/*
 * Switches the shared screen state to the history screen when invoked.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState

class OpenHistoryAction(
    private val currentScreenState: MutableState<AppScreen>
) : () -> Unit {
    override fun invoke() {
        DiagnosticStateHelpers.setCurrentScreen(currentScreenState, AppScreen.HISTORY)
    }
}
