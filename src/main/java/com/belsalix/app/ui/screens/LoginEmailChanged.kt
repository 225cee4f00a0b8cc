/*
 * Email text-change callback: stores the new text and clears the login error state, so any earlier
 * error is dropped once the user edits.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginEmailChanged(
    private val loginEmailState: MutableState<String>,
    private val loginErrorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        loginEmailState.value = it
        loginErrorState.value = null
    }
}
