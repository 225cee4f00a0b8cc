/*
 * Builds the activity's Compose root: a full-screen surface that holds navigation and diagnostic
 * state and shows one of four screens (home, diagnostics, report detail or history) according to
 * the current screen value. Each state is kept as a remembered holder. Action objects such as
 * DiagnosticRunHandler and EraseRequestHandler receive the holder objects rather than their
 * current values. Entering History reloads the report list from the activity, and entering
 * Diagnostics clears the flagged marker. A detail screen with no current report falls back to
 * Home.
 */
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
import com.belsalix.app.ui.theme.BgLight

/**
 * Keeps the activity so the composable can reach its report loading and searching, delete checks
 * and Bluetooth refresh revision.
 */
internal class OnCreateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = BgLight) {
            // Each state is kept twice: the holder goes to the action objects, and a delegated
            // variable is read during composition so changes trigger recomposition.
            val currentScreenState = remember { mutableStateOf(AppScreen.HOME) }
            var currentScreen by currentScreenState
            val currentReportState = remember { mutableStateOf<DiagnosticReport?>(null) }
            var currentReport by currentReportState
            val reportSavedState = remember { mutableStateOf(false) }
            var reportSaved by reportSavedState
            // Only a delegated variable is kept here. It becomes true when a report is picked from
            // History, and false on entering Diagnostics or after a report update.
            var reportFlagged by remember { mutableStateOf(false) }
            // Only a report read in this session may be erased; History opens reports without it.
            val reportFromCurrentSessionState = remember { mutableStateOf(false) }
            // The holder itself goes to DeleteReportAction, while searches and reloads replace the
            // list through the delegate.
            val reportsState = remember { mutableStateOf<List<DiagnosticReport>>(emptyList()) }
            var reports by reportsState

            val brandState = remember { mutableStateOf("") }
            val brand by brandState
            val modelState = remember { mutableStateOf("") }
            val model by modelState
            val progressState = remember { mutableStateOf(0f) }
            val progress by progressState
            // These texts show on the diagnostics screen until the run replaces them.
            val statusTextState = remember { mutableStateOf("Preparando conexión...") }
            val statusText by statusTextState
            val detailTextState = remember { mutableStateOf("Leyendo...") }
            val detailText by detailTextState
            // A snapshot list, so appended messages recompose DiagnosticsScreen without replacing
            // the list object.
            val messages = remember { mutableStateListOf<String>() }

            // ── Se relanza en cada cambio de pantalla ────────────────────────
            LaunchedEffect(currentScreen) {
                if (currentScreen == AppScreen.HISTORY) {
                    // Reloaded on every entry to History, so the list also replaces any earlier
                    // search results.
                    reports = activity.loadReports()
                }
                // A new run's report is a fresh result, not one opened from History.
                if (currentScreen == AppScreen.DIAGNOSTICS) reportFlagged = false
            }

            // ── Distribución de pantallas ────────────────────────────────────
            when (currentScreen) {
                AppScreen.HOME -> HomeScreen(
                    bluetoothRevision = activity.bluetoothRefreshRevision,
                    actions = remember {
                        // Remembered inside the HOME branch only. Leaving Home drops it from
                        // composition, so returning to Home builds a new handler.
                        DiagnosticRunHandler(
                            messages, activity, brandState, modelState, progressState, statusTextState,
                            currentScreenState, detailTextState, reportSavedState, currentReportState,
                            reportFromCurrentSessionState
                        )
                    },
                    launchAction = remember { OpenHistoryAction(currentScreenState) }
                )

                AppScreen.DIAGNOSTICS -> DiagnosticsScreen(
                    brand = brand, model = model, progress = progress,
                    statusText = statusText, detailText = detailText, messages = messages,
                    onBack = remember { DisconnectAndHomeAction(activity, currentScreenState) }
                )

                // If currentReport is null, the screen is reset to HOME, and the next
                // recomposition shows the home screen.
                AppScreen.REPORT_DETAIL -> currentReport?.let {
                    ReportDetailScreen(
                        report = it, saved = reportSaved, flagged = reportFlagged,
                        canDelete = { report -> activity.canDeleteReport(report, reportFromCurrentSessionState.value) },
                        onReportUpdated = { updated ->
                            reportSaved = SaveReportAction(activity)(updated)
                            currentReport = updated
                            reportFlagged = false
                        },
                        onBack = remember { NavigateHomeAction(currentScreenState) },
                        onRequestEraseDtc = remember {
                            EraseRequestHandler(activity, reportFromCurrentSessionState, currentReportState, reportSavedState)
                        }
                    )
                } ?: run { currentScreen = AppScreen.HOME }

                AppScreen.HISTORY -> {
                    val showReportDetail = remember {
                        // Remembered once per visit to History and shared by the pick callback
                        // below.
                        ShowReportDetailAction(currentReportState, reportSavedState, reportFromCurrentSessionState, currentScreenState)
                    }
                    HistoryScreen(
                        reports = reports,
                        onPickReport = remember {
                            { report: DiagnosticReport ->
                                reportFlagged = true
                                showReportDetail(report)
                            }
                        },
                        onSearch = { query -> reports = activity.searchReports(query) },
                        onBack = remember { NavigateHomeAction(currentScreenState) },
                        onDeleteReport = remember { DeleteReportAction(activity, reportsState) }
                    )
                }

                else -> {}
            }
        }
    }
}
