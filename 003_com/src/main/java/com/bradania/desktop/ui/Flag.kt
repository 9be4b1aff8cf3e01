package com.bradania.desktop.ui

/**
 * Holds one mutable Boolean, false until set.
 */
private class Flag {
    var value = false
}
