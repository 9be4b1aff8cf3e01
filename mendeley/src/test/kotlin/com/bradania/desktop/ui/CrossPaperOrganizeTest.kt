/*
 * Puts three sticky notes on the sample paper's sidecar and collects them through the cross-paper
 * index, as the Across papers tab would. It then runs NoteOrganizeRun against an endpoint served
 * by ownKeyEndpoint. That endpoint answers the assignment request with a note-to-topic mapping and
 * any other request with two labels. The first run, unpaid, must stay Ready with the paywall
 * shown. After a pro answer and a sync, the second run must reach Done with the notes grouped
 * under the labels in order. Cleanup restores unpaid billing, cancels the scope and stops the
 * server.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.ai.NoteOrganizeRun
import com.bradania.desktop.ai.ownKeyEndpoint
import com.bradania.desktop.ai.startWithOwnKey
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.ai.NoteOrganizer
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * The Across papers tab gathers the notes of a local paper from the cross-paper
 * index for Organize notes and searches its pages; once paid (the billing stand-in answers paid for this test only),
 * the run sorts the notes into topics through the own key.
 */
class CrossPaperOrganizeTest {
    @Test
    fun aLocalPapersNotesReachOrganizeBehindTheGate(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        // An endpoint that proposes two topics and puts notes 1 and 2 under the first.
        val server = ownKeyEndpoint { messages ->
            if (messages.getJSONObject(0).getString("content") == NoteOrganizer.ASSIGNMENT_INSTRUCTIONS) "N1: T1\nN2: T1\nN3: T2" else "Moving\nBuilding"
        }
        // Runs before any note work, so the organize run later has the own key and this server to
        // use.
        startWithOwnKey(stubs, server)
        val context = DesktopPlatform.context
        val paper = assertNotNull(SamplePaper.install(context))
        // Deletes any sidecar left by an earlier run, so these three notes are the paper's only
        // notes.
        AnnotationSidecarStore.sidecarFor(paper.file).delete()
        val sidecar = AnnotationSidecarStore(paper.file)
        var doc = sidecar.load()
        // addAnnotation returns a new document each time, so doc is reassigned and only the final
        // one is saved.
        for ((page, words) in listOf(1 to "Bees dance", 2 to "Ants follow trails", 3 to "Wasps build nests")) {
            doc = sidecar.addAnnotation(doc, "sticky_note", listOf(AnnotationPosition(10.0, 10.0, 20.0, 20.0, page)), words, "me")
        }
        sidecar.save(doc)
        val index = CrossPaperIndex(context)
        val notes = mutableStateOf(index.notes())
        // Collected with no remote annotations, scoped to just this paper's file and document ids.
        val own = collectOwnNotes(index, MendeleyAnnotations(emptyList(), false), AnnotationScope(setOf(paper.fileId), setOf(paper.documentId)), emptyMap(), "", notes)
        // Pages 1, 2 and 3 given to AnnotationPosition come back as 0, 1 and 2, so the collected
        // page is zero-based.
        assertEquals(listOf("Bees dance" to 0, "Ants follow trails" to 1, "Wasps build nests" to 2), own.notes.map { it.note to it.page })
        // A search indexes the pages first, as the tab does, then finds the paper's text.
        index.update()
        // update must run before search. The first hit for the sample's text must be this paper at
        // page index 0.
        assertEquals(paper.documentId to 0, index.search("Placeholder Sample").first().let { it.paper.openPaper.documentId to it.pageIndex })

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val run = NoteOrganizeRun(own)
            run.run(scope)
            // Unpaid, run returns with the phase still Ready.
            assertEquals(NoteOrganizeRun.Phase.Ready, run.phase)
            assertNotNull(Paywall.context)
            Paywall.dismiss()
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            run.run(scope)
            // The run works on scope in the background, so the phase is polled every 50 ms for at
            // most a minute.
            withTimeout(60_000) { while (run.phase is NoteOrganizeRun.Phase.Running) delay(50) }
            assertEquals(NoteOrganizeRun.Phase.Done, run.phase)
            val groups = run.organization!!.groups.map { group -> group.label to group.notes.map { it.note } }
            // N1 and N2 map to T1, the first label "Moving", and N3 maps to T2, "Building",
            // exactly as the endpoint answered.
            assertEquals(listOf("Moving" to listOf("Bees dance", "Ants follow trails"), "Building" to listOf("Wasps build nests")), groups)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
            server.stop(0)
        }
    }
}
