/*
 * Opens the erase confirmation dialog by writing true into its shared visibility state when
 * invoked.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowEraseConfirmAction(
    private val showEraseConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowEraseConfirmDialog(showEraseConfirmDialog, true)
    }
}
