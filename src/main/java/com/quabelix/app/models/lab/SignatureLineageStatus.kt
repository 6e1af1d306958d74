/*
 * The result of comparing a signer with a baseline: baseline, match or drift.
 */
package com.quabelix.app.models.lab

enum class SignatureLineageStatus {
  BASELINE,
  MATCH,
  DRIFT,
}
