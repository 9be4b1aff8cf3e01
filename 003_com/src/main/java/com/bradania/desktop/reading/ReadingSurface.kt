package com.bradania.desktop.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.isAppDark
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.Appearance

private const val EDGE = 36f
/** Interval between settings polls. */
private const val SETTINGS_POLL_MILLIS = 2_000L

private const val FOLLOW_MARGIN = 24f

private const val MAX_NOTCHES_PER_EVENT = 3
/** Longest gap between clicks that still counts as a multi-click. */
private const val MULTI_CLICK_MS = 450L
/**
 * Pointer distance (px) within which a click still joins the previous one as a multi-click.
 */
private const val MULTI_CLICK_SLOP = 6f
/** Pointer travel (px) past which a press-drag stops being a click. */
private const val DRAG_SLOP = 3f
/** Debounce for persisting the reading position. */
private const val READING_RESUME_SAVE_DELAY_MS = 700L

/**
 * The page-reading surface for the open tab. The model is recreated whenever [state] changes.
 */
@Composable
fun ReadingSurface(
    state: ReaderState,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val scope = rememberCoroutineScope()
    // Keyed on state: opening another ReaderState discards the old model and builds a fresh one,
    // while recompositions with the same state keep it. The scope is tied to this composition, so
    // work launched by the model is cancelled when the surface leaves.
    val model = remember(state) { ReadingSurfaceModel(state, scope) }
    ReadingSurfaceContent(model, onRevealSource, modifier, focusRequester)
}

/** Reading-surface content for a given model, themed by the reading appearance setting. */
@Composable
fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val state = model.state
    val readingAppearance = AppPrefs.readingAppearance
    // SYSTEM defers to the app-wide dark setting, so the reading surface can be forced light or
    // dark independently of the rest of the app.
    val dark = when (readingAppearance) { Appearance.LIGHT -> false; Appearance.DARK -> true; Appearance.SYSTEM -> isAppDark() }

    BradaniaTheme(dark) {
        ReadingSurfaceContentBody(modifier, state, model, onRevealSource, focusRequester)
    }
}
