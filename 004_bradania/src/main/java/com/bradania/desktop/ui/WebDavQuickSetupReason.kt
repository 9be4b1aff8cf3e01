/*
 * Enumerates the two quick-setup reasons, `PAPER` and `LIBRARY`.
 */
package com.bradania.desktop.ui

enum class WebDavQuickSetupReason { PAPER, LIBRARY }
