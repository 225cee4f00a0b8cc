package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Texto del botón de elegir de la pantalla principal.
 */
internal val chooseAdapterButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Elegir", fontSize = 12.sp)
}
