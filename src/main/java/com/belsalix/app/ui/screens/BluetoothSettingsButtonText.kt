package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Texto del botón de ajustes Bluetooth de la pantalla principal.
 */
internal val bluetoothSettingsButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Ajustes BT", fontSize = 12.sp)
}
