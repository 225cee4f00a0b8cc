/*
 * Wraps content in a Material 3 theme with a single light color scheme and shared typography, and,
 * outside layout previews, tints the status bar to the app background with dark icons.
 */
package com.belsalix.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only these slots are overridden; every other slot keeps the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary             = PrimaryBlue,
    onPrimary           = SurfaceWhite,
    primaryContainer    = PrimaryBlueSoft,
    onPrimaryContainer  = PrimaryBlueHover,
    background          = BgLight,
    onBackground        = TextPrimary,
    surface             = SurfaceWhite,
    onSurface           = TextPrimary,
)

@Composable
fun BelsaLixTheme(content: @Composable () -> Unit) {
    // No dark or dynamic variant exists; this light scheme is used in every case.
    val colorScheme = LightColorScheme

    val view = LocalView.current
    // Window setup is skipped when isInEditMode is true, as in layout previews.
    if (!view.isInEditMode) {
        // SideEffect reruns this after every successful composition of the theme.
        SideEffect {
            // The cast requires the view's context to be an Activity; any other context throws
            // ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = BgLight.toArgb()
            // A light status bar appearance gives dark icons, readable on the pale background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content,
    )
}
