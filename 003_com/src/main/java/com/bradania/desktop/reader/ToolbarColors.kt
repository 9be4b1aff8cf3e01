package com.bradania.desktop.reader

import androidx.compose.ui.graphics.Color

/** Icon and text colour of the reader's tool rows. */
internal val SidebarText = Color(0xFF3C4043)

/** An active (on) tool. */
internal val ActiveTeal = Color(0xFF1C7C7A)
