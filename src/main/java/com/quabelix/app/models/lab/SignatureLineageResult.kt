/*
 * Pairs the current signer with an optional baseline, the known signers and a status.
 */
package com.quabelix.app.models.lab

data class SignatureLineageResult(
  val status: SignatureLineageStatus,
  val baseline: SignatureProfile?,
  val current: SignatureProfile,
  val knownSigners: List<SignatureProfile>,
)
