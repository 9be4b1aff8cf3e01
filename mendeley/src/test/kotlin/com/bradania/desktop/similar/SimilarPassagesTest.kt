/*
 * Starts from a fresh data directory and account, grants a pro entitlement, and checks that
 * similar-passage search ranks another paper's passages by closeness to a question. PassageIndexer
 * is given the two papers, the embedder and fixed passages from a map, and one indexing pass with
 * the NOW budget runs before SimilarPassages.find queries it. The billing answer is set back to
 * unpaid in finally.
 */
package com.bradania.desktop.similar

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * "Similar passages" behind the paid gate (the billing stand-in answers paid for this test only): two papers
 * indexed with the bundled MiniLM model, and a question answered from the other paper's closest passage.
 */
class SimilarPassagesTest {
    /**
     * Returns its input unchanged in both directions, so the temporary Context stores preferences
     * exactly as given.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun aPaidAccountFindsTheClosestPassageInAnotherPaper(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val dir = Files.createTempDirectory("similar").toFile()
        // Points the family directory inside the temp dir before any store is initialised.
        System.setProperty("bradania.familyDir", dir.resolve("family").path)
        val context = Context(dir, plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        try {
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            // Fails early, before any model loading, if the SIMILAR gate still blocks after the
            // sync.
            assertTrue(Paywall.requirePaidSurface(Analytics.PaywallGate.SIMILAR))

            // create returns null when the model or runtime cannot be loaded, and the assertion
            // message names that case.
            val embedder = assertNotNull(OnnxEmbedder.create(), "model or runtime not where the build puts them")
            // Each file holds only the paper's name as text. The passages come from the map below
            // through the indexer's fourth argument, not from the file.
            fun paper(name: String) = OpenPaper("local:$name", name, dir.resolve("$name.pdf").apply { writeText(name) }, name, null, null)
            val (bees, ships) = paper("bees") to paper("ships")
            val passages = mapOf(
                bees to listOf(PassageStore.Passage("b1", "paragraph", listOf("Foraging"), 1, "Honey bees find flowers by following the waggle dance of returning foragers.")),
                ships to listOf(
                    PassageStore.Passage("s1", "paragraph", listOf("Hulls"), 1, "Steel hulls are welded in dry docks before the ship is launched."),
                    PassageStore.Passage("s2", "paragraph", listOf("Pollination"), 2, "Insects such as bees locate blossoms by scent and colour while collecting nectar."),
                ),
            )
            val papers = suspend { listOf(bees, ships) }
            // The embedder and passage lookups are passed as lambdas. getValue throws for any
            // paper missing from the map.
            val indexer = PassageIndexer(PassageStore(dir.resolve("passages.db")), papers, { embedder }, { passages.getValue(it) }, pause = {})
            indexer.runPass(PassageIndexer.Budget.NOW)

            // Passing bees.file as the open paper leaves its own passage b1 out, which is why the
            // results hold only ship passages.
            val found = assertIs<SimilarPassages.Outcome.Found>(
                SimilarPassages.find("How do bees find flowers?", bees.file, indexer, embedder, papers),
            )
            // s2, about insects finding blossoms, must outrank s1, about welding hulls, for a
            // question about bees finding flowers.
            assertEquals(listOf("s2", "s1"), found.results.map { it.blockId })
            // 384 is the vector size the bundled model must report.
            assertEquals(384, embedder.dimensions)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
        }
    }
}
