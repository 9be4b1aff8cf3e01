/*
 * Parses an OLE2 compound file held wholly in memory and returns the bytes of streams that sit
 * directly under the root storage. The constructor does all parsing in order: it checks the
 * header, builds the FAT, reads the directory through it, then loads the mini FAT and the mini
 * stream kept in the root entry's chain. After that, stream only looks up a name and follows one
 * chain. Any malformed layout ends in UnreadableDocumentException.
 */
package com.bradania.desktop.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A compound-file (OLE2) reader.
 */
internal class CompoundFile(private val bytes: ByteArray) {

    /**
     * Little-endian view that u16, i32 and u32 read header and sector words through.
     */
    private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    private val sectorSize: Int
    private val miniSectorSize: Int
    /**
     * Streams smaller than this many bytes are stored in mini sectors inside the mini stream.
     */
    private val miniCutoff: Long

    /**
     * One entry per sector giving the next sector of its chain; a negative value ends the chain.
     */
    private val fat: IntArray
    private val miniFat: IntArray
    private val miniStream: ByteArray
    /**
     * Only stream-type direct children of the root, keyed by name; with duplicate names the last
     * one found wins.
     */
    private val entries: Map<String, Entry>

    init {
        // The file must be at least a full header long and start with the eight signature bytes.
        if (bytes.size < HEADER_SIZE || !SIGNATURE.indices.all { bytes[it] == SIGNATURE[it] }) {
            throw UnreadableDocumentException("not a compound file")
        }

        val sectorShift = u16(0x1E)
        val miniShift = u16(0x20)
        // The allowed shifts give 512 to 65536 byte sectors; shift 9 with mini shift 6 gives
        // 512-byte sectors and 64-byte mini sectors.
        if (sectorShift !in 9..16 || miniShift !in 2 until sectorShift) {
            throw UnreadableDocumentException("sector sizes make no sense")
        }
        sectorSize = 1 shl sectorShift
        miniSectorSize = 1 shl miniShift
        miniCutoff = u32(0x38)

        fat = readFat(i32(0x2C), i32(0x44), i32(0x48))

        // The directory is read as whole sectors, not trimmed to a stream size.
        val sectors = chain(i32(0x30), fat)
        // Each 128-byte entry fills one slot, so a 512-byte sector holds four entries.
        val directory = ByteArray(sectors.size * sectorSize).also { out ->
            sectors.forEachIndexed { n, sector ->
                System.arraycopy(bytes, offset(sector), out, n * sectorSize, sectorSize)
            }
        }
        val all = readDirectory(directory)
        val root = all.firstOrNull() ?: throw UnreadableDocumentException("no root entry")
        if (root.type != TYPE_ROOT) throw UnreadableDocumentException("no root entry")

        miniFat = chain(i32(0x3C), fat)
            .flatMap { sector -> (0 until sectorSize / 4).map { i32(offset(sector) + it * 4) } }
            .toIntArray()
        // The root entry's start and size describe the mini stream, whose chain runs through the
        // regular FAT.
        miniStream = if (root.size > 0) {
            read(root.start, root.size, fat, sectorSize, bytes) { offset(it) }
        } else {
            ByteArray(0)
        }

        entries = childrenOf(root, all)
            .filter { it.type == TYPE_STREAM }
            .associateBy { it.name }
    }

    fun stream(name: String): ByteArray? {
        val entry = entries[name] ?: return null
        // Small streams use mini sector numbers, which index into miniStream rather than into the
        // file.
        return if (entry.size >= miniCutoff) {
            read(entry.start, entry.size, fat, sectorSize, bytes) { offset(it) }
        } else {
            try {
                readMini(entry.start, entry.size)
            } catch (e: UnreadableDocumentException) {
                entry.let { read(it.start, it.size, fat, sectorSize, bytes) { sector -> offset(sector) } }
            }
        }
    }

    private fun u16(at: Int): Int = buffer.getShort(at).toInt() and 0xFFFF

    private fun i32(at: Int): Int = buffer.getInt(at)

    private fun u32(at: Int): Long = buffer.getInt(at).toLong() and 0xFFFFFFFFL

    /**
     * The header fills the first sector-sized slot, so with 512-byte sectors sector 3 starts at
     * byte 2048.
     */
    private fun offset(sector: Int): Int {
        val at = (sector + 1L) * sectorSize
        if (sector < 0 || at + sectorSize > bytes.size) {
            throw UnreadableDocumentException("sector $sector is outside the file")
        }
        return at.toInt()
    }

