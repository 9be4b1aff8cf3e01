package com.bradania.desktop.library

// Callback that refreshes the library after the app itself wrote to it.
internal fun DesktopLibrary.followAppWrites(): () -> Unit = this::refreshAfterAppWrite
