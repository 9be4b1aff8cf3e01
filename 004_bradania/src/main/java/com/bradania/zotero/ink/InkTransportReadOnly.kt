package com.bradania.zotero.ink

/** The library refused the ink sidecar upload. */
class InkTransportReadOnly : Exception("the library refused the ink sidecar upload")
