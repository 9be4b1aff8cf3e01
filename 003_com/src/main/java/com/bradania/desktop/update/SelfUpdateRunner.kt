package com.bradania.desktop.update

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The guided self-update ladder: download → verify → install → relaunch. The
 * privileged part is *not* done in-process — it is delegated via [Handoff]. This class
 * owns only the unprivileged front half and a strict state machine.
 *
 * ## The ladder (every gate fails SAFE — nothing installs unless every check passes)
 *
 * 1. Artifact map not populated for [kind] → [Failure.NOT_READY].
 * 2. Fetch SHA256SUMS + SHA256SUMS.sig — missing → [Failure.NOT_READY]; unreachable → [Failure.DOWNLOAD].
 * 3. Resolve the artifact digest from SHA256SUMS — absent → [Failure.NOT_READY].
 * 4. Stream the package (progress → [State.Downloading]); network → [Failure.DOWNLOAD].
 * 5. [State.Verifying] → sha256(bytes) == digest → else [Failure.CHECKSUM].
 * 6. Signature over the package vs the public key → else [Failure.BAD_SIGNATURE].
 * 7. [State.Installing] (for .deb) → [Handoff.begin] → false or error → [Failure.INSTALL].
 * 8. [State.Restarting] → the host quits so the relaunch can run.
 */
