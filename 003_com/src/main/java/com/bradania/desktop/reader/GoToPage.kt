/*
 * Bundles an open flag with callbacks for opening and dismissing.
 */
package com.bradania.desktop.reader

internal class GoToPage(val open: Boolean, val onOpen: () -> Unit, val onDismiss: () -> Unit)
