package com.bradania.desktop.keys

/** Groups of key actions, each with the string key of its heading. */
enum class KeyScope(val titleKey: String) {
    /**
     * Heading keys are string keys; SHELF uses "shelf.title" instead of a shortcuts.group key.
     */
    WINDOW("shortcuts.group.app"),

    LIBRARY("shortcuts.group.library"),

    SHELF("shelf.title"),

    PAPER("shortcuts.group.paper"),

    READING("shortcuts.group.reading"),

    COMPANION("shortcuts.group.companion"),
    ;
}
