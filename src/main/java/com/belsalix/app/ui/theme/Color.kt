/*
 * Defines the app's fixed color palette as constants grouped into backgrounds, brand, text and
 * three status sets; the theme maps some of them into the Material light scheme and the rest are
 * exposed for direct use.
 */
package com.belsalix.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Fondos ────────────────────────────────────────────────────────────────────
val BgLight            = Color(0xFFF4F8FC)
/**
 * Used by the light scheme both as onPrimary and as surface.
 */
val SurfaceWhite       = Color(0xFFFFFFFF)
val SurfaceMuted       = Color(0xFFF0F5FA)
val BorderSubtle       = Color(0xFFDCE7F3)

// ── Marca ─────────────────────────────────────────────────────────────────────
val PrimaryBlue        = Color(0xFF0066CC)
/**
 * Despite its name, the theme uses this as onPrimaryContainer.
 */
val PrimaryBlueHover   = Color(0xFF0052A3)
val PrimaryBlueSoft    = Color(0xFFE8F1FC)

// ── Texto ─────────────────────────────────────────────────────────────────────
val TextPrimary        = Color(0xFF0F1E36)
val TextSecondary      = Color(0xFF4A607A)
val TextMuted          = Color(0xFF7A8FA6)

// ── Estado: OK ────────────────────────────────────────────────────────────────
val SuccessGreen       = Color(0xFF0D9488)
/**
 * Each status set has a main tone, a background and a border shade; none of the status colors is
 * mapped into LightColorScheme.
 */
val SuccessGreenBg     = Color(0xFFF0FDF4)
val SuccessGreenBorder = Color(0xFFBBF7D0)

// ── Estado: Advertencia ──────────────────────────────────────────────────────
val WarningAmber       = Color(0xFFD97706)
val WarningAmberBg     = Color(0xFFFFFBEB)
val WarningAmberBorder = Color(0xFFFDE68A)

// ── Estado: Error ────────────────────────────────────────────────────────────
val DangerRed          = Color(0xFFDC2626)
val DangerRedBg        = Color(0xFFFEF2F2)
val DangerRedBorder    = Color(0xFFFECACA)
