package com.bradania.desktop.plugin

/** A source of the current time, in milliseconds since the epoch. */
internal typealias Clock = () -> Long
