/*
 * Wraps a single mutable boolean, initially false, in a shareable object.
 */
package com.bradania.desktop.ui

internal class Flag {
    var value = false
}
