package com.bradania.mendeley.mendeley

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** MendeleyClient against the stand-in that README starts: what the sync tests do not reach. */
class MendeleyClientTest {
    /**
     * seal and open are identity functions, so the client's stored tokens are kept as written.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun anAccessTokenThatHasRunOutIsRefreshed() = runBlocking {
        StandIns.start(0).use { server ->
            val dir = Files.createTempDirectory("mendeley").toFile()
            val client = MendeleyClient(
                Context(dir, plain, emptySet()), null, "${server.base}/mendeley",
                tokenUrl = "${server.base}/api/mendeley/token",
            )
            client.exchangeCode(server.mendeley.issueCode())
            val id = server.mendeley.addDocument("paper")

            // An access token that has run out is refreshed and the call goes through.
            server.mendeley.expireAccessTokens()
            // Only a successful refresh lets documents() return the list holding the added id.
            assertEquals(listOf(id), client.documents().map { it.id })
        }
    }
}
