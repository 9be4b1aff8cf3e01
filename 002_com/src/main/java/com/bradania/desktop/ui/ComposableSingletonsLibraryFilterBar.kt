/*
 * Keeps four composable lambdas as properties of one object, so each is created once and the same
 * instance can be reused. Three show text looked up by key through Strings.get, and the fourth
 * draws the outlined search icon.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.bradania.desktop.i18n.Strings

// Shared composable content used by the library filter bar.
internal object ComposableSingletonsLibraryFilterBar {
    val personalLabel =
        @Composable {
            Text(Strings.get("library.personal"))
        }
    val allLabel =
        @Composable {
            Text(Strings.get("library.all"))
        }
    /**
     * Clipped to a single line, ending in an ellipsis when the text is longer than its space.
     */
    val collectionsFilterPrompt =
        @Composable {
            Text(
                text = Strings.get("library.collections.filter.prompt"),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    val searchIcon =
        @Composable {
            Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
        }
}
