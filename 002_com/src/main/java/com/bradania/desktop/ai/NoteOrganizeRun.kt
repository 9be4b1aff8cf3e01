/*
 * Holds one note-organizing pass as Compose state: the phase, the resulting organization and any
 * saved theme file. run checks the gates, launches NoteOrganizer.organize in the caller's scope,
 * and moves the phase through Running to Done or Failed. cancel stops the pass and returns to
 * Ready. saveAsTheme turns a finished organization into a theme file. Notes are converted once, at
 * construction, into the organizer's form and are mapped back with own, so results can be shown as
 * the app's notes.
 */
package com.bradania.desktop.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIOrigin
import com.bradania.mendeley.ai.NoteOrganization
import com.bradania.mendeley.ai.NoteOrganizationTheme
import com.bradania.mendeley.ai.NoteOrganizeFailure
import com.bradania.mendeley.ai.NoteOrganizer
import com.bradania.mendeley.ai.OwnNote as SharedNote
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.TextGenerationException
import com.bradania.mendeley.ai.TextGenerator
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.ai.OwnNote
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One pass of the user's own notes into themes, run from the Library, with its
 * progress and the theme it may be saved as.
 */
class NoteOrganizeRun(
    private val notes   : DesktopOwnNotes,
    private val generator: () -> TextGenerator = { DesktopOnDeviceAI.generator() },
    private val ready    : () -> Boolean =
        { DesktopOnDeviceAI.status() == OnDeviceAI.Status.READY },
) {

    // Ready comes before a run and after a cancel, Running carries live progress, Done follows an
    // assigned organization, and Failed carries a string key to show.
    sealed interface Phase {
        data object Ready : Phase

        data class Running(val progress: NoteOrganizer.Progress) : Phase

        data object Done : Phase

        data class Failed(val messageKey: String) : Phase
    }

    // Backed by mutableStateOf, so the dialog recomposes whenever a pass moves it. Only this class
    // writes it.
    var phase: Phase by mutableStateOf(Phase.Ready)
        private set

    // Set only when organize returns; a new run does not clear it, so the previous result stays
    // until the next pass finishes.
    var organization: NoteOrganization? by mutableStateOf(null)
        private set

    /** The theme this pass was saved as, if it was. */
    var savedTheme: File? by mutableStateOf(null)
        private set

    // The current pass: replaced by each run and set to null by cancel.
    private var job: Job? = null

    /** The shared organizer's form of each note, and the note it stands for. */
    private val shared = notes.notes.associateBy { SharedNote(it.id, it.fileId, it.documentId, it.groupId,
        it.paperTitle, it.page, it.note, it.quote, it.kind, it.isFromZotero, it.blockId, it.remoteAnnotationId) }

    /** The notes as the shared organizer takes them. */
    val sharedNotes: List<SharedNote> = shared.keys.toList()

    /** The note that an organized one stands for. */
    fun own(note: SharedNote): OwnNote = shared.getValue(note)

    /** Needs at least three notes and a ready model. */
    val canRun: Boolean get() = notes.notes.size >= 3 && ready()

    // Returns without changing any state when there are fewer than three notes, no ready model, or
    // the paywall refuses. The paywall is consulted only after canRun passes.
    fun run(scope: CoroutineScope) {
        if (!canRun) return
        if (!Paywall.require(Analytics.PaywallGate.NOTE_ORGANIZE)) return
        Analytics.featureUsed(
            Analytics.Feature.NOTE_ORGANIZE,
            Analytics.Via.BUTTON,
            Analytics.Surface.LIBRARY,
        )
        // The note list and label language are fixed before launch, so the pass uses the locale as
        // it was when run was called.
        val list = sharedNotes
        val language = NoteOrganizer.labelLanguage(list, NoteOrganizer.englishName(Strings.locale))
        // A new pass clears the earlier saved theme, which belonged to the previous organization.
        savedTheme = null
        // Progress starts at zero of one so the bar shows running before the first callback
        // arrives.
        phase = Phase.Running(NoteOrganizer.Progress(0, 1))
        // A second run replaces the first; the earlier job is cancelled so only one pass writes to
        // phase.
        job?.cancel()
        job = scope.launch {
            try {
                // Progress replaces only a Running phase, so a late callback after cancel has set
                // Ready does not bring the bar back.
                organization = NoteOrganizer.organize(
                    notes = list,
                    language = language,
                    generator = generator(),
                    progress = { progress ->
                        if (phase is Phase.Running) phase = Phase.Running(progress)
                    },
                )
                // organization is assigned before the phase, so the dialog finds the new result as
                // soon as Done arrives.
                phase = Phase.Done
            } catch (e: CancellationException) {
                // Only the current job resets the phase. A pass replaced by a newer run finds a
                // different job here and leaves the newer Running phase alone. After cancel(), job
                // is null, and cancel has already set Ready itself.
                if (job === coroutineContext[Job]) phase = Phase.Ready
                // Rethrown so the coroutine ends as cancelled rather than completing normally.
                throw e
            } catch (e: Exception) {
                // Only a TextGenerationException carries a reason; other errors are logged with
                // their class name alone.
                val detail = (e as? TextGenerationException)?.reason ?: ""
                // A TextGenerationException whose reason is R logs failed: TextGenerationException
                // R. Any other exception logs its class name followed by a space.
                DiagnosticLog.record("ai-organize", "failed: ${e::class.simpleName} $detail")
                phase = Phase.Failed(failureKey(e))
            }
        }
    }

    // Can be called with no job in flight; it then only changes a Running phase.
    fun cancel() {
        job?.cancel()
        job = null
        // Ready only replaces Running, so a finished or failed pass keeps its result after cancel.
        if (phase is Phase.Running) phase = Phase.Ready
    }

    // Maps an exception to a Strings key through NoteOrganizeFailure's three-way classification.
    internal fun failureKey(e: Exception): String =
        when (NoteOrganizeFailure.of(e)) {
            NoteOrganizeFailure.UNAVAILABLE -> "ai.organize.unavailable"
            NoteOrganizeFailure.REFUSED -> "ai.ownKey.error.refused"
            // A failure behind an own-key message shows that message's key; otherwise the generic
            // organize failure.
            NoteOrganizeFailure.FAILED -> OwnKeyMessage.behind(e)
                ?.let { OwnKeyMessages.key(it) } ?: "ai.organize.failed"
        }

    /** Files the pass as a theme. */
    fun saveAsTheme(scopeName: String) {
        // Nothing to save until a pass has finished with an organization.
        val organization = organization ?: return
        // Own-key runs get a different intro wording than on-device runs.
        val own = AIOrigin.isOwnKey(organization.modelID)
        // The text %1$s itself is passed as the format argument, so the formatted intro keeps a
        // placeholder in that slot.
        val words = NoteOrganizationTheme.Words(
            intro = Strings.get(
                if (own) "ai.organize.themeIntroOwnKey" else "ai.organize.themeIntro", "%1\$s",
            ),
            unplaced = Strings.get("ai.organize.unplaced"),
        )
        // create is given a body function that receives the title and creation time. Each note
        // block is written through own, so every organizer note is mapped back to the app's note
        // first.
        val theme = ResearchThemes.create(
            name = Strings.get("ai.organize.themeTitle", scopeName),
            body = { title, created ->
                NoteOrganizationTheme.text(
                    title = title,
                    created = created.toString(),
                    organization = organization,
                    words = words,
                    block = { notes.block(own(it)) },
                )
            },
        )
        // A null theme means creation failed; the pass stays Done in content but the phase shows
        // the save failure.
        if (theme == null) {
            // organization and savedTheme are left unchanged, but the Failed phase hides the
            // result list until another run.
            phase = Phase.Failed("ai.organize.saveFailed")
            return
        }
        // Setting this replaces the dialog's save button with the saved name and an open action.
        savedTheme = theme
        Analytics.featureUsed(
            Analytics.Feature.NOTE_ORGANIZE_SAVED,
            Analytics.Via.BUTTON,
            Analytics.Surface.LIBRARY,
        )
    }
}
