package com.bradania.desktop.reader

/** Suspending transform that negates a boolean flag, used while setting up a page layer. */
internal val negateFlag: suspend (Boolean) -> Boolean = { !it }
