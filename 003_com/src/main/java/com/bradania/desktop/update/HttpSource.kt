/*
 * Serves the update runner's two network needs through one shared OkHttp client: fetchText turns a
 * GET into Ok with the body, Missing or Unreachable by status code, and download streams a GET
 * body into a file while reporting progress. Each call builds a fresh request, and any thrown
 * exception becomes Unreachable or false after logging only the exception class name.
 */
package com.bradania.desktop.update

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

private const val CONNECT_TIMEOUT_SECONDS = 10L
private const val READ_TIMEOUT_SECONDS = 30L

/**
 * The production [SelfUpdateRunner.Source]: plain OkHttp GETs. All failures (offline, non-200
 * responses, write errors) collapse to [SelfUpdateRunner.Source.Text.Unreachable] / `false`;
 * a 404 on a text fetch is reported as [SelfUpdateRunner.Source.Text.Missing].
 */
class HttpSource(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build(),
) : SelfUpdateRunner.Source {

    /**
     * Statuses such as 500 or 403 fall to Unreachable, just like network errors.
     */
    override fun fetchText(url: String): SelfUpdateRunner.Source.Text = try {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            when (resp.code) {
                200 -> SelfUpdateRunner.Source.Text.Ok(resp.body.string())
                404 -> SelfUpdateRunner.Source.Text.Missing
                else -> SelfUpdateRunner.Source.Text.Unreachable
            }
        }
    } catch (t: Throwable) {
        // Log the failure class (not the URL/message).
        Log.i("BradaniaUpdate", "fetch failed: ${t::class.java.simpleName}")
        SelfUpdateRunner.Source.Text.Unreachable
    }

    override fun download(url: String, dest: File, onProgress: (bytesRead: Long, totalBytes: Long?) -> Unit): Boolean =
        try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (resp.code != 200) throw IOException("http ${resp.code}")
                // OkHttp reports an unknown length as -1, so both unknown and zero lengths reach
                // onProgress as a null total.
                val total = resp.body.contentLength().takeIf { it > 0 }
                resp.body.byteStream().use { input ->
                    FileOutputStream(dest).use { output ->
                        var read = 0L
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            // Reports the running byte count after each chunk, so with a
                            // 100,000-byte body the last call gets read equal to 100,000.
                            onProgress(read, total)
                        }
                    }
                }
            }
            // Reached only after the input and output streams have both closed.
            true
        } catch (t: Throwable) {
            Log.i("BradaniaUpdate", "download failed: ${t::class.java.simpleName}")
            false
        }
}
