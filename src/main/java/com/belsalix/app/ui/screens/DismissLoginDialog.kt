/*
 * Callback that wipes the typed password and hides the login dialog; the email state is left
 * untouched.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissLoginDialog(
    private val loginPassState: MutableState<String>,
    private val showLoginDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        loginPassState.value = ""
        showLoginDialogState.value = false
    }
}
