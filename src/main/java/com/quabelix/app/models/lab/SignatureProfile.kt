/*
 * Describes one signer by hash; issuer, subject and validity bounds in epoch milliseconds may be
 * null.
 */
package com.quabelix.app.models.lab

data class SignatureProfile(
  val signatureHash: String,
  val issuer: String?,
  val subject: String?,
  val notBeforeEpochMillis: Long?,
  val notAfterEpochMillis: Long?,
)
