/*
 * Closes the JSON modal by writing false into its shared visibility state when invoked.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideJsonModalAction(
    private val showJsonModal: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowJsonModal(showJsonModal, false)
    }
}
