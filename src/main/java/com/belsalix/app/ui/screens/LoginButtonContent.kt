/*
 * Fills a button row with the login label. While the shared logging-in flag is true, the label is
 * prefixed by a 16 dp white spinner and a 6 dp gap. As a RowScope extension it can only be called
 * inside a Row-style content lambda.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belsalix.app.ui.theme.SurfaceWhite

internal class LoginButtonContent(
    private val isLoggingIn: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        if (readIsLoggingIn(isLoggingIn)) {
            CircularProgressIndicator(Modifier.size(16.dp), color = SurfaceWhite, strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text("Iniciar sesión y sincronizar", color = SurfaceWhite)
    }
}
