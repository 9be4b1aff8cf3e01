/*
 * Writes the document into the shared collectionFor state, replacing any document stored there
 * before.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.mendeley.MendeleyClient

internal fun setCollectionFor(
    collectionFor: MutableState<MendeleyClient.RemoteDocument?>,
    doc: MendeleyClient.RemoteDocument,
) {
    collectionFor.value = doc
}
