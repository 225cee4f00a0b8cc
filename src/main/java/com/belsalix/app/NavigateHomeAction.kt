/*
 * Switches the shared screen state to HOME, returning the UI to the home screen.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState

internal class NavigateHomeAction(
    private val currentScreenState: MutableState<AppScreen>
) : () -> Unit {
    override fun invoke() {
        currentScreenState.value = AppScreen.HOME
    }
}
