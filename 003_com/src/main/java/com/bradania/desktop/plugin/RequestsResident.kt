package com.bradania.desktop.plugin

/** A resident that exists to serve a phone's request, and can therefore say why it is not. */
interface RequestsResident {
    /**
     * Running and status are separate: a resident may run yet report a waiting reason.
     */
    val running: Boolean
    val status: ResidentStatus
    fun start()
    fun stop()
}
