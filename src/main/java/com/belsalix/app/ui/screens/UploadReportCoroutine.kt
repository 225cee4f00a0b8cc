/*
 * Uploads the diagnostic report and settles the shared state. The uploading flag is cleared first,
 * then a success marks the report as synced with a toast. Only the reset of isUploading happens
 * here, and setting it true is left to the caller.
 */
package com.belsalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.sync.PortalApiClient

internal class UploadReportCoroutine(
    private val portalClient: PortalApiClient,
    private val report: DiagnosticReport,
    private val isUploading: MutableState<Boolean>,
    private val context: Context,
    private val isSynced: MutableState<Boolean>,
    private val showLoginDialog: MutableState<Boolean>
) {
    suspend fun run() {
            val result = portalClient.uploadReport(report)
            setIsUploading(isUploading, false)
            // Any failure gets an error toast. One whose message contains "Sesión caducada" also
            // reopens the login dialog.
            result.onSuccess { url ->
                setIsSynced(isSynced, true)
                Toast.makeText(context, "✅ Informe sincronizado con tu cuenta de miportal.example", Toast.LENGTH_LONG).show()
            }.onFailure { e ->
                // Mostrar diálogo de login si hay error de autenticación
                if (e.message?.contains("Sesión caducada") == true) setShowLoginDialog(showLoginDialog, true)
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
}
