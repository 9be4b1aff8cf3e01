package com.bradania.desktop.reader

// SIDEBAR_WIDTH_DP: the sidebar's width, in dp.
const val SIDEBAR_WIDTH_DP = 300f
