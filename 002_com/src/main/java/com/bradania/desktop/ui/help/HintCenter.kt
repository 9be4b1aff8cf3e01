/*
 * Shows help bubbles tied to on-screen controls. Controls register their window bounds with
 * `HintCenter` through `hintAnchor` or `HintSpot`. Each registration carries a token private to
 * its composition, so only its owner can remove it. `HintLayer` reads the active hint id and its
 * anchor rect from `HintCenter` and places a non-focusable popup with `HintPositionProvider`. The
 * provider writes the side it picked into a shared state that `HintBubble` reads, so the arrow
 * faces the target. OK, MORE and clicks outside all end the hint through `HintCenter.close`; an
 * outside click is tagged `OUTSIDE`.
 */
package com.bradania.desktop.ui.help

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.ui.semantics.liveRegion

// Per-control help bubbles: controls opt in with Modifier.hintAnchor(id), and
// HintLayer draws the single active hint.

// Fixed bubble width.
private val IntrinsicBubbleWidth = 300.dp

/** Publishes a control's window bounds to [HintCenter] as the anchor for [id]
 *  while it's composed; the registration is keyed on [id] and dropped on
 *  dispose. */
fun Modifier.hintAnchor(id: HintId): Modifier = composed {
    // The token identifies this composition's registration, so a dispose only detaches its own
    // anchor for the id, not one a newer control has published under the same id.
    val token = remember { Any() }
    // Keyed on id: when the id changes, the old id's anchor is detached before the new one is
    // published.
    DisposableEffect(id) { onDispose { HintCenter.detach(id, token) } }
    // `onGloballyPositioned` runs again whenever the control's layout position changes, so the
    // anchor follows moves and resizes under the same token.
    onGloballyPositioned { pos -> HintCenter.anchorAt(id, token, pos.boundsInWindow()) }
}

/** An invisible box at an explicit window [rect] that publishes [rect] as the
 *  anchor for [id]. */
@Composable
fun HintSpot(rect: Rect, id: HintId) {
    // The rect is in window pixels, so density converts its size to dp for `Modifier.size`.
    val density = LocalDensity.current
    // Width and height are floored at 1px so an empty or inverted rect still lays out a box that
    // can report bounds.
    val w = with(density) { (rect.right - rect.left).coerceAtLeast(1f).toDp() }
    // For example, a rect from top 20 to bottom 20 has height 0. It is floored to 1px, which is
    // 0.5dp at density 2.
    val h = with(density) { (rect.bottom - rect.top).coerceAtLeast(1f).toDp() }
    // The pixel offset is applied relative to the box's parent, so the box lands exactly on `rect`
    // only when that parent sits at the window origin.
    Box(
        Modifier
            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
            .size(w, h)
            .hintAnchor(id),
    )
}

/** The string key for a hint's text: 'help.' plus the id key. */
fun hintTextKey(id: HintId): String = "help.${id.key}"

/**
 * The bubble overlay: draws the single active hint, if any, in a popup placed
 * at its anchor.
 */
@Composable
fun HintLayer() {
    // Nothing is drawn unless both an active hint and its anchor rect are known.
    val id = HintCenter.showing ?: return
    // Both early returns leave nothing composed, so no stale popup remains once `HintCenter`
    // clears the hint.
    val target = HintCenter.showingAt ?: return

    val density = LocalDensity.current
    // The target-to-bubble gap is 6dp, converted to whole pixels. At density 2 that is 12px.
    val gapPx = with(density) { 6.dp.roundToPx() }

    // Placement chosen by the provider below and read by the bubble.
    val placement = remember { mutableStateOf<HintPlacement?>(null) }
    // The provider is rebuilt only when the target rect or gap changes; it writes its chosen
    // placement into the shared state so the bubble can draw the arrow on the matching side.
    val positions = remember(target, gapPx) {
        // The same `placement` state object is passed to every rebuilt provider, so the bubble
        // keeps reading the one state the current provider writes.
        HintPositionProvider(target, gapPx, placement)
    }

    // Clicking outside the bubble closes the hint through `onDismissRequest`, with the close
    // reason `OUTSIDE`.
    Popup(
        popupPositionProvider = positions,
        onDismissRequest = { HintCenter.close(reason = Analytics.HintClose.OUTSIDE) },
        properties = PopupProperties(
            // Don't take focus, but let a click outside dismiss the hint.
            focusable = false,
            dismissOnClickOutside = true,
        ),
    ) {
        // The text is looked up inside the popup, at the time it is drawn, from the key built by
        // hintTextKey.
        val text = Strings.get(hintTextKey(id))
        // MORE is offered only while the guide is live.
        val onMore: (() -> Unit)? = if (DesktopGuide.live) {
            { HintCenter.close(showMore = true) }
        } else {
            // A null `onMore` tells the bubble to leave out its MORE button.
            null
        }
        // `placement.value` is read here inside the popup content, so the bubble recomposes and
        // moves its arrow once the provider writes its choice.
        HintBubble(
            text = text,
            placement = placement.value,
            onOk = { HintCenter.close() },
            onMore = onMore,
        )
    }
}

