package com.belsalix.app.ui.screens

/**
 * Fixed progress provider; the value never changes after construction.
 */
private class IProgressValue(
    private val iProgress: Float,
) : () -> Float {
    override fun invoke(): Float = iProgress
}
