/*
 * The scan outcome for one ECU: whether it responded, plus a count and a list of codes.
 */
package com.belsalix.app.model

data class EcuScanResult(
    val ecuId: String,
    val name: String,
    val responded: Boolean,
    val dtcCount: Int,
    val dtcs: List<DtcItem>
)
