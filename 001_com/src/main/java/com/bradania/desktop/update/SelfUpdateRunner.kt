/*
 * Runs one self-update attempt. It fetches the checksum list and the detached signature, checks a
 * signed manifest, downloads the artifact, verifies it, and then passes it to an installer.
 * Network access comes from the injected Source and installation from Handoff, so run only drives
 * the order of these steps. Progress and outcome are published through one observable State value,
 * which is replaced whole. Every early exit goes through fail, which wipes workDir and sets
 * Failed, so each stopped attempt leaves a Failed state behind.
 */
package com.bradania.desktop.update

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.mendeley.update.Sha256Sums
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 应用内自更新：先核对 SHA256SUMS、清单与签名，再下载并校验产物，最后交给 [Handoff] 安装。
 * 任何一步抛出都按失败处理，失败必留回执。
 */
class SelfUpdateRunner(
    val kind: InstallKind,
    private val source: Source,
    private val workDir: File,
    private val handoff: Handoff,
    private val edition: String,
    private val currentVersion: String,
    private val publicKeySpkiBase64: String = "MCowBQYDK2VwAyEA2nTGMTqXj7SHLbXNiQiVKdIeIpdC7BDkgJOElUmXyVU=",
    private val requireManifest: Boolean = true,
) {
    /** 后台线程写、界面读：整个状态作为一个值替换，界面不会看见半截状态。 */
    var state: State by singletonStateOf<State>(State.Idle)
        private set

    /** 安装方式不受支持时不提供更新。 */
    val supported: Boolean get() = kind != InstallKind.UNSUPPORTED

    /**
     * Restarting also counts as busy, so once an attempt has succeeded, both reset and run do
     * nothing for the rest of this object's life.
     */
    val busy: Boolean get() = state is State.Downloading ||
        state == State.Verifying || state == State.Installing || state == State.Restarting

    fun reset() {
        // Only Idle, Downloading-free states such as Failed are cleared; an attempt in flight
        // keeps its state.
        if (!busy) state = State.Idle
    }

    /**
     * 在 IO 线程上走完下载、校验与交接；交接成功后调用 [onQuit]。
     */
    suspend fun run(onQuit: () -> Unit) {
        if (busy || !supported) return
        // Set before switching threads so the UI sees Downloading at once, with an unknown
        // fraction.
        state = State.Downloading(null)

        withContext(Dispatchers.IO) { try {
            // If any of the five URL lookups returns null, the attempt ends as NOT_READY before
            // anything on disk is touched.
            val fileName = UpdateArtifacts.fileName(kind) ?: return@withContext fail(Failure.NOT_READY)
            val artifactUrl = UpdateArtifacts.artifactUrl(kind) ?: return@withContext fail(Failure.NOT_READY)
            val sumsUrl = UpdateArtifacts.checksumsUrl(kind) ?: return@withContext fail(Failure.NOT_READY)
            val sigUrl = UpdateArtifacts.signatureUrl(kind) ?: return@withContext fail(Failure.NOT_READY)
            val manifestUrl = UpdateArtifacts.manifestUrl(kind) ?: return@withContext fail(Failure.NOT_READY)

            // 上一次没走完的残留不能被这一次接着用。
            workDir.deleteRecursively()
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // accepts that case and only treats a real failure to create it as DOWNLOAD.
            if (!workDir.mkdirs() && !workDir.isDirectory) return@withContext fail(Failure.DOWNLOAD)

            // fetchRequired has already published the failure, so this only returns.
            val sums = fetchRequired(sumsUrl) ?: return@withContext
            val signature = fetchRequired(sigUrl) ?: return@withContext
            // If SHA256SUMS has no entry for fileName, the release is treated as NOT_READY.
            val expected = Sha256Sums.expected(sums, fileName) ?: return@withContext fail(Failure.NOT_READY)

            // 清单在下载之前核对：只有签名有效、版本更新且与 sums 同 SHA 的清单能放行；
            // 没有清单时是否继续由 requireManifest 决定。
            val manifest = when (val gate = manifestGate(manifestUrl, expected)) {
                ManifestGate.Stopped -> return@withContext
                is ManifestGate.Go -> gate.manifest
            }

            val artifact = File(workDir, fileName)
            // With read 512 and total 2048, the fraction is 0.25. A null or non-positive total
            // gives a null fraction, which means progress is unknown.
            val got = source.download(artifactUrl, artifact) { read, total ->
                state = State.Downloading(total?.takeIf { it > 0 }?.let { (read.toDouble() / it).toFloat().coerceIn(0f, 1f) })
            }
            if (!got) return@withContext fail(Failure.DOWNLOAD)

            state = State.Verifying

            // The downloaded bytes must match the hash listed in SHA256SUMS before the signature
            // is checked.
            if (Sha256Sums.digestOf(artifact) != expected) return@withContext fail(Failure.CHECKSUM)

            // 落实文件就是清单描述的那一份。
            val signed = UpdateSignature.verified(artifact, signature, publicKeySpkiBase64)
                ?: return@withContext fail(Failure.BAD_SIGNATURE)
            // The hash carried by the verified signature must be the same one, so the signature is
            // tied to these exact bytes.
            if (signed.sha256 != expected) return@withContext fail(Failure.CHECKSUM)
            // 与清单中的 SHA-256 和大小再比对一次。
            if (manifest != null && (signed.sha256 != manifest.sha256 || signed.bytes != manifest.size)) {
                return@withContext fail(Failure.CHECKSUM)
            }

            // 仅 deb 安装显示“安装中”状态。
            if (kind == InstallKind.LINUX_DEB) state = State.Installing

            // An exception thrown from begin becomes false here, so it is reported as INSTALL
            // rather than falling into the catch as DOWNLOAD.
            val installed = runCatching { handoff.begin(kind, artifact, signed) }.getOrDefault(false)
            if (!installed) return@withContext fail(Failure.INSTALL)

            // Restarting is the only success state; onQuit runs only after withContext has
            // returned.
            state = State.Restarting
        } catch (e: Throwable) {
            // 未预料的异常记成下载失败，除非已经给过失败回执。
            Log.i(TAG, "self-update threw: ${e.javaClass.simpleName}")
            // A failure already set by fail is kept, so the catch never overwrites the more
            // specific reason.
            if (state !is State.Failed) fail(Failure.DOWNLOAD)
        } }
        // 回到调用方的上下文后再退出应用。
        if (state == State.Restarting) onQuit()
    }

    /** 决定要不要下载：Go 携带已验证的清单（没有清单时为 null），Stopped 表示已经给过失败回执。 */
    private fun manifestGate(url: String, expected: String): ManifestGate {
        return when (val fetched = source.fetchText(url)) {
            is Source.Text.Ok -> {
                // 签名不符即失败。
                val m = UpdateManifest.verified(fetched.text, publicKeySpkiBase64)
                    ?: return stopped(Failure.BAD_SIGNATURE, "the manifest's signature is not ours, or it is not canonical")
                // A validly signed manifest for another edition or install kind is still rejected,
                // and this is reported as BAD_SIGNATURE.
                if (m.edition != edition || m.kind != UpdateManifest.kindId(kind)) {
                    return stopped(Failure.BAD_SIGNATURE,
                        "the manifest is ${m.edition}/${m.kind}'s, not $edition/${UpdateManifest.kindId(kind)}'s")
                }
                // A manifest that is the same version as currentVersion or older stops the attempt
                // as NOT_READY, so no download happens.
                if (!UpdateManifest.isNewer(m.version, currentVersion)) {
                    return stopped(Failure.NOT_READY, "the manifest's version ${m.version} is not newer than $currentVersion")
                }
                if (m.sha256 != expected) {
                    return stopped(Failure.NOT_READY, "the manifest describes other bytes than SHA256SUMS.txt lists")
                }
                ManifestGate.Go(m)
            }
            // Missing means the manifest is known to be absent, while Unreachable means it could
            // not be fetched; only Missing may fall through, and only when requireManifest is
            // false.
            Source.Text.Missing -> {
                if (requireManifest) return stopped(Failure.NOT_READY, "no manifest beside the artifact, and one is required")
                Log.i(TAG, "self-update: no manifest beside the artifact; installing on the file's signature alone")
                ManifestGate.Go(null)
            }
            Source.Text.Unreachable -> stopped(Failure.DOWNLOAD, "the manifest did not arrive")
        }
    }

    /**
     * Logs the reason, publishes the failure, and returns Stopped so that the caller exits without
     * calling fail a second time.
     */
    private fun stopped(why: Failure, reason: String): ManifestGate {
        Log.i(TAG, "self-update: $reason")
        fail(why)
        return ManifestGate.Stopped
    }

    private sealed interface ManifestGate {
        data class Go(val manifest: UpdateManifest?) : ManifestGate
        data object Stopped : ManifestGate
    }

    /** 取必需的文本（SHA256SUMS、签名）；缺失或取不到时记失败并返回 null。 */
    private fun fetchRequired(url: String): String? = when (val fetched = source.fetchText(url)) {
        is Source.Text.Ok -> fetched.text
        Source.Text.Missing -> null.also { fail(Failure.NOT_READY) }
        Source.Text.Unreachable -> null.also { fail(Failure.DOWNLOAD) }
    }

    /** 清掉工作目录（清理出错不影响结果），记录并发布失败状态。 */
    private fun fail(why: Failure) {
        // Cleanup errors are swallowed so that the Failed state is always published.
        runCatching { workDir.deleteRecursively() }
        Log.i(TAG, "self-update failed: $why")
        state = State.Failed(why)
    }

    /** 更新流程的状态。 */
    sealed interface State {
        data object Idle : State
        /**
         * fraction is between 0 and 1, or null while the total size is unknown.
         */
        data class Downloading(val fraction: Float?) : State
        data object Verifying : State
        data object Installing : State
        data object Restarting : State
        data class Failed(val why: Failure) : State
    }

    enum class Failure { NOT_READY, DOWNLOAD, CHECKSUM, BAD_SIGNATURE, INSTALL }

    interface Source {
        sealed interface Text {
            data class Ok(val text: String) : Text
            data object Missing : Text
            data object Unreachable : Text
        }

        /**
         * Returns Ok with the text, Missing, or Unreachable; fetchRequired and manifestGate each
         * map the last two to different failures.
         */
        fun fetchText(url: String): Text

        /** true 表示已完整写入 dest。 */
        fun download(url: String, dest: File, onProgress: (bytesRead: Long, total: Long?) -> Unit): Boolean
    }

    /**
     * 把已校验的产物交给安装器。返回 false 或抛出时，[run] 按 [Failure.INSTALL] 处理。
     */
    interface Handoff {
        /** true 表示安装已经接手。 */
        fun begin(
            kind: InstallKind,
            artifact: File,
            signed: UpdateSignature.Signed,
        ): Boolean
    }

    companion object {
        /**
         * Used as the tag on every log line this class writes.
         */
        const val TAG = "BradaniaUpdate"
    }
}
