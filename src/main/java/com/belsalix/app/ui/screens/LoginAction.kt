/*
 * Checks the entered credentials and, if both are present, marks a login as in progress and
 * launches the login-then-upload work in the given coroutine scope. All flags are shared Compose
 * state passed on to that coroutine, which later resets the in-progress flag or sets the error
 * itself.
 */
package com.belsalix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.sync.PortalApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginAction(
    private val coroutineScope: CoroutineScope,
    private val loginEmail: MutableState<String>,
    private val loginPass: MutableState<String>,
    private val loginError: MutableState<String?>,
    private val isLoggingIn: MutableState<Boolean>,
    private val portalClient: PortalApiClient,
    private val report: DiagnosticReport,
    private val context: Context,
    private val showLoginDialog: MutableState<Boolean>,
    private val isUploading: MutableState<Boolean>,
    private val isSynced: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // isBlank treats whitespace-only input as empty, so a password of "   " also stops here
        // with an error and no network call.
        if (readLoginEmail(loginEmail).isBlank() || readLoginPass(loginPass).isBlank()) {
            setLoginError(loginError, "Introduce tu email y contraseña")
            return
        }
        // The flag and error are set before launching, so the UI shows progress and drops any
        // earlier error before the request starts.
        setIsLoggingIn(isLoggingIn, true)
        setLoginError(loginError, null)

        coroutineScope.launch {
            LoginAndUploadCoroutine(
                portalClient,
                report,
                context,
                loginEmail,
                loginPass,
                showLoginDialog,
                isUploading,
                isSynced,
                isLoggingIn,
                loginError
            ).run()
        }
    }
}
