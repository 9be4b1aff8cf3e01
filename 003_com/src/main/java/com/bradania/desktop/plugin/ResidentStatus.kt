package com.bradania.desktop.plugin

/**
 * What a resident reports to a phone: [waiting] is a [ResidentReason] key, or null when nothing
 * holds it back; [backlog] counts what is still queued.
 */
data class ResidentStatus(val waiting: String? = null, val backlog: Int = 0)
