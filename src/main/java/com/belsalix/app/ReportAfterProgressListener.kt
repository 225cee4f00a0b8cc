/*
 * A no-op callback that ignores each progress value and text.
 */
package com.belsalix.app

object ReportAfterProgressListener : (Float, String) -> Unit {
    override fun invoke(progress: Float, text: String) {}
}
