package com.bradania.mendeley.reader

/** A structure lookup failed with the given HTTP status. */
class StructureLookupException(val status: Int) :
    Exception("structure lookup failed: HTTP $status")
