/*
 * Function object returning the progress value fixed at construction.
 */
package com.belsalix.app.ui.screens

internal class ProgressValue(
    private val progress: Float,
) : () -> Float {
    override fun invoke(): Float = progress
}