class SelfUpdateRunner(
    val kind: InstallKind,
    private val source: Source,
    private val workDir: File,
    private val handoff: Handoff,
    private val publicKeySpkiBase64: String = "MCowBQYDK2VwAyEA2nTGMTqXj7SHLbXNiQiVKdIeIpdC7BDkgJOElUmXyVU=",
) {

    /** Network + download seam. */
    interface Source {
        sealed interface Text {
            data class Ok(val text: String) : Text
            /** The asset does not exist. */
            data object Missing : Text
            /** Could not reach the network at all. */
            data object Unreachable : Text
        }

        fun fetchText(url: String): Text

        /**
         * Stream [url] into [dest]. [onProgress] receives (downloadedBytes, totalBytes|null).
         * Returns true on a complete download, false on any network error.
         */
        fun download(url: String, dest: File, onProgress: (Long, Long?) -> Unit): Boolean
    }

    /**
     * The privileged-install + relaunch handoff. Returns true only when the install
     * completed; the caller then quits the host.
     */
    interface Handoff {
        fun begin(kind: InstallKind, artifact: File): Boolean
    }

    sealed interface State {
        data object Idle : State
        /** Fraction in 0f..1f, or null when the total size is unknown. */
        data class Downloading(val fraction: Float?) : State
        data object Verifying : State
        data object Installing : State
        /** Install complete; the host should quit so the new version relaunches. */
        data object Restarting : State
        data class Failed(val why: Failure) : State
    }

    enum class Failure { NOT_READY, DOWNLOAD, CHECKSUM, BAD_SIGNATURE, INSTALL }

    var state: State by mutableStateOf(State.Idle)
        private set

    val supported: Boolean get() = kind != InstallKind.UNSUPPORTED

    val busy: Boolean
        get() = state is State.Downloading ||
            state == State.Verifying ||
            state == State.Installing ||
            state == State.Restarting

    /** Clear a finished state so the user can retry; a no-op mid-flight. */
    fun reset() {
        // A failure or restart state can be cleared, but never a run in progress, which would
        // break the busy guard in run().
        if (!busy) state = State.Idle
    }

    /**
     * Run the full ladder. [onQuit] fires once the handoff reports success, so the host
     * can exit and let the relaunched version take over. Safe to call repeatedly; it
     * refuses to start a second run while one is in flight.
     */
    suspend fun run(onQuit: () -> Unit) {
        if (busy || !supported) return
        // Entering Downloading before switching threads makes busy true at once, so a second run()
        // started meanwhile returns early.
        state = State.Downloading(null)
        withContext(Dispatchers.IO) {
            try {
                ladder()
            } catch (e: Throwable) {
                Log.i(TAG, "self-update threw: ${e::class.java.simpleName}")
                // A throw after a gate already failed keeps that gate's reason; any other
                // unexpected error is reported as DOWNLOAD.
                if (state !is State.Failed) fail(Failure.DOWNLOAD)
            }
        }
        // Checked after leaving the IO context, so onQuit runs on the caller's dispatcher and only
        // when the handoff succeeded; every failure path leaves State.Failed instead.
        if (state == State.Restarting) onQuit()
    }

    private fun ladder() {
        // (1) Artifact map not populated for this kind — surface "not ready".
        val fileName = UpdateArtifacts.fileName(kind) ?: kotlin.run { fail(Failure.NOT_READY); return }
        val pkgUrl = UpdateArtifacts.artifactUrl(kind) ?: kotlin.run { fail(Failure.NOT_READY); return }
        val sumsUrl = UpdateArtifacts.checksumsUrl(kind) ?: kotlin.run { fail(Failure.NOT_READY); return }
        val sigUrl = UpdateArtifacts.signatureUrl(kind) ?: kotlin.run { fail(Failure.NOT_READY); return }

        // Clear leftovers from an earlier run first, so a stale package or manifest in the work
        // directory can never be digested or installed by this run.
        workDir.deleteRecursively()
        // mkdirs() returns false when the directory already exists, so only a missing directory
        // after the call counts as a failure.
        if (!workDir.mkdirs() && !workDir.isDirectory) {
            fail(Failure.DOWNLOAD)
            return
        }

        // (2) Fetch the manifest + the signature.
        val sums = fetchRequired(sumsUrl) ?: return
        val sig = fetchRequired(sigUrl) ?: return
        // (3) The artifact digest the manifest commits to.
        val expectedDigest = Sha256Sums.expected(sums, fileName)
            ?: kotlin.run { fail(Failure.NOT_READY); return }

        // (4) Stream the package, reporting determinate progress.
        val pkg = File(workDir, fileName)
        val ok = source.download(pkgUrl, pkg) { read, total ->
            val frac = if (total != null && total > 0) {
                (read.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
            } else {
                null
            }
            state = State.Downloading(frac)
        }
        if (!ok) {
            fail(Failure.DOWNLOAD)
            return
        }

        // (5) Digest the downloaded bytes.
        state = State.Verifying
        // The digest must match before the signature is checked; a mismatch deletes the package
        // via fail() and nothing is installed.
        if (Sha256Sums.digestOf(pkg) != expectedDigest) {
            fail(Failure.CHECKSUM)
            return
        }
        // (6) Authenticate the package against the public key.
        if (!UpdateSignature.verify(pkg, sig, publicKeySpkiBase64)) {
            fail(Failure.BAD_SIGNATURE)
            return
        }

        // (7) Hand off to the privileged installer. Surface "installing" for .deb.
        if (kind == InstallKind.LINUX_DEB) state = State.Installing
        val swapped = try {
            handoff.begin(kind, pkg)
        } catch (_: Throwable) {
            false
        }
        if (!swapped) {
            fail(Failure.INSTALL)
            return
        }
        state = State.Restarting
    }

    /** Fetch a required manifest asset, mapping the outcome to a Failure on miss. */
    private fun fetchRequired(url: String): String? = when (val t = source.fetchText(url)) {
        is Source.Text.Ok -> t.text
        // A missing asset means the release is not published yet, while an unreachable network is
        // a transient DOWNLOAD failure the user can retry.
        Source.Text.Missing -> {
            fail(Failure.NOT_READY)
            null
        }
        Source.Text.Unreachable -> {
            fail(Failure.DOWNLOAD)
            null
        }
    }

    private fun fail(why: Failure) {
        // Never leave a partially-trusted state on disk.
        runCatching { workDir.deleteRecursively() }
        Log.i(TAG, "self-update failed: $why")
        state = State.Failed(why)
    }

    companion object {
        const val TAG = "BradaniaUpdate"
    }
}
