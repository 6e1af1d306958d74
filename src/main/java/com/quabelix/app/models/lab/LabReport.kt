/*
 * Bundles one analysis result; signature lineage and archive explorer are nullable, unlike the
 * other parts.
 */
package com.quabelix.app.models.lab

data class LabReport(
  val overview: LabOverview,
  val permissions: PermissionSummary,
  val files: FileSummary,
  val findings: List<LabFinding>,
  val signatureLineage: SignatureLineageResult?,
  val archiveExplorer: ArchiveExplorer?,
)
