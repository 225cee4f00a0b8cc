/*
 * One trouble code read from an ECU header, with its status, explanation, likely causes and
 * checks.
 */
package com.belsalix.app.model

data class DtcItem(
    val code: String,
    val status: DtcStatus,
    val ecuHeader: String,
    val title: String,
    val definition: String,
    val source: String,
    val causes: List<String>,
    val checks: List<String>
)
