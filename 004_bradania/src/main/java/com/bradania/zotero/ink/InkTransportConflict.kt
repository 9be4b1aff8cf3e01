package com.bradania.zotero.ink

/** Another writer won the version race — [current] is the fresh remote
 * state to retry against, or null when the sidecar vanished under us. */
class InkTransportConflict(val current: InkTransport.Remote?) :
    Exception("ink sidecar changed on the server since it was fetched")
