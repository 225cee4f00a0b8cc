package com.belsalix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belsalix.app.ui.theme.PrimaryBlue

/**
 * Icono de historial de la pantalla principal.
 */
internal val historyButtonIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = "Historial",
        tint = PrimaryBlue
    )
}
