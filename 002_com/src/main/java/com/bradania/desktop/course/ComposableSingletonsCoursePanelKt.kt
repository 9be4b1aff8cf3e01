/*
 * Holds four composable content lambdas as fixed values: a field prompt row that depends on the
 * shared course store, a close icon, the samples section heading and the choose-field label. All
 * their text, including the icon description, is looked up in Strings by key, so it follows the UI
 * language.
 */
package com.bradania.desktop.course

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

internal object `ComposableSingletons$CoursePanelKt` {
  /**
   * Emits nothing unless the store asks for a field; the prompt row then receives that same store
   * instance.
   */
  internal val `lambda$-509282532`: @Composable LazyItemScope.() -> Unit = {
    val store = DesktopCourse.store
    // Read so the row recomposes whenever the store changes.
    store.changes
    if (store.asksForField) {
      CourseFieldPromptRow(
          store,
          Modifier.padding(horizontal = 8.dp),
      )
    }
  }

  /**
   * The localized close string is the icon's content description, for accessibility services.
   */
  internal val `lambda$-1874514651`: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        Strings.get("common.close"),
        Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * The bottom padding is 4 dp against 12 dp on the other sides, keeping the heading close to the
   * items below it.
   */
  internal val `lambda$1933648293`: @Composable LazyItemScope.() -> Unit = {
    Text(
        Strings.get("course.section.samples"),
        Modifier.padding(
            start = 12.dp,
            top = 12.dp,
            end = 12.dp,
            bottom = 4.dp,
        ),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
  }

  /**
   * The RowScope receiver lets this label fill a row-content slot.
   */
  internal val `lambda$-606509958`: @Composable RowScope.() -> Unit = {
    Text(
        Strings.get("course.field.choose"),
        fontWeight = FontWeight.SemiBold,
    )
  }
}
