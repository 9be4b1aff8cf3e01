/*
 * Bundles a display label with its list of notes as one value.
 */
package com.bradania.mendeley.ai

/**
 * As a data class, equality compares both label and notes.
 */
data class NoteGroup(val label: String, val notes: List<OwnNote>)
