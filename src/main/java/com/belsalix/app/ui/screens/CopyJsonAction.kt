/*
 * Copies a JSON string to the Compose clipboard and confirms it with a short toast. It is packaged
 * as a no-argument function object so it can be passed as a click handler.
 */
package com.belsalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyJsonAction(
    private val clipboardManager: ClipboardManager,
    private val jsonText: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        clipboardManager.setText(AnnotatedString(jsonText))
        Toast.makeText(context, "JSON copiado al portapapeles", Toast.LENGTH_SHORT).show()
    }
}
