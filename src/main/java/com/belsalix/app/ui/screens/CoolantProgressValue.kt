/*
 * Function object returning the coolant progress value fixed at construction.
 */
package com.belsalix.app.ui.screens

internal class CoolantProgressValue(
    private val coolantProgress: Float,
) : () -> Float {
    override fun invoke(): Float = coolantProgress
}
