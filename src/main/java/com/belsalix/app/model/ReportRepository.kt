/*
 * Stores diagnostic reports as one JSON file per id in a private directory, writing through
 * AtomicFile and reading back every .json file newest-first by modification time, so
 * getLatestReport takes the first. Save and delete check the id against the same pattern, keeping
 * file names inside the directory. Errors are printed and become false or skipped entries.
 */
package com.belsalix.app.model

import android.content.Context
import android.util.AtomicFile
import java.io.File

class ReportRepository(
    private val context: Context
) {
    private val reportsDir: File
        get() = File(context.filesDir, "diagnostic_reports").apply {
            if (!exists()) mkdirs()
        }

    fun saveReport(report: DiagnosticReport): Boolean {
        return try {
            val safeId = report.id.also {
                // A rejected id, such as "../x" or one of 101 characters, throws here and the
                // outer catch returns false.
                require(Regex("[A-Za-z0-9_-]{1,100}").matches(it))
            }
            val targetFile = File(reportsDir, "$safeId.json")
            val atomicFile = AtomicFile(targetFile)
            val stream = atomicFile.startWrite()
            try {
                stream.write(report.toJsonString().toByteArray(Charsets.UTF_8))
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                // Discards the partial write, keeping any earlier file, then rethrows so the
                // method returns false.
                atomicFile.failWrite(stream)
                throw error
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getAllReports(): List<DiagnosticReport> {
        val reports = mutableListOf<DiagnosticReport>()
        try {
            // listFiles gives null when the directory can't be read, which is treated as no
            // reports.
            val files = reportsDir.listFiles { file -> file.extension == "json" } ?: emptyArray()
            // Ordenar por fecha descendente (más reciente primero)
            val sortedFiles = files.sortedByDescending { it.lastModified() }
            
            for (file in sortedFiles) {
                // An unreadable or unparseable file is skipped; the rest still load.
                try {
                    val content = file.readText()
                    val parsedReport = DiagnosticReport.fromJson(content)
                    reports.add(parsedReport)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return reports
    }

    fun getLatestReport(): DiagnosticReport? {
        return getAllReports().firstOrNull()
    }

    fun deleteReport(id: String): Boolean {
        return try {
            // Only ids that could have been saved; keeps the path inside the reports directory
            if (!Regex("[A-Za-z0-9_-]{1,100}").matches(id)) {
                return false
            }
            val file = File(reportsDir, "$id.json")
            if (file.exists()) {
                file.delete()
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
