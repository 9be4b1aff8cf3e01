/*
 * Runs one sign-in and sync pass against the server that StandIns.start brings up. Signing in with
 * an API key yields credentials, which must be stored with AccountStore.upsert before a
 * ZoteroClient for that user reports itself as signed in. The test then creates a collection and a
 * note, and moves the note into the collection by patching it with the version it was fetched at.
 */
package com.bradania.zotero.zotero

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Sync with the Zotero web API through ZoteroClient, against the stand-in that README starts. */
class ZoteroClientTest {
    /**
     * seal and open both return their input unchanged, so whatever the Context seals reads back
     * exactly as it was written.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun aKeySignInSyncsCollectionsAndNotes(): Unit = runBlocking {
        // Port 0 lets the server take any free port, and use closes the server when the block
        // ends, even if an assertion fails.
        StandIns.start(0).use { server ->
            server.applyProperties()
            val context = Context(Files.createTempDirectory("zotero").toFile(), plain, emptySet())
            AccountStore.init(context)
            val (credentials, info) = ZoteroOAuth.signInWithKey(server.zotero.apiKey, ZoteroOAuth::keyInfo)
            assertTrue(info.canReadLibrary)
            AccountStore.upsert(credentials)
            val client = ZoteroClient(context, credentials.userId)
            assertTrue(client.isSignedIn())

            val folder = client.createFolder("Reading", null, null)
            assertEquals(listOf("Reading"), client.folders().map { it.name })
            val note = client.createNote("<p>first</p>", null, null)
            val item = client.fetchItem(note, null)
            // The patch carries the version from the fetch just before it; afterwards the item's
            // collections array holds the folder's id at index 0.
            client.patchItem(note, JSONObject().put("collections", listOf(folder.id)), item.version, null)
            assertEquals(folder.id, client.fetchItem(note, null).data.getJSONArray("collections").getString(0))
        }
    }
}
