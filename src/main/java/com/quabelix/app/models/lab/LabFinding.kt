/*
 * One finding, with an id, a severity, a description and a recommended action.
 */
package com.quabelix.app.models.lab

data class LabFinding(
    val id: String,
    val severity: LabSeverity,
    val title: String,
    val description: String,
    val recommendation: String
)
