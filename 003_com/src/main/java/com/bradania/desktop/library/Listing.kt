package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

/** Document list tagged with the inputs that produced it. */
class Listing(val inputs: ListInputs, val documents: List<MendeleyClient.RemoteDocument>)
