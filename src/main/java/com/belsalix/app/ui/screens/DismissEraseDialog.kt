/*
 * Callback that only hides the erase confirmation dialog by clearing its shared visibility flag.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissEraseDialog(
    private val showEraseConfirmDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEraseConfirmDialogState.value = false
    }
}
