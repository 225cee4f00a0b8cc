/*
 * Holds composable lambdas for the diagnostics screen as properties of one object, so callers pass
 * ready-made slot content instead of inline lambdas; each lambda is built once, when the object is
 * first initialized.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.TextSecondary

/**
 * Composables reutilizables de la pantalla de diagnóstico: icono de volver y texto del botón de detener.
 */
internal object DiagnosticsScreenComposables {
    /**
     * The content description gives screen readers a label for the icon, and the tint is
     * TextPrimary.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Atrás",
            tint = TextPrimary,
        )
    }
    /**
     * The RowScope receiver lets this lambda be passed where content is laid out in a row; the
     * text uses TextSecondary.
     */
    val stopButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Detener proceso", color = TextSecondary)
    }
}
