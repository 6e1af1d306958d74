/*
 * Ranks lab findings from least to most severe; ordinal order follows declaration.
 */
package com.quabelix.app.models.lab

enum class LabSeverity {
  INFO,
  NOTICE,
  WARNING,
  CRITICAL,
}
