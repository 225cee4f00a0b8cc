/*
 * Adds one card per diagnostic report to a lazy list, showing its date, engine and speed figures,
 * a provenance badge, a fault-code badge, any derived checks and a preview of up to three fault
 * codes. Tapping the card body passes the report to onSelectReport, while the close button in the
 * card's top row passes it to onDeleteReport. No state is held here. Every color, label and row is
 * recomputed from the report's provenance, dtcList and derivedChecks each time the item composes.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belsalix.app.model.CheckStatus
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.ReportProvenance
import com.belsalix.app.ui.theme.BorderSubtle
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.DangerRed
import com.belsalix.app.ui.theme.PrimaryBlue
import com.belsalix.app.ui.theme.PrimaryBlueSoft
import com.belsalix.app.ui.theme.SuccessGreen
import com.belsalix.app.ui.theme.SuccessGreenBg
import com.belsalix.app.ui.theme.SurfaceMuted
import com.belsalix.app.ui.theme.SurfaceWhite
import com.belsalix.app.ui.theme.TextSecondary
import com.belsalix.app.ui.theme.WarningAmber
import com.belsalix.app.ui.theme.WarningAmberBg
import com.belsalix.app.ui.theme.WarningAmberBorder

/**
 * Extension on LazyListScope so it is called inside a lazy list builder. It emits one item per
 * entry of items, in list order, and an empty list adds nothing.
 */
internal fun LazyListScope.historyScreenItems(
    items: List<DiagnosticReport>,
    onSelectReport: (DiagnosticReport) -> Unit,
    onDeleteReport: (DiagnosticReport) -> Unit
) {
    // hasDtc drives three things below: the card border, the DTC badge and the fault-code preview.
    items(items) { report ->
        val hasDtc = report.dtcList.isNotEmpty()

        // Provenance badge colors and label
        val (badgeBg, badgeFg, badgeLabel) = when (report.provenance) {
            // The when is an expression covering every ReportProvenance constant with no else
            // branch, so adding a constant stops compilation until it gets a badge here. Each
            // Triple is destructured as background, text color and label.
            ReportProvenance.VEHICLE_REAL ->
                Triple(SuccessGreenBg, SuccessGreen, "REAL")
            // ADAPTER_ONLY and SYNTHETIC_DEMO share the amber palette and differ only in their
            // label.
            ReportProvenance.ADAPTER_ONLY ->
                Triple(WarningAmberBg, WarningAmber, "SIN RESPUESTA")
            ReportProvenance.SYNTHETIC_DEMO ->
                Triple(WarningAmberBg, WarningAmber, "DEMO")
            ReportProvenance.DERIVED ->
                Triple(PrimaryBlueSoft, PrimaryBlue, "DERIVADO")
            ReportProvenance.UNKNOWN_LEGACY ->
                Triple(SurfaceMuted, TextSecondary, "HISTÓRICO")
        }
        // The border is amber when at least one DTC is present and the neutral subtle color
        // otherwise.
        val borderColor = if (hasDtc) WarningAmberBorder else BorderSubtle

        // The border and the card shape both use 10.dp corners so the outline follows the rounded
        // edge. The clickable makes the whole card open the report.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .clickable { onSelectReport(report) },
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = SurfaceWhite)
        ) {
            // Card content stacks its children vertically, so this row sits above the body Column.
            // The weighted Spacer takes all free width and pushes the close button to the right
            // end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Delete (X) button on the right; the card body itself opens the report.
                Spacer(Modifier.weight(1f))
                // The IconButton handles its own click, so tapping it deletes the report without
                // also triggering the card's clickable and opening it.
                IconButton(onClick = { onDeleteReport(report) }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Borrar lectura",
                        tint = DangerRed,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Header row: date + DTC badge + provenance badge
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted column gets only the width left after both badges, so long text
                    // wraps here instead of pushing the badges off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // dateFormat turns report.timestamp into the header's first line.
                        Text(
                            text = dateFormat.format(report.timestamp),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = TextPrimary
                        )
                        // The second line prints maxRpm and the speedLimit/speedMax pair exactly
                        // as stored, with no conversion.
                        Text(
                            text = "Motor ${report.maxRpm} RPM  <= :>  ${report.speedLimit}/${report.speedMax} km/h",
                            fontSize = 10.sp,
                            color = TextSecondary
                        )
                    }
                    // Provenance badge
                    Card(
                        shape = RoundedCornerShape(50),
                        colors = CardDefaults.cardColors(containerColor = badgeBg)
                    ) {
                        // RoundedCornerShape(50) is a 50 percent corner radius, which gives
                        // pill-shaped badges around the small text.
                        Text(
                            text = badgeLabel,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            color = badgeFg,
                            letterSpacing = 0.5.sp
                        )
                    }
                    // The provenance badge comes first, then this 4.dp gap, then the DTC badge at
                    // the row's end.
                    Spacer(Modifier.width(4.dp))
                    // DTC badge
                    Card(
                        shape = RoundedCornerShape(50),
                        colors = CardDefaults.cardColors(
                            containerColor = if (hasDtc) WarningAmberBg else SuccessGreenBg
                        )
                    ) {
                        // When hasDtc is true the badge shows the count, for example "5 DTC" in
                        // amber on an amber background. With an empty dtcList it shows "OK" in
                        // green.
                        Text(
                            text = if (hasDtc) "${report.dtcList.size} DTC" else "OK",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (hasDtc) WarningAmber else SuccessGreen
                        )
                    }
                }

                // Derived checks
                if (report.derivedChecks.isNotEmpty()) {
                    // This block appears only when the report has derived checks, so reports
                    // without checks get no extra spacing.
                    Spacer(Modifier.height(4.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        report.derivedChecks.forEach { check ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Both whens cover every CheckStatus and keep the icon and the
                                // text in the same color: PASS gives a green check circle, WARN an
                                // amber outline, FAIL a red cross.
                                val checkColor = when (check.status) {
                                    CheckStatus.PASS -> SuccessGreen
                                    CheckStatus.WARN -> WarningAmber
                                    CheckStatus.FAIL -> DangerRed
                                }
                                // contentDescription is null, so the icon is left out of
                                // accessibility output and the label text beside it carries the
                                // meaning.
                                Icon(
                                    imageVector = when (check.status) {
                                        CheckStatus.PASS -> Icons.Default.CheckCircle
                                        CheckStatus.WARN -> Icons.Default.ErrorOutline
                                        CheckStatus.FAIL -> Icons.Default.Close
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = checkColor
                                )
                                Spacer(Modifier.width(4.dp))
                                // Each check appears on its own line as its label and value joined
                                // by " = ", in the order of derivedChecks.
                                Text(
                                    text = "${check.label} = ${check.value}",
                                    fontSize = 10.sp,
                                    color = checkColor,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                if (hasDtc) {
                    Spacer(Modifier.height(4.dp))
                    // Only the first three codes are listed, each as "code (title)", separated by
                    // commas. With five codes the text gets the suffix " +2 más"; with exactly
                    // three, no suffix is added.
                    val dtcText = report.dtcList.take(3).joinToString(", ") { "${it.code} (${it.title})" }
                    // maxLines 2 with ellipsis caps the preview's height even when titles are
                    // long.
                    Text(
                        text = dtcText + if (report.dtcList.size > 3) " +${report.dtcList.size - 3} más" else "",
                        fontSize = 10.sp,
                        color = WarningAmber,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
