/*
 * Checks how DiagnosticReport survives its JSON form, how older key names and loose values are
 * read back, and which ids ReportRepository accepts when saving and deleting.
 */
package com.belsalix.app

import androidx.test.core.app.ApplicationProvider
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.DtcItem
import com.belsalix.app.model.DtcStatus
import com.belsalix.app.model.EcuScanResult
import com.belsalix.app.model.EvBatteryMetrics
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.model.ReportProvenance
import com.belsalix.app.model.ReportRepository
import com.belsalix.app.model.StandardObdMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    private val dtc = DtcItem("P0420", DtcStatus.PENDING, "ECU OBD 7E8", "Catalizador", "def", "SAE", listOf("c1"), listOf("k1"))
    /**
     * The single scanned ECU repeats dtc; the round trip drops it from the ECU but keeps it in
     * dtcList.
     */
    private val report = DiagnosticReport(
        id = "RPT-1", timestampUtc = "2026-01-02T03:04:05Z", carName = "Hyundai Ioniq 5",
        propulsionType = PropulsionType.BEV, adapterName = "OBDII", protocolName = null,
        provenance = ReportProvenance.VEHICLE_REAL, battery12V = 12.4, engineRpm = null, coolantTempC = 21,
        evMetrics = EvBatteryMetrics(697.5, 80.0, 98.5, 40.0, null), dtcList = listOf(dtc),
        scannedEcus = listOf(EcuScanResult("0x7E8", "ECU", true, 1, listOf(dtc))), rawLogExcerpt = listOf("TX: 03"),
        dtcReadsComplete = true, standardMetrics = StandardObdMetrics(vehicleSpeedKmh = 0, milOn = false, pidReadStatus = mapOf("010C" to "READ")),
        evProfileId = "ioniq5-lab", evMetricsValidation = "LAB_ONLY_NOT_PHYSICALLY_VALIDATED", evMetricsSource = "src"
    )

    @Test
    fun jsonRoundTripKeepsEverythingButPerEcuCodes() {
        val back = DiagnosticReport.fromJson(report.toJsonString())
        // Per-ECU codes are not written to JSON, so the expected report has them emptied, and
        // everything else must come back equal.
        assertEquals(report.copy(scannedEcus = listOf(report.scannedEcus[0].copy(dtcs = emptyList()))), back)
    }

    @Test
    fun legacyKeysAndFallbacks() {
        // Old key names (timestamp, dongleName, protocol, isSimulated), a lowercase enum and
        // numbers written with units.
        val old = DiagnosticReport.fromJson(
            """{"timestamp":"2024-03-01T10:00:00Z","dongleName":"Vgate","protocol":"ISO 9141-2","isSimulated":true,
               "propulsionType":"phev","battery12V":"12.6V","engineRpm":null,
               "evMetrics":{"soc":"80%","soh":"95.5%","deltaCellMv":"12mV"},"dtcList":[{"code":"P0300","status":"OLD"}]}"""
        )
        // With no id, the report gets the fixed RPT-LEGACY id.
        assertEquals("RPT-LEGACY", old.id)
        assertEquals("2024-03-01T10:00:00Z", old.timestampUtc)
        assertEquals("Vgate", old.adapterName)
        assertEquals("ISO 9141-2", old.protocolName)
        // isSimulated true maps to the demo provenance.
        assertEquals(ReportProvenance.SYNTHETIC_DEMO, old.provenance)
        assertEquals(PropulsionType.PHEV, old.propulsionType)
        // Units are stripped, so 12.6V, 80%, 95.5% and 12mV become plain numbers, and the unknown
        // status OLD reads as CONFIRMED.
        assertEquals(12.6, old.battery12V!!, 0.0)
        assertNull(old.engineRpm)
        assertEquals(EvBatteryMetrics(null, 80.0, 95.5, 12.0, null), old.evMetrics)
        assertEquals(DtcStatus.CONFIRMED, old.dtcList.single().status)

        val bare = DiagnosticReport.fromJson("""{"provenance":"SOMETHING","protocolName":null}""")
        // An unrecognised provenance becomes UNKNOWN_LEGACY, which counts as neither real vehicle
        // nor demo, and a missing timestamp reads as the epoch.
        assertEquals(ReportProvenance.UNKNOWN_LEGACY, bare.provenance)
        assertNull(bare.protocolName)
        assertEquals(0L, bare.timestamp.time)
        assertFalse(bare.isRealVehicle || bare.isDemo)
    }

    @Test
    fun repositoryRefusesIdsOutsideTheRule() {
        val repository = ReportRepository(ApplicationProvider.getApplicationContext())
        // Ids with a path step, and empty ids, are refused on save; a path step is refused on
        // delete even when the name after it exists.
        assertFalse(repository.saveReport(report.copy(id = "../escape")))
        assertFalse(repository.saveReport(report.copy(id = "")))
        assertTrue(repository.saveReport(report))
        assertFalse(repository.deleteReport("../RPT-1"))
        assertEquals(listOf("RPT-1"), repository.getAllReports().map { it.id })
        assertTrue(repository.deleteReport("RPT-1"))
        // Deleting an id that is already removed returns false.
        assertFalse(repository.deleteReport("RPT-1"))
    }
}
