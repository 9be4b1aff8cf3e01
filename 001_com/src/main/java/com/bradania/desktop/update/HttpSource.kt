package com.bradania.desktop.update

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The self-update's network source: fetches text assets (such as the manifest and SHA256SUMS)
 * and downloads the installer, both over the same client (10 s connect, 30 s read timeouts by
 * default).
 *
 * The installer download goes through [PieceDownload], which works in [partialDir].
 */
class HttpSource(
    partialDir: File,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : SelfUpdateRunner.Source {

    /**
     * One PieceDownload per source, sharing this client and its timeouts, so partial pieces
     * persist in partialDir between calls.
     */
    private val pieces = PieceDownload(http, partialDir)

    /**
     * Only 200 counts as content and only 404 as Missing; redirects that end elsewhere, 5xx and
     * any other code are treated as Unreachable.
     */
    override fun fetchText(url: String): SelfUpdateRunner.Source.Text = try {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            when (resp.code) {
                200 -> SelfUpdateRunner.Source.Text.Ok(resp.body.string())
                404 -> SelfUpdateRunner.Source.Text.Missing
                else -> SelfUpdateRunner.Source.Text.Unreachable
            }
        }
    } catch (e: Throwable) {
        // Includes connect/read timeouts and DNS failures — all "can't reach the channel".
        Log.i("BradaniaUpdate", "fetch failed: ${e.javaClass.simpleName}")
        // Catching Throwable keeps every failure, including errors thrown while reading the body,
        // inside the Text result, so callers never see an exception.
        SelfUpdateRunner.Source.Text.Unreachable
    }

    override fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit): Boolean =
        pieces.fetch(url, dest, onProgress)
}
