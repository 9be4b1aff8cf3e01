package com.bradania.desktop.plugin

/** A precondition is missing; [reason] says which. */
class NotReady(val reason: String) : Exception(reason)
