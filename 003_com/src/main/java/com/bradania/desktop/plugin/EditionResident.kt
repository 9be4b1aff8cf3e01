package com.bradania.desktop.plugin

/**
 * The queue worker and the door as one resident, started and stopped together; its status is
 * the queue worker's.
 */
internal fun editionResident(translate: TranslatePlugin, devices: PairedDevices): RequestsResident {
    val jobs = RemoteTranslationJobs(translate)
    val doorbell = DoorbellListener(devices, serve = jobs::serveNow, notReady = jobs::notReady)
    return object : RequestsResident {
        // Reports running while either half still runs, so a half-stopped resident is not taken as
        // stopped.
        override val running: Boolean get() = jobs.running || doorbell.running
        // The worker starts before the doorbell so a doorbell never reaches jobs that are not
        // running; stop runs in the reverse order for the same reason.
        override fun start() { jobs.start(); doorbell.start() }
        override fun stop() { doorbell.stop(); jobs.stop() }
        override val status: ResidentStatus get() = jobs.status
    }
}
