package com.bradania.desktop.watch

import android.content.Context

import com.bradania.mendeley.rename.PaperRenameApp
import com.bradania.mendeley.rename.PaperRenameService

/**
 * Looks up the shared [com.bradania.mendeley.rename.PaperRenameApp.service] for [context].
 * A [suspend] `() ->` because the lookup itself suspends.
 */
internal class PaperRenameServiceLookup(private val context: Context) : suspend () -> PaperRenameService {
    /**
     * Runs on every call; any reuse of the service depends on PaperRenameApp.service, not on this
     * class.
     */
    override suspend fun invoke(): PaperRenameService = PaperRenameApp.service(context)
}
