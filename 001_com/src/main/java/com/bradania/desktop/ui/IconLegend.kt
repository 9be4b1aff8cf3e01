/*
 * Lists the icons shown in a help legend as one fixed table of five titled groups, kept in display
 * order. Each group pairs a title string key with its entries. Each entry pairs an icon with a
 * label string key and may add a KeyAction, a detail key, a LegendTint or a text glyph. Several
 * icons and keys recur across groups; the reading group, for example, reuses "reader.tool.pen" and
 * "reader.tool.eraser" but binds them to the READING_ actions. The keys property reads groups and
 * flattens all of their string keys into one list.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.automirrored.outlined.Toc
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextDecrease
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff

import com.bradania.desktop.keys.KeyAction
import com.bradania.mendeley.ink.inkEraserIcon

/** Icon legend entries, grouped into titled sections. */
object IconLegend {

    /** Groups in display order, each keyed by its title string key. */
    val groups: List<Pair<String, List<LegendEntry>>> = listOf(
        "shortcuts.group.app" to listOf(
            LegendEntry(sidebarShown, "library.panel.hide", KeyAction.TOGGLE_LIBRARY),
            LegendEntry(openPapersIcon, "shelf.title", KeyAction.TOGGLE_SHELF),
            LegendEntry(Icons.Outlined.Lightbulb, "theme.none"),
            LegendEntry(Icons.Filled.ArrowDropDown, "theme.menu"),
            LegendEntry(Icons.Outlined.Keyboard, "shortcuts.title", KeyAction.SHOW_SHORTCUTS),
            LegendEntry(Icons.Outlined.Settings, "settings.title", KeyAction.OPEN_SETTINGS),
            LegendEntry(Icons.Outlined.Apps, "help.icons.settings.products"),
            LegendEntry(Icons.Outlined.VerticalSplit, "reader.dualPane", KeyAction.DUAL_PANE),
            LegendEntry(splitSideBySideIcon, "workspace.split.title", detailKey = "workspace.split.sideBySide"),
            LegendEntry(splitStackedIcon, "workspace.split.title", detailKey = "workspace.split.stacked"),
            LegendEntry(Icons.Outlined.Close, "common.close", KeyAction.CLOSE_PANE),
            LegendEntry(Icons.Outlined.Add, "shelf.add", detailKey = "shelf.title"),
        ),
        "shortcuts.group.library" to listOf(
            LegendEntry(Icons.Outlined.Sync, "library.sync"),
            LegendEntry(Icons.Outlined.MoreVert, "library.more"),
            LegendEntry(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "help.legend.collectionTree"),
            LegendEntry(Icons.Outlined.Sell, "library.tags.title"),
            LegendEntry(Icons.Filled.Sell, "help.legend.tagsActive"),
            LegendEntry(Icons.AutoMirrored.Outlined.NoteAdd, "library.add.menu", KeyAction.ADD_PDF),
            LegendEntry(Icons.Outlined.Image, "library.batch.figures"),
            LegendEntry(Icons.Outlined.TableChart, "library.batch.sections"),
            LegendEntry(Icons.Outlined.Description, "help.legend.mendeleyPaper"),
            LegendEntry(Icons.Outlined.PictureAsPdf, "help.legend.localPdf"),
            LegendEntry(dotIcon, "library.badge.unread", tint = LegendTint.PRIMARY),
            LegendEntry(dotIcon, "library.badge.inProgress", tint = LegendTint.SECONDARY),
            LegendEntry(Icons.Outlined.CheckCircle, "library.badge.downloaded", tint = LegendTint.GREEN),
            LegendEntry(Icons.Filled.Star, "library.badge.starred"),
        ),
        "shortcuts.group.paper" to listOf(
            LegendEntry(Icons.Outlined.Remove, "reader.zoom.out", KeyAction.ZOOM_OUT),
            LegendEntry(Icons.Outlined.Add, "reader.zoom.in", KeyAction.ZOOM_IN),
            LegendEntry(Icons.AutoMirrored.Outlined.StickyNote2, "reader.tool.note"),
            LegendEntry(Icons.Outlined.HighlightAlt, "reader.tool.area"),
            LegendEntry(Icons.Outlined.Draw, "reader.tool.pen", KeyAction.PEN),
            LegendEntry(inkEraserIcon, "reader.tool.eraser", KeyAction.ERASER),
            LegendEntry(Icons.AutoMirrored.Outlined.Undo, "reader.undo", KeyAction.UNDO),
            LegendEntry(Icons.AutoMirrored.Outlined.Redo, "reader.redo", KeyAction.REDO),
            LegendEntry(Icons.Outlined.Search, "reader.find", KeyAction.FIND),
            LegendEntry(Icons.Outlined.KeyboardArrowUp, "reader.find.previous"),
            LegendEntry(Icons.Outlined.KeyboardArrowDown, "reader.find.next"),
            LegendEntry(Icons.Outlined.BookmarkBorder, "reader.bookmark.add", KeyAction.BOOKMARK),
            LegendEntry(Icons.Filled.Bookmark, "reader.bookmark.remove"),
            LegendEntry(Icons.Outlined.Visibility, "reader.annotations.hide"),
            LegendEntry(Icons.Outlined.VisibilityOff, "reader.annotations.show"),
            LegendEntry(Icons.Outlined.MoreHoriz, "reader.toolbar.more"),
            LegendEntry(Icons.Outlined.Translate, "help.legend.translationExport"),
            LegendEntry(Icons.Outlined.Sync, "reader.sync"),
            LegendEntry(Icons.Outlined.IosShare, "export.menu"),
            LegendEntry(
                Icons.Outlined.FileOpen,
                "export.import.menu",
            ),
            LegendEntry(
                Icons.Outlined.PhotoLibrary,
                "figureSlot.toggle",
                KeyAction.FIGURE_SLOT,
            ),
            LegendEntry(Icons.AutoMirrored.Outlined.ViewSidebar, "help.tip.sidePanel"),
            LegendEntry(Icons.Outlined.GridView, "reader.sidebar.pages"),
            LegendEntry(Icons.AutoMirrored.Outlined.FormatListBulleted, "reader.annotations"),
            LegendEntry(Icons.AutoMirrored.Outlined.Toc, "reader.sidebar.outline"),
            LegendEntry(Icons.Outlined.BookmarkBorder, "reader.sidebar.bookmarks"),
            LegendEntry(Icons.Outlined.History, "reader.sidebar.history"),
            LegendEntry(Icons.AutoMirrored.Outlined.ManageSearch, "similar.title", KeyAction.SIMILAR_PASSAGES),
            LegendEntry(dotIcon, "help.legend.annotationFilter", tint = LegendTint.AMBER),
            LegendEntry(Icons.Filled.ArrowDropDown, "outline.send.where"),
        ),
        "shortcuts.group.reading" to listOf(
            LegendEntry(Icons.Outlined.Search, "reading.find"),
            LegendEntry(Icons.Outlined.BookmarkBorder, "reading.bookmarks"),
            LegendEntry(Icons.Outlined.Draw, "reader.tool.pen", KeyAction.READING_PEN),
            LegendEntry(inkEraserIcon, "reader.tool.eraser", KeyAction.READING_ERASER),
            LegendEntry(Icons.Outlined.Visibility, "reader.annotations.hide"),
            LegendEntry(
                Icons.AutoMirrored.Outlined.VolumeUp,
                "help.legend.readAloud",
                KeyAction.READING_READ_ALOUD,
            ),
            LegendEntry(Icons.Outlined.GraphicEq, "help.legend.readAloudBar"),
            LegendEntry(Icons.Outlined.Contrast, "reading.appearance"),
            LegendEntry(Icons.Outlined.TextFields, "reading.typeface", detailKey = "reading.lineSpacing", textGlyph = "Aa"),
            LegendEntry(Icons.Outlined.TextDecrease, "reading.text.smaller"),
            LegendEntry(Icons.Outlined.TextIncrease, "reading.text.larger"),
            LegendEntry(Icons.Outlined.VerticalSplit, "reading.split.show"),
            LegendEntry(Icons.Outlined.PictureAsPdf, "reading.block.showInPdf"),
            LegendEntry(Icons.Outlined.BookmarkBorder, "reading.bookmark.add", KeyAction.READING_BOOKMARK),
            LegendEntry(Icons.Filled.Bookmark, "reading.bookmark.remove", tint = LegendTint.AMBER),
            LegendEntry(Icons.Outlined.PushPin, "figureSlot.pin"),
            LegendEntry(Icons.Filled.PushPin, "help.legend.pinned", tint = LegendTint.PRIMARY),
            LegendEntry(Icons.Outlined.BorderColor, "reading.highlight", KeyAction.READING_HIGHLIGHT),
            LegendEntry(Icons.Outlined.FormatUnderlined, "reading.underline", KeyAction.READING_UNDERLINE),
            LegendEntry(Icons.Outlined.ContentCopy, "reading.copy", KeyAction.READING_COPY),
            LegendEntry(Icons.AutoMirrored.Outlined.StickyNote2, "reading.annotation.note"),
            LegendEntry(Icons.Outlined.Edit, "outline.edit"),
            LegendEntry(Icons.Outlined.Delete, "reading.delete", KeyAction.READING_DELETE),
        ),
        "help.legend.group.figures" to listOf(
            LegendEntry(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "figureSlot.previous", KeyAction.FIGURE_PREVIOUS),
            LegendEntry(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "figureSlot.next", KeyAction.FIGURE_NEXT),
            LegendEntry(Icons.Outlined.ExpandMore, "figureSlot.choose"),
            LegendEntry(Icons.Outlined.SubdirectoryArrowRight, "figureSlot.jump"),
            LegendEntry(Icons.Outlined.BrokenImage, "figureSlot.unavailable"),
            LegendEntry(Icons.Outlined.Description, "help.legend.document"),
            LegendEntry(Icons.Outlined.EditNote, "help.legend.textNote"),
            LegendEntry(Icons.AutoMirrored.Outlined.OpenInNew, "companion.openInWord"),
            LegendEntry(Icons.AutoMirrored.Outlined.OpenInNew, "outline.openSource", KeyAction.OUTLINE_OPEN_SOURCE),
            LegendEntry(Icons.Outlined.DragIndicator, "help.legend.drag"),
            LegendEntry(Icons.Outlined.Lock, "outline.locked"),
            LegendEntry(Icons.Outlined.ContentCopy, "outline.copyMarkdown"),
            LegendEntry(Icons.Filled.ArrowDropDown, "theme.export.menu"),
        ),
    )

    /**
     * Every string key the legend references: group titles plus each entry's
     * label key and, where present, its detail key ([LegendEntry.detailKey]).
     */
    val keys: List<String>
        get() = groups.flatMap { (group, entries) ->
            listOf(group) + entries.flatMap {
                // listOfNotNull drops a null detail key, so each entry adds one or two keys.
                // Duplicates are kept and order is preserved, so the list runs group title, then
                // each entry's label key followed by its detail key. In the app group, the two
                // split entries give "workspace.split.title", "workspace.split.sideBySide",
                // "workspace.split.title", "workspace.split.stacked". The Add entry gives
                // "shelf.add", "shelf.title", so "shelf.title" appears twice in that group.
                // Because keys is a getter, this list is rebuilt on every read.
                listOfNotNull(it.labelKey, it.detailKey)
            }
        }
}
