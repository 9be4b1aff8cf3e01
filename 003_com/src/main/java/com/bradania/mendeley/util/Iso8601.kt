/*
 * Formats the current time or epoch milliseconds as second-truncated UTC ISO-8601 strings, and
 * parses such strings back to epoch milliseconds.
 */
package com.bradania.mendeley.util

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Current time as a second-truncated UTC ISO-8601 instant. */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

fun isoFromMillis(millis: Long): String =
    Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Null or unparseable input yields null instead of throwing.
 */
fun millisFromIso(iso: String?): Long? =
    iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
