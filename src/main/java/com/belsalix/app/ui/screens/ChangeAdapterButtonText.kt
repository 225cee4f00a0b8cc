package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belsalix.app.ui.theme.PrimaryBlue

/**
 * Texto del botón para cambiar de adaptador en la pantalla principal.
 */
internal val changeAdapterButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        "Cambiar adaptador",
        color = PrimaryBlue,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