// The bubble card with its arrow; [text] is already resolved by the caller.
@Composable
internal fun HintBubble(
    text: String,
    placement: HintPlacement?,
    onOk: () -> Unit,
    onMore: (() -> Unit)?,
) {
    // inverseSurface/inverseOnSurface/inversePrimary form the INVERSE palette —
    // dark in a light UI, light in a dark UI — so the bubble always contrasts
    // with the app behind it.
    val bg = MaterialTheme.colorScheme.inverseSurface

    // A null placement, before the provider has run, counts as below, so the arrow starts on top.
    val flip = placement?.above == true    // bubble above its target: arrow below

    // The polite live region lets screen readers announce the hint without cutting off current
    // speech.
    Column(
        Modifier
            .width(IntrinsicBubbleWidth)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // The arrow hangs OUTSIDE the rounded card (flush against the target)
        // and is the SAME fill as the card, so the two merge into one shape.
        if (!flip) Arrow(placement = placement, up = true, color = bg)

        // The card uses the same `bg` as the arrow and casts a 6dp shadow.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = bg,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            shadowElevation = 6.dp,
        ) {
            // The end padding is smaller than the start padding because the text buttons bring
            // their own inner padding; the text gets 8dp more on its end to line up.
            Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 4.dp)) {
                Text(
                    text,
                    Modifier.padding(end = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The buttons are packed to the right, with MORE before OK, so OK is always the
                // right-most button.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // inversePrimary keeps the buttons readable on the inverse surface colour.
                    val textColors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.inversePrimary,
                    )
                    // MORE only shows when a handler is given.
                    if (onMore != null) {
                        // MORE asks `HintCenter` to close with `showMore` set, rather than only
                        // dismissing the hint.
                        TextButton(onClick = onMore, colors = textColors) { HintMoreLabel() }
                    }
                    TextButton(onClick = onOk, colors = textColors) { HintOkLabel() }
                }
            }
        }

        // The arrow goes below the card when the bubble sits above its target.
        if (flip) Arrow(placement = placement, up = false, color = bg)
    }
}

/** The speech-bubble triangle. [up] true = tip at the TOP pointing up at the
 *  target (bubble below); false = tip at the BOTTOM pointing down (bubble
 *  above). Its x follows [HintPlacement.arrowX], or the middle when there is
 *  no placement, kept clear of both ends. */
@Composable
private fun Arrow(placement: HintPlacement?, up: Boolean, color: Color) {
    // The Canvas spans the bubble width but is only 8dp tall, so the triangle is 16dp wide by 8dp
    // tall; widthIn keeps at least 24dp so the clamp range below never inverts.
    Canvas(Modifier.fillMaxWidth().height(8.dp).widthIn(min = 24.dp)) {
        // Half the triangle's base is 8dp in pixels, so the base is 16dp wide at any density.
        val halfW = 8.dp.toPx()
        // The tip is clamped to halfW plus 6px from each edge so the base stays over the card,
        // clear of its rounded corners; at 300dp wide and density 1 this allows x from 14 to 286.
        val x = (placement?.arrowX ?: size.width / 2f)
            .coerceIn(halfW + 6f, size.width - halfW - 6f)
        // The three points run base corner, tip, base corner, and `close` adds the third side.
        val path = Path().apply {
            if (up) {
                // The triangle is closed by close(), giving a filled shape in the same colour as
                // the card.
                moveTo(x - halfW, size.height)   // base bottom-left, tip top-centre
                lineTo(x, 0f)
                lineTo(x + halfW, size.height)
            } else {
                moveTo(x - halfW, 0f)            // base top-left, tip bottom-centre
                lineTo(x, size.height)
                lineTo(x + halfW, 0f)
            }
            close()
        }
        // The path is filled in the card colour, which makes the arrow and card read as one shape.
        drawPath(path, color)
    }
}
