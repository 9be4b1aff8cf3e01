package com.bradania.mendeley.pdf

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * An open PDF — [document] is a `FPDF_DOCUMENT` — plus the live resources
 * it needs: a shared [Arena] holding the block reader's upcall stub and the
 * document's buffers, and, for files, the [FileChannel] the reader pulls from.
 */
class DocumentSource private constructor(
    val document: MemorySegment,
    private val arena: Arena,
    private val channel: FileChannel?,
) {
    /**
     * Pdfium closes the document before the arena frees the upcall stub and buffers it may still
     * reference.
     */
    fun close() {
        PdfiumNative.closeDocument.invoke(document)
        arena.close()
        // A failing channel close is swallowed so close itself never throws after the native side
        // is released.
        runCatching { channel?.close() }
    }

    private class BlockReader(private val channel: FileChannel) {
        /** Returns a C bool (1 = ok, 0 = fail). Catches Throwable so that no
         *  exception escapes from the upcall into Pdfium. */
        fun read(position: Long, buffer: MemorySegment, size: Long): Int = try {
            // The native pointer arrives with zero length; reinterpret sizes it to the requested
            // block before wrapping.
            val bytes = buffer.reinterpret(size).asByteBuffer()
            var at = position
            // FileChannel.read may return short; loop until the buffer is
            // full or EOF (-1) is hit, which counts as a failed read.
            while (bytes.hasRemaining()) {
                val n = channel.read(bytes, at)
                // EOF leaves bytes remaining, which the next line turns into a failed read.
                if (n < 0) break
                at += n
            }
            if (bytes.hasRemaining()) 0 else 1
        } catch (_: Throwable) {
            0
        }

        // GET_BLOCK upcall targets, one per width of C long; looked up by name.
        @Suppress("unused")
        fun getBlockLong(param: MemorySegment, position: Long, buffer: MemorySegment, size: Long): Int =
            read(position, buffer, size)

        @Suppress("unused")
        fun getBlockInt(param: MemorySegment, position: Int, buffer: MemorySegment, size: Int): Int =
            read(position.toLong() and 0xFFFFFFFFL, buffer, size.toLong() and 0xFFFFFFFFL)
    }

    companion object {
        /** Opens a PDF on disk through the GET_BLOCK callback. */
        fun open(file: File, password: String?): DocumentSource {
            val channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)
            val arena = Arena.ofShared()
            try {
                val fileSize = channel.size()
                // A 4-byte C long, as on Windows, limits the file length field to 32 bits.
                val longIsInt = PdfiumNative.C_LONG.byteSize() == 4L
                // Beyond 4 GiB the length would truncate, so the file is rejected with the same
                // code as an unopenable one.
                if (longIsInt && fileSize > 0xFFFFFFFFL) {
                    throw PdfOpenException(2L, "file too large for Pdfium: $file")
                }
                val reader = BlockReader(channel)
                val lookup = MethodHandles.lookup()
                // (segment, c-long, buffer, c-ulong) -> FPDF_BOOL, declared in
                // the C parameter widths of this platform.
                val handle = if (longIsInt) {
                    lookup.findVirtual(
                        BlockReader::class.java, "getBlockInt",
                        MethodType.methodType(
                            Int::class.javaPrimitiveType,
                            MemorySegment::class.java, Int::class.javaPrimitiveType,
                            MemorySegment::class.java, Int::class.javaPrimitiveType,
                        ),
                    )
                } else {
                    lookup.findVirtual(
                        BlockReader::class.java, "getBlockLong",
                        MethodType.methodType(
                            Int::class.javaPrimitiveType,
                            MemorySegment::class.java, Long::class.javaPrimitiveType,
                            MemorySegment::class.java, Long::class.javaPrimitiveType,
                        ),
                    )
                }.bindTo(reader)
                // The stub shares the document's arena, so it stays callable until close.
                val stub = Linker.nativeLinker().upcallStub(handle, PdfiumNative.GET_BLOCK, arena)

                // Fields are written at fixed offsets: length at 0, callback one pointer width in,
                // and a null user param after it.
                val fileAccess = arena.allocate(PdfiumNative.FPDF_FILEACCESS)
                if (longIsInt) {
                    fileAccess.set(ValueLayout.JAVA_INT, 0, fileSize.toInt())
                } else {
                    fileAccess.set(ValueLayout.JAVA_LONG, 0, fileSize)
                }
                fileAccess.set(ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize(), stub)
                fileAccess.set(
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize() * 2,
                    MemorySegment.NULL,
                )

                val pwd = if (password != null) arena.allocateFrom(password) ?: MemorySegment.NULL
                    else MemorySegment.NULL
                val (document, error) = PdfiumNative.openDocument(
                    PdfiumNative.loadCustomDocument, fileAccess, pwd,
                )
                if (PdfiumNative.isNull(document)) throw openError(file.path, error)
                return DocumentSource(document, arena, channel)
            } catch (t: Throwable) {
                // On any failure, including a null document, everything opened here is released
                // before rethrowing.
                arena.close()
                channel.close()
                throw t
            }
        }

        /** Opens a PDF held entirely in memory. The copied buffer lives in
         *  the arena for the document's lifetime. */
        fun open(bytes: ByteArray, password: String?): DocumentSource {
            val arena = Arena.ofShared()
            try {
                // At least one byte is allocated so an empty array still yields a valid buffer;
                // length 0 is passed to Pdfium.
                val buffer = arena.allocate(bytes.size.toLong().coerceAtLeast(1L))
                MemorySegment.copy(bytes, 0, buffer, ValueLayout.JAVA_BYTE, 0, bytes.size)
                val pwd = if (password != null) arena.allocateFrom(password) ?: MemorySegment.NULL
                    else MemorySegment.NULL
                val (document, error) = PdfiumNative.openDocument(
                    PdfiumNative.loadMemDocument64, buffer, bytes.size.toLong(), pwd,
                )
                if (PdfiumNative.isNull(document)) throw openError("<memory>", error)
                return DocumentSource(document, arena, null)
            } catch (t: Throwable) {
                arena.close()
                throw t
            }
        }

        private fun openError(what: String, code: Long): PdfOpenException {
            // Code 4 gets its own exception type so callers can prompt for a password.
            if (code == 4L) return PdfPasswordException()
            val message = when (code) {
                2L -> "file not found or could not be opened"
                3L -> "not a PDF or corrupted"
                5L -> "unsupported security scheme"
                6L -> "page not found or content error"
                else -> "unknown error"
            }
            return PdfOpenException(code, "Pdfium could not open $what: $message (FPDF_ERR $code)")
        }
    }
}
