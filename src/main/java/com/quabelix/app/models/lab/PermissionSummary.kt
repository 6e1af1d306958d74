/*
 * Sorts permission names into three lists: dangerous, signature and all others.
 */
package com.quabelix.app.models.lab

data class PermissionSummary(
  val dangerous: List<String>,
  val signature: List<String>,
  val other: List<String>,
)