    private fun readFat(fatSectorCount: Int, firstDifat: Int, difatCount: Int): IntArray {
        // Rejects a count whose sectors alone could not fit in the file, before any slots are
        // read.
        if (fatSectorCount < 0 || fatSectorCount.toLong() * sectorSize > bytes.size) {
            throw UnreadableDocumentException("FAT larger than the file")
        }

        val sectors = mutableListOf<Int>()
        // The header holds the first 109 FAT sector numbers; negative slots are skipped and the
        // list stops growing at the declared count.
        for (k in 0 until 109) {
            val sector = i32(0x4C + k * 4)
            if (sector >= 0 && sectors.size < fatSectorCount) sectors.add(sector)
        }

        var difat = firstDifat
        var guard = 0
        // Each DIFAT sector is read only while FAT sectors are still missing, and the guard caps
        // how many are followed.
        while (difat >= 0 && sectors.size < fatSectorCount && guard++ <= difatCount.coerceIn(0, MAX_CHAIN)) {
            val at = offset(difat)
            // The last word of a DIFAT sector is the link to the next one, so it is not taken as a
            // FAT sector.
            for (k in 0 until sectorSize / 4 - 1) {
                val sector = i32(at + k * 4)
                if (sector >= 0 && sectors.size < fatSectorCount) sectors.add(sector)
            }
            difat = i32(at + sectorSize - 4)
        }

        // Concatenates every FAT sector, so 512-byte sectors give 128 next-pointers each.
        return IntArray(sectors.size * (sectorSize / 4)).also { out ->
            sectors.forEachIndexed { n, sector ->
                val at = offset(sector)
                for (k in 0 until sectorSize / 4) out[n * (sectorSize / 4) + k] = i32(at + k * 4)
            }
        }
    }

    private fun chain(start: Int, table: IntArray): List<Int> {
        val out = mutableListOf<Int>()
        var sector = start
        while (sector >= 0) {
            // A start past the table or a run longer than the table ends with an exception, so a
            // looping chain cannot spin forever.
            if (sector >= table.size || out.size > minOf(MAX_CHAIN, table.size)) {
                throw UnreadableDocumentException("a sector chain does not end")
            }
            out.add(sector)
            sector = table[sector]
        }
        return out
    }

    private inline fun read(
        start: Int,
        size: Long,
        table: IntArray,
        unit: Int,
        source: ByteArray,
        offsetOf: (Int) -> Int,
    ): ByteArray {
        // Size is checked against the container first so the allocation below is bounded.
        if (size < 0 || size > source.size) {
            throw UnreadableDocumentException("a stream of $size bytes")
        }
        val out = ByteArray(size.toInt())
        var written = 0
        for (sector in chain(start, table)) {
            // The chain may hold more sectors than the size needs; copying stops once the size is
            // reached.
            if (written >= out.size) break
            // The last piece is trimmed, so 1000 bytes in 512-byte units copy 512 then 488.
            val n = minOf(unit, out.size - written)
            val at = offsetOf(sector)
            if (at < 0 || at + n > source.size) {
                throw UnreadableDocumentException("a stream runs past its container")
            }
            System.arraycopy(source, at, out, written, n)
            written += n
        }
        if (written < out.size) throw UnreadableDocumentException("a stream is shorter than its size")
        return out
    }

    /**
     * Mini sector n sits at n times the mini sector size inside miniStream, so with 64-byte mini
     * sectors sector 5 starts at byte 320.
     */
    @Throws(UnreadableDocumentException::class)
    private fun readMini(start: Int, size: Long): ByteArray =
        read(start, size, miniFat, miniSectorSize, miniStream) { it * miniSectorSize }

    private fun readDirectory(directory: ByteArray): List<Entry> {
        val buffer = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN)
        val count = directory.size / ENTRY_SIZE
        return List(count) { n ->
            val at = n * ENTRY_SIZE
            // The stored length counts bytes including a two-byte terminator, so "Root Entry"
            // stores 22 and yields 20 bytes.
            val nameLength = (buffer.getShort(at + 0x40).toInt() and 0xFFFF) - 2
            // Names are capped at 62 bytes; with 512-byte sectors only the low 32 bits of the size
            // are read.
            Entry(
                name = String(directory, at, nameLength.coerceIn(0, 62), Charsets.UTF_16LE),
                type = directory[at + 0x42].toInt(),
                left = buffer.getInt(at + 0x44),
                right = buffer.getInt(at + 0x48),
                child = buffer.getInt(at + 0x4C),
                start = buffer.getInt(at + 0x74),
                size = if (sectorSize == 512) {
                    buffer.getInt(at + 0x78).toLong() and 0xFFFFFFFFL
                } else {
                    buffer.getLong(at + 0x78)
                },
            )
        }
    }

    /**
     * Walks the sibling tree under the storage's child through left and right links; it does not
     * descend into nested storages.
     */
    private fun childrenOf(storage: Entry, all: List<Entry>): List<Entry> {
        val out = mutableListOf<Entry>()
        val seen = mutableSetOf<Int>()
        val todo = ArrayDeque<Int>()
        todo.add(storage.child)
        while (todo.isNotEmpty()) {
            val id = todo.removeLast()
            // Negative or out-of-range ids are skipped, and the seen set makes a looping tree
            // visit each entry once.
            if (id < 0 || id >= all.size || !seen.add(id)) continue
            val entry = all[id]
            out.add(entry)
            todo.add(entry.left)
            todo.add(entry.right)
        }
        return out
    }

    private class Entry(
        val name: String,
        val type: Int,
        val start: Int,
        val size: Long,
        val left: Int,
        val right: Int,
        val child: Int,
    )

    companion object {
        private const val HEADER_SIZE = 512
        private const val ENTRY_SIZE = 128
        private const val TYPE_STREAM = 2
        private const val TYPE_ROOT = 5
        /**
         * Upper bound on chain length and DIFAT sectors followed.
         */
        private const val MAX_CHAIN = 1 shl 22

        val SIGNATURE = byteArrayOf(
            0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(),
            0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte(),
        )
    }
}
