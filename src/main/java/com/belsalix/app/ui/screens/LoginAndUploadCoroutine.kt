/*
 * Logs in with the entered email and password, then uploads the diagnostic report, reporting each
 * step through shared Compose state and toasts. A failed login stops there, and the error is shown
 * in the login dialog. A successful login clears the password, closes the dialog and then runs the
 * upload whatever its outcome, so the session is kept even if syncing fails.
 */
package com.belsalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.sync.PortalApiClient

internal class LoginAndUploadCoroutine(
    private val portalClient: PortalApiClient,
    private val report: DiagnosticReport,
    private val context: Context,
    private val loginEmail: MutableState<String>,
    private val loginPass: MutableState<String>,
    private val showLoginDialog: MutableState<Boolean>,
    private val isUploading: MutableState<Boolean>,
    private val isSynced: MutableState<Boolean>,
    private val isLoggingIn: MutableState<Boolean>,
    private val loginError: MutableState<String?>
) {
    suspend fun run() {
            val loginResult = portalClient.login(readLoginEmail(loginEmail), readLoginPass(loginPass))
            // isLoggingIn is reset only on this failure path. When the exception carries no
            // message, a fixed fallback text is shown instead.
            if (loginResult.isFailure) {
                setIsLoggingIn(isLoggingIn, false)
                setLoginError(loginError, loginResult.exceptionOrNull()?.message ?: "Error al iniciar sesión")
                return
            }

            // Login OK → subir el informe
            setLoginPass(loginPass, "")
            setShowLoginDialog(showLoginDialog, false)
            setIsUploading(isUploading, true)

            val uploadResult = portalClient.uploadReport(report)
            // The uploading flag is cleared before the result is checked, so it resets on both
            // success and failure.
            setIsUploading(isUploading, false)

            if (uploadResult.isSuccess) {
                setIsSynced(isSynced, true)
                Toast.makeText(context, "✅ Sesión iniciada e informe sincronizado", Toast.LENGTH_LONG).show()
            } else {
                // On upload failure isSynced is left unchanged, and only the toast reports the
                // problem.
                Toast.makeText(context, "Sesión iniciada, pero error al subir: ${uploadResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            }
        }
}
