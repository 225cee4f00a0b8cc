/*
 * Maps a percent load to a clamped 0..1 fraction; 150 gives 1.
 */
package com.belsalix.app.ui.screens

import kotlin.ranges.coerceIn

internal class LoadProgress(
    private val load: Double,
) : () -> Float {
    override fun invoke(): Float = (load.toFloat() / 100f).coerceIn(0f, 1f)
}
