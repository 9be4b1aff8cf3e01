package com.bradania.zotero.filesync

import com.bradania.zotero.webdav.ServerCheck

/**
 * Settings say WebDAV is set up but the server check hasn't passed against the
 * current values.
 *
 * Carrying [check] keeps the reason available without another probe.
 */
class WebDavNotVerified(val check: ServerCheck.Result) :
    Exception("webdav not verified: ${check.outcome.wire}")
