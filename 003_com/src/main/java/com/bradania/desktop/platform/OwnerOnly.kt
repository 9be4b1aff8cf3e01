package com.bradania.desktop.platform

import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

/**
 * Owner-only file permissions on POSIX file systems: folders are narrowed to
 * `rwx------` and secret files to `rw-------`. On file systems without POSIX
 * modes nothing is changed.
 */
object OwnerOnly {

  private const val TAG = "BradaniaOwnerOnly"

  val FILE: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")
  val DIRECTORY: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")

  private val OTHERS =
    setOf(
      PosixFilePermission.GROUP_READ,
      PosixFilePermission.GROUP_WRITE,
      PosixFilePermission.GROUP_EXECUTE,
      PosixFilePermission.OTHERS_READ,
      PosixFilePermission.OTHERS_WRITE,
      PosixFilePermission.OTHERS_EXECUTE,
    )

  fun posix(path: Path) = "posix" in path.fileSystem.supportedFileAttributeViews()

  /**
   * Creates [dir] as owner-only when it does not exist yet and leaves an
   * existing one alone. Best effort by design: being unable to restrict a
   * folder is not a reason to go without it.
   */
  fun createDirectories(dir: File) {
    if (dir.isDirectory) return
    val path = dir.toPath()
    if (!posix(path)) {
      dir.mkdirs()
      return
    }
    // Any failure, not only missing POSIX support, falls back to plain mkdirs.
    runCatching { Files.createDirectories(path, PosixFilePermissions.asFileAttribute(DIRECTORY)) }
      .onFailure { dir.mkdirs() } // fall back to the umask default rather than no folder
  }

  /**
   * Narrows an existing [dir] to `rwx------`, since [createDirectories] leaves
   * a folder that is already there as it is.
   *
   * Returns false, after logging why, when group or others keep any access;
   * true otherwise, including when [dir] is not a directory or the file
   * system has no POSIX modes.
   */
  fun narrowDirectory(dir: File): Boolean {
    val path = dir.toPath()
    // Non-POSIX file systems and missing folders count as success, since there are no modes to
    // narrow.
    if (!posix(path) || !Files.isDirectory(path)) return true
    return runCatching { Files.getPosixFilePermissions(path) }
      .fold(
        onSuccess = { permissions ->
          if (permissions.none { it in OTHERS }) true
          else {
            val before = PosixFilePermissions.toString(permissions)
            runCatching { Files.setPosixFilePermissions(path, DIRECTORY) }
              .fold(
                onSuccess = {
                  // Check the modes the file system actually kept.
                  val after = runCatching { Files.getPosixFilePermissions(path) }.getOrNull()
                  if (after?.none { it in OTHERS } == true) true
                  else leftOpen("left ${after?.let(PosixFilePermissions::toString) ?: before}: the file system did not keep rwx------")
                },
                onFailure = { leftOpen("left $before: ${it::class.simpleName}") },
              )
          }
        },
        onFailure = { leftOpen("permissions not read: ${it::class.simpleName}") },
      )
  }

  private fun leftOpen(what: String): Boolean {
    Log.w(TAG, "data folder not narrowed to rwx------, $what")
    return false
  }

  /**
   * Reads the secret at [path], creating it with owner-only permissions first
   * when there is none. When another process creates it first, this one reads
   * that process's bytes instead of keeping its own.
   *
   * A zero-byte file counts as missing and is replaced.
   */
  @Synchronized
  fun readOrCreateSecret(
    path: Path,
    size: Int,
    random: SecureRandom = SecureRandom(),
  ): ByteArray {
    val posix = posix(path)
    path.parent?.let { createDirectories(it.toFile()) }
    val lockAttributes = if (posix) arrayOf<FileAttribute<*>>(PosixFilePermissions.asFileAttribute(FILE)) else emptyArray()
    // A lock on a sibling file keeps other processes from checking, replacing or reading the
    // secret while one of them is creating it.
    return FileChannel
      .open(
        path.resolveSibling("${path.fileName}.lock"),
        setOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE),
        *lockAttributes,
      )
      .use { lockChannel ->
        lockChannel.lock()
        // A zero-byte file, such as one left by a write that stopped early, counts as missing and is
        // deleted so a fresh secret replaces it.
        if (Files.isRegularFile(path) && Files.size(path) == 0L) Files.delete(path)
        if (!Files.exists(path)) {
          val created = ByteArray(size).also { random.nextBytes(it) }
          val attributes = if (posix) arrayOf<FileAttribute<*>>(PosixFilePermissions.asFileAttribute(FILE)) else emptyArray()
          try {
            // Created owner-only together with its name, and written in full
            // before anything can read it.
            Files
              .newByteChannel(
                path,
                setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                *attributes,
              )
              .use { channel ->
                val buffer = ByteBuffer.wrap(created)
                // One write call may not write everything, so this loops until the buffer is drained.
                while (buffer.hasRemaining()) channel.write(buffer)
              }
            // The umask or the file system can still widen the modes requested at creation, so they
            // are checked again afterwards.
            if (posix) requireOwnerOnly(path)
            return created
          } catch (_: FileAlreadyExistsException) {
            // Another process created it first; read its secret below.
          }
        }
        // A secret already on disk is narrowed before reading; if group or others keep access, an
        // IOException is thrown instead of returning it.
        if (posix) requireOwnerOnly(path)
        Files.readAllBytes(path)
      }
  }

  private fun requireOwnerOnly(path: Path) {
    // Only group and others matter here; owner bits are left as they are unless narrowing is
    // needed.
    if (Files.getPosixFilePermissions(path).none { it in OTHERS }) return
    Files.setPosixFilePermissions(path, FILE)
    // Reads the modes back, because some file systems accept the change without keeping it.
    if (Files.getPosixFilePermissions(path).any { it in OTHERS }) {
      throw IOException("$path cannot be made readable by its owner alone")
    }
  }
}
