/*
 * Row action that assigns its document to the shared collectionFor state, replacing any value
 * already held there.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowShowCollections(private val doc: RemoteDocument, private val collectionFor: MutableState<RemoteDocument?>) : () -> Unit { override fun invoke() { collectionFor.value = doc } }
