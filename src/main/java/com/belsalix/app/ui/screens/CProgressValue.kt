package com.belsalix.app.ui.screens

/**
 * Fixed progress provider; the value never changes after construction.
 */
internal class CProgressValue(
    private val cProgress: Float,
) : () -> Float {
    override fun invoke(): Float = cProgress
}
