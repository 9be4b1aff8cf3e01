/*
 * Carries the HTTP status of a failed structure lookup and puts it in the message.
 */
package com.bradania.zotero.reader

class StructureLookupException(val status: Int) :
    Exception("structure lookup failed: HTTP $status")
