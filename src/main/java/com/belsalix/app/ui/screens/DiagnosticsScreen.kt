/*
 * Stateless view of a diagnosis in progress: every value it shows arrives as a parameter, so it
 * changes only when the caller recomposes it with new state. The layout is a header, a progress
 * bar with status and detail text, a scrolling log that takes the leftover height, and a stop
 * button at the bottom.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsalix.app.ui.theme.SurfaceMuted
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.TextSecondary

/**
 * Live view of a running diagnosis: car and adapter, progress, status and the adapter dialogue.
 * Both the back arrow and the stop button call onBack.
 */
@Composable
fun DiagnosticsScreen(
    brand: String,
    model: String,
    progress: Float,
    statusText: String,
    detailText: String,
    messages: List<String>,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Header row: the back arrow, then brand over model.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = DiagnosticsScreenComposables.backIcon)
            Column {
                Text(brand, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                Text(model, fontSize = 12.sp, color = TextSecondary)
            }
        }
        // LinearProgressIndicator takes progress as a provider of a value and draws it on a 0 to 1
        // scale.
        LinearProgressIndicator(progress = ProgressValue(progress), modifier = Modifier.fillMaxWidth())
        Text(statusText, color = TextPrimary)
        Text(detailText, fontSize = 12.sp, color = TextSecondary)
        // weight(1f) gives the log whatever height the header, texts and button leave. The stop
        // button stays at the bottom and long logs scroll inside the list.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(SurfaceMuted, RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            // One monospace line per log entry, so raw adapter frames keep their columns lined up.
            items(messages) { line ->
                Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = TextPrimary)
            }
        }
        // Stop calls the same onBack as the arrow; what stopping does is decided by the caller.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = DiagnosticsScreenComposables.stopButtonText)
    }
}
