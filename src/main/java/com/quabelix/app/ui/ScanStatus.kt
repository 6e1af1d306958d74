/*
 * Names each state a scan can be in, from unscanned to error.
 */
package com.quabelix.app.ui

enum class ScanStatus { UNSCANNED, SCANNING, CLEAN, DANGEROUS, TRUSTED, UNKNOWN, SUSPICIOUS, ERROR }
