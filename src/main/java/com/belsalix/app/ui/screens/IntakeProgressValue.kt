/*
 * Function object returning the intake progress value fixed at construction.
 */
package com.belsalix.app.ui.screens

internal class IntakeProgressValue(
    private val intakeProgress: Float,
) : () -> Float {
    override fun invoke(): Float = intakeProgress
}
