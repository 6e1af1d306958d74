/*
 * Lists the states an analysis can be in: idle, analyzing, ready or error.
 */
package com.quabelix.app.models.lab

enum class LabStatus {
  IDLE,
  ANALYZING,
  READY,
  ERROR,
}
