/*
 * Shared names for helper scripts and the log, the swap timestamp format, and the dpkg log limit
 * used by UpdateHandoff.
 */
@file:JvmName("UpdateHandoffKt")

package com.bradania.desktop.update

import java.time.format.DateTimeFormatter

internal const val WINDOWS_HELPER = "quillmark-update.ps1"
internal const val LINUX_HELPER = "quillmark-update.sh"
internal const val HELPER_LOG = "update.log"
internal val SWAP_STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
internal const val DPKG_LOG_CHARS = 500
