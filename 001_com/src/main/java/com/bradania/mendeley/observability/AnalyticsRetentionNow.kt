package com.bradania.mendeley.observability

/** Wall clock in milliseconds. */
private object AnalyticsRetentionNow : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
