package com.belsalix.app.ui.screens

/**
 * Fixed progress provider; the value never changes after construction.
 */
internal class IProgressValue(
    private val iProgress: Float,
) : () -> Float {
    override fun invoke(): Float = iProgress
}
