package com.belsalix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.ui.screens.DiagnosticsScreen
import com.belsalix.app.ui.screens.HistoryScreen
import com.belsalix.app.ui.screens.HomeScreen
import com.belsalix.app.ui.screens.ReportDetailScreen
import com.belsalix.app.ui.theme.bgLight

/**
 * Composable entry point that routes between screens and hands the work to the activity.
 */
internal class OnCreateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = bgLight) {
            // All state lives inside the Surface with remember, so it survives recomposition but
            // not recreation of the composition; navigation is just this enum.
            var currentScreen by remember { mutableStateOf(AppScreen.HOME) }
            var currentReport by remember { mutableStateOf<DiagnosticReport?>(null) }
            var reportSaved by remember { mutableStateOf(false) }
            var reportFlagged by remember { mutableStateOf(false) }
            var reports by remember { mutableStateOf<List<DiagnosticReport>>(emptyList()) }

            var brand by remember { mutableStateOf("") }
            var model by remember { mutableStateOf("") }
            var progress by remember { mutableStateOf(0f) }
            var statusText by remember { mutableStateOf("Preparando conexión...") }
            var detailText by remember { mutableStateOf("Leyendo...") }
            val messages = remember { mutableStateListOf<String>() }

            // ── Se relanza en cada cambio de pantalla ────────────────────────
            LaunchedEffect(currentScreen) {
                // The effect restarts on every screen change, so the list is reloaded each time
                // HISTORY is entered, dropping any earlier search result.
                if (currentScreen == AppScreen.HISTORY) {
                    reports = activity.loadReports()
                }
            }

            // ── Distribución de pantallas ────────────────────────────────────
            when (currentScreen) {
                // Messages and progress are reset before switching screens, so a new diagnostic
                // never shows the previous run's output.
                AppScreen.HOME -> HomeScreen(
                    bluetoothRevision = activity.bluetoothRefreshRevision,
                    actions = { newBrand, propulsion, flag, newModel, extra ->
                        messages.clear()
                        brand = newBrand
                        model = newModel
                        progress = 0f
                        currentScreen = AppScreen.DIAGNOSTICS
                        activity.startDiagnostic(
                            newBrand, propulsion, flag, newModel, extra,
                            onProgress = { value, status, detail ->
                                progress = value
                                statusText = status
                                detailText = detail
                            },
                            onMessage = { messages.add(it) },
                            onComplete = { report ->
                                currentReport = report
                                reportSaved = false
                                reportFlagged = false
                                currentScreen = AppScreen.REPORT_DETAIL
                            }
                        )
                    },
                    launchAction = remember { { currentScreen = AppScreen.HISTORY } }
                )

                // Leaving the diagnostic cancels the scan first, so no late onComplete moves the
                // user to REPORT_DETAIL after returning home.
                AppScreen.DIAGNOSTICS -> DiagnosticsScreen(
                    brand = brand, model = model, progress = progress,
                    statusText = statusText, detailText = detailText, messages = messages,
                    onBack = {
                        activity.cancelScan()
                        currentScreen = AppScreen.HOME
                    }
                )

                // A null report can't be shown, so the screen falls back to HOME; the assignment
                // triggers recomposition into the HOME branch.
                AppScreen.REPORT_DETAIL -> currentReport?.let {
                    ReportDetailScreen(
                        report = it, saved = reportSaved, flagged = reportFlagged,
                        canDelete = { report -> activity.canDeleteReport(report) },
                        onReportUpdated = { updated ->
                            activity.saveReport(updated)
                            reportSaved = true
                            currentReport = updated
                            reportFlagged = false
                        },
                        onBack = remember { { currentScreen = AppScreen.HOME } }
                    )
                } ?: run { currentScreen = AppScreen.HOME }

                // Searching replaces the loaded list; an empty query result leaves the screen
                // empty until HISTORY is re-entered.
                AppScreen.HISTORY -> {
                    HistoryScreen(
                        reports = reports,
                        onPickReport = remember {
                            { report: DiagnosticReport ->
                                currentReport = report
                                // Reports picked from history were already stored, so they open as
                                // saved and flagged, unlike a fresh scan result which starts with
                                // both false.
                                reportFlagged = true
                                reportSaved = true
                                currentScreen = AppScreen.REPORT_DETAIL
                            }
                        },
                        onSearch = { query -> reports = activity.searchReports(query) },
                        onBack = remember { { currentScreen = AppScreen.HOME } }
                    )
                }

                else -> {}
            }
        }
    }
}
