/*
 * Lists the stored reports under a search field, but does no filtering itself. Each keystroke is
 * passed to onSearch, and the caller is expected to recompose this screen with the matching
 * reports. The list shown is therefore always the last one the caller supplied. Only the query
 * text is local state here. It drives the clear icon and which empty message appears.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date shown on history cards, in the device's time zone.
 */
internal val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES"))

/**
 * Stored reports with a search field; a card opens its report, its X deletes it by id.
 */
@Composable
fun HistoryScreen(
    reports: List<DiagnosticReport>,
    onPickReport: (DiagnosticReport) -> Unit,
    onSearch: (String) -> Unit,
    onBack: () -> Unit,
    onDeleteReport: (String) -> Unit
) {
    // Remembered only in this composition. Leaving History and coming back starts with an empty
    // field.
    var query by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = HistoryScreenComposables.backIcon)
            Text("Historial", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        }
        // The clear icon exists only while there is text. Tapping it empties the field and calls
        // onSearch with an empty string, which searchReports treats as showing all reports.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; onSearch(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar por coche, informe o código") },
            singleLine = true,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { query = ""; onSearch("") }, content = HistoryScreenComposables.clearSearchIcon) }
            }
        )
        // The empty case renders above the list; the LazyColumn below is still emitted with no
        // items.
        if (reports.isEmpty()) {
            // A blank query, including spaces only, means nothing is stored; any other query means
            // nothing matched.
            Text(if (query.isBlank()) "No hay informes guardados." else "Ningún informe coincide con la búsqueda.", color = TextSecondary)
            // Starting a new diagnosis here just calls onBack.
            Button(onClick = onBack, content = HistoryScreenComposables.newDiagnosisButtonText)
        }
        // weight(1f) lets the list take the remaining height and scroll within it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The delete callback receives a report and forwards only its id to onDeleteReport.
            historyScreenItems(reports, onPickReport) { onDeleteReport(it.id) }
        }
    }
}
