/*
 * Opens the erase-info dialog by writing true into its shared visibility state when invoked.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowEraseInfoAction(
    private val showEraseInfoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowEraseInfoDialog(showEraseInfoDialog, true)
    }
}
