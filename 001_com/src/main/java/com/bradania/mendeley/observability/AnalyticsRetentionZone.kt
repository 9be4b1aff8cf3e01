/*
 * Supplies the system default time zone, read anew on each call.
 */
package com.bradania.mendeley.observability

import java.time.ZoneId

private object AnalyticsRetentionZone : () -> ZoneId { override fun invoke(): ZoneId = ZoneId.systemDefault() }
