package com.belsalix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.ReportRepository
import com.belsalix.app.transport.ObdTransport
import com.belsalix.app.ui.theme.BelsaLixTheme
import kotlinx.coroutines.Job

/**
 * Hosts the Compose UI and what outlives a screen: the running diagnosis, its transport, the
 * report store and the Bluetooth permission.
 */
class MainActivity : ComponentActivity() {
    val reportRepository by lazy { ReportRepository(this) }
    var diagnosisJob: Job? = null
    var activeTransport: ObdTransport? = null
    var eraseInProgress = false

    /**
     * Bumped when the Bluetooth permission is granted, so Home re-reads the paired devices.
     */
    var bluetoothRefreshRevision by mutableIntStateOf(0)
        private set

    private val bluetoothPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) bluetoothRefreshRevision++
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 12 and later need BLUETOOTH_CONNECT at run time to list and open paired devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        setContent { BelsaLixTheme { OnCreateContent(this)() } }
    }

    fun loadReports(): List<DiagnosticReport> = reportRepository.getAllReports()

    /**
     * Stored reports whose car name, id or a DTC code contains the query, ignoring case; a blank
     * query gives them all.
     */
    fun searchReports(query: String): List<DiagnosticReport> {
        val text = query.trim()
        return loadReports().filter { report ->
            text.isEmpty() ||
                report.carName.contains(text, ignoreCase = true) ||
                report.id.contains(text, ignoreCase = true) ||
                report.dtcList.any { it.code.contains(text, ignoreCase = true) }
        }
    }

    /**
     * The erase is offered only where EraseRequestHandler can act: a real-vehicle report read in
     * this session that holds codes.
     */
    fun canDeleteReport(report: DiagnosticReport, fromCurrentSession: Boolean): Boolean =
        fromCurrentSession && report.isRealVehicle && report.dtcList.isNotEmpty()
}
