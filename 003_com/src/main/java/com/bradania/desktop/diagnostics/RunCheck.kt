package com.bradania.desktop.diagnostics

import kotlin.Pair

/** Runs the self-check and returns its results. */
fun RunCheck(troubleshooting: Troubleshooting): List<Pair<String, String>> { with(troubleshooting) { return selfCheck() } }
