/*
 * Row action that stores its document's id in the shared selection state, dropping any previously
 * selected id.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowSelectDocument(private val doc: RemoteDocument, private val selectedId: MutableState<String?>) : () -> Unit { override fun invoke() { selectedId.value = doc.id } }
