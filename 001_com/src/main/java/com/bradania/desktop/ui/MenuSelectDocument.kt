/*
 * Menu action that writes the stored document's id into the shared selection state, replacing
 * whatever id was selected before.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class MenuSelectDocument(private val doc: RemoteDocument, private val selectedId: MutableState<String?>) : () -> Unit { override fun invoke() { selectedId.value = doc.id } }
