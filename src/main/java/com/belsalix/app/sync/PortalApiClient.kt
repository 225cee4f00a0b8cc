package com.belsalix.app.sync

import android.content.Context
import com.belsalix.app.model.DiagnosticReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Portal account client: signs in, keeps the session token in the app's preferences and uploads
 * reports as the JSON that toJsonString gives. The base address is the system property
 * [BASE_URL_PROPERTY], by default the portal itself.
 */
class PortalApiClient(context: Context) {
    private val prefs = context.getSharedPreferences("portal_session", Context.MODE_PRIVATE)
    private val baseUrl = (System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL).trimEnd('/')

    /**
     * Stores the session on success; a refused login fails with the portal's reason.
     */
    suspend fun login(email: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("email", email).put("password", password).toString()
            val (code, reply) = post("/api/login", body, token = null)
            if (code != HttpURLConnection.HTTP_OK) error(reply.optString("error", "Error al iniciar sesión ($code)"))
            prefs.edit().putString(KEY_TOKEN, reply.getString("token")).apply()
        }
    }

    /**
     * Succeeds with where the portal keeps the report. Without a session, or when the portal no
     * longer accepts it, fails with "Sesión caducada".
     */
    suspend fun uploadReport(report: DiagnosticReport): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val token = prefs.getString(KEY_TOKEN, null) ?: error(SESSION_EXPIRED)
            val (code, reply) = post("/api/reports", report.toJsonString(), token)
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.edit().remove(KEY_TOKEN).apply()
                error(SESSION_EXPIRED)
            }
            if (code !in 200..299) error(reply.optString("error", "Error del portal ($code)"))
            reply.getString("url")
        }
    }

    private fun post(path: String, body: String, token: String?): Pair<Int, JSONObject> {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "portal.baseUrl"
        const val DEFAULT_BASE_URL = "https://miportal.example"
        private const val KEY_TOKEN = "session_token"
        private const val SESSION_EXPIRED = "Sesión caducada: inicia sesión de nuevo"
    }
}
