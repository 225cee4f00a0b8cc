/*
 * Holds composable lambdas for the history screen as properties of one object, built once when the
 * object is first initialized. Callers pass them directly as icon or row content. The back icon
 * matches the one in DiagnosticsScreenComposables but is declared separately here.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belsalix.app.ui.theme.SurfaceWhite
import com.belsalix.app.ui.theme.TextMuted
import com.belsalix.app.ui.theme.TextPrimary

/**
 * Composables reutilizables de la pantalla de historial: icono de volver, texto del botón de nueva diagnosis e icono de eliminar.
 */
internal object HistoryScreenComposables {
    /**
     * Same arrow, TextPrimary tint and content description as the diagnostics back icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Atrás",
            tint = TextPrimary,
        )
    }
    /**
     * The text is drawn in SurfaceWhite, and the RowScope receiver lets it be passed as row-laid
     * content.
     */
    val newDiagnosisButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Iniciar nueva diagnosis", color = SurfaceWhite)
    }
    /**
     * Shows the DeleteOutline icon in TextMuted, with the content description "Eliminar" for
     * accessibility.
     */
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Eliminar",
            tint = TextMuted,
        )
    }
}
