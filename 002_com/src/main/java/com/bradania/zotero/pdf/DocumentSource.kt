/*
 * Opens a Pdfium document from a file or from a byte array, and closes it. A file is read on
 * demand by a native upcall that serves blocks from a FileChannel; a byte array is copied into
 * native memory first. One shared arena owns that copy, the password string, the file-access
 * struct and the upcall stub, so it must outlive the document. If opening fails, the arena and
 * channel are released before the exception propagates.
 */
package com.bradania.zotero.pdf

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import com.bradania.mendeley.pdf.PdfOpenException
import com.bradania.mendeley.pdf.PdfPasswordException

/**
 * An open Pdfium document together with what backs it: the arena holding its
 * native memory and, for a file, the channel its read callback reads from.
 */
class DocumentSource private constructor(
    val document: MemorySegment,
    private val arena: Arena,
    private val channel: FileChannel?,
    val file: File? = null,
) {
    /**
     * Closes the document first, then frees the arena (and with it the read
     * callback) and the channel the callback read from.
     */
    fun close() {
        // Closed first because the document refers to memory and the upcall stub that the arena
        // owns.
        PdfiumNative.closeDocument.invoke(document)
        arena.close()
        // A failure closing the channel is swallowed, since the native resources are already freed
        // by this point.
        runCatching { channel?.close() }
    }

    /** Serves Pdfium's block-read callback from the file channel. */
    private class BlockReader(private val channel: FileChannel) {
        /**
         * Returns 1 only when all size bytes from position were read, and 0 on a short read or any
         * exception. Example: for a 100-byte file, position 90 and size 20, ten bytes are read,
         * then read returns -1, so the result is 0.
         */
        fun read(position: Long, buffer: MemorySegment, size: Long): Int = try {
            // The native pointer arrives with zero length; reinterpret widens it to size bytes so
            // it can be filled as a ByteBuffer.
            val target = buffer.reinterpret(size).asByteBuffer()
            var offset = position
            while (target.hasRemaining()) {
                // The positional read leaves the channel's own position alone; the loop covers
                // reads that return fewer bytes than asked.
                val n = channel.read(target, offset)
                if (n < 0) break
                offset += n
            }
            if (target.hasRemaining()) 0 else 1
        } catch (e: Throwable) {
            0
        }

        // One signature per width of the C `unsigned long` arguments; only the
        // one matching the platform's `C_LONG` is bound.
        fun getBlockLong(param: MemorySegment, position: Long, buffer: MemorySegment, size: Long): Int = read(position, buffer, size)
        /**
         * Masking treats the 32-bit arguments as unsigned, so -1 becomes 4294967295.
         */
        fun getBlockInt(param: MemorySegment, position: Int, buffer: MemorySegment, size: Int): Int =
            read(position.toLong() and 0xFFFFFFFFL, buffer, size.toLong() and 0xFFFFFFFFL)
    }

    companion object {
        /** Opens [file], letting Pdfium read it block by block through the channel. */
        fun open(file: File, password: String?): DocumentSource {
            val channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)
            val arena = Arena.ofShared()
            try {
                val fileLen = channel.size()
                // A 4-byte C_LONG means the file length and the callback's position and size are
                // 32-bit.
                val intLong = PdfiumNative.C_LONG.byteSize() == 4L
                // Example: a 5 GB file exceeds 4294967295 bytes and is rejected with code 2.
                if (intLong && fileLen > 0xFFFFFFFFL) {
                    throw PdfOpenException(2L, "file too large for Pdfium: $file")
                }

                val reader = BlockReader(channel)
                val lookup = MethodHandles.lookup()
                // The chosen method type must match GET_BLOCK. bindTo fixes the reader as
                // receiver, so the handle takes only the callback's four arguments.
                val target = (if (intLong) {
                    lookup.findVirtual(
                        BlockReader::class.java, "getBlockInt",
                        MethodType.methodType(
                            Int::class.java, MemorySegment::class.java,
                            Int::class.java, MemorySegment::class.java, Int::class.java,
                        ),
                    )
                } else {
                    lookup.findVirtual(
                        BlockReader::class.java, "getBlockLong",
                        MethodType.methodType(
                            Int::class.java, MemorySegment::class.java,
                            Long::class.java, MemorySegment::class.java, Long::class.java,
                        ),
                    )
                }).bindTo(reader)
                // The stub is allocated in the arena and stays callable until close() closes it.
                val getBlock = Linker.nativeLinker()
                    .upcallStub(target, PdfiumNative.GET_BLOCK, arena)

                val fileAccess = arena.allocate(PdfiumNative.FPDF_FILEACCESS)
                // The callback and its param are written at one and two pointer widths, so the
                // length slot is treated as pointer-wide.
                if (intLong) fileAccess.set(ValueLayout.JAVA_INT, 0L, fileLen.toInt())
                else fileAccess.set(ValueLayout.JAVA_LONG, 0L, fileLen)
                fileAccess.set(ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize(), getBlock)
                // The reader ignores param and uses its bound channel.
                fileAccess.set(ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize() * 2, MemorySegment.NULL)

                // A null password becomes a NULL pointer; otherwise a NUL-terminated copy lives in
                // the arena.
                val pwd = password?.let { arena.allocateFrom(it) } ?: MemorySegment.NULL
                val (document, error) = PdfiumNative.openDocument(
                    PdfiumNative.loadCustomDocument,
                    *arrayOf(fileAccess, pwd),
                )
                if (PdfiumNative.isNull(document)) throw openError(file.path, error)
                // From here the DocumentSource owns the arena and channel, and close() frees them.
                return DocumentSource(document, arena, channel, file)
            } catch (t: Throwable) {
                // This also catches the PdfOpenException thrown above, so every failed open
                // releases its resources.
                arena.close()
                channel.close()
                throw t
            }
        }

        /** Opens a document held in memory. */
        fun open(bytes: ByteArray, password: String?): DocumentSource {
            val arena = Arena.ofShared()
            try {
                // Never a zero-length allocation, so the native call is passed a real address.
                val data = arena.allocate(bytes.size.toLong().coerceAtLeast(1L))
                // The copy is owned by the arena, so it lives as long as the document.
                MemorySegment.copy(bytes, 0, data, ValueLayout.JAVA_BYTE, 0L, bytes.size)
                val pwd = password?.let { arena.allocateFrom(it) } ?: MemorySegment.NULL
                // The real size is passed, so an empty array gives length 0 over the 1-byte
                // buffer.
                val (document, error) = PdfiumNative.openDocument(
                    PdfiumNative.loadMemDocument64,
                    *arrayOf(data, bytes.size.toLong(), pwd),
                )
                if (PdfiumNative.isNull(document)) throw openError("<memory>", error)
                return DocumentSource(document, arena, channel = null)
            } catch (t: Throwable) {
                arena.close()
                throw t
            }
        }

        /** Maps Pdfium's `FPDF_ERR_*` code to an exception; 4 is a password error. */
        private fun openError(what: String, code: Long): PdfOpenException {
            // A password error becomes a PdfPasswordException, separate from other open failures.
            if (code == 4L) return PdfPasswordException()
            val reason = when (code) {
                2L -> "file not found or could not be opened"
                3L -> "not a PDF or corrupted"
                5L -> "unsupported security scheme"
                6L -> "page not found or content error"
                else -> "unknown error"
            }
            // Example: code 3 for /a.pdf gives "Pdfium could not open /a.pdf: not a PDF or
            // corrupted (FPDF_ERR 3)".
            return PdfOpenException(code, "Pdfium could not open $what: $reason (FPDF_ERR $code)")
        }
    }
}
