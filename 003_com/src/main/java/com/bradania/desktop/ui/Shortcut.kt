package com.bradania.desktop.ui

/** One row of the shortcuts reference: its chords, each as caps ("Ctrl", "K"), and the label's key. */
data class Shortcut(val chords: List<List<String>>, val labelKey: String)
