/*
 * Renders a JSON string as small monospaced text in the primary text color, with an explicit 15 sp
 * line height for the 11 sp font.
 */
package com.belsalix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belsalix.app.ui.theme.TextPrimary

internal class JsonTextContent(
    private val jsonText: String
) {
    @Composable
    fun Content() {
        Text(
            text = jsonText,
            color = TextPrimary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 15.sp
        )
    }
}
