/*
 * Parses the CLI metadata inside a PE image into a map from full type name to TypeInfo, and lets
 * callers look types up and merge several files. Reader walks the PE headers to the metadata root,
 * lists the streams, and supplies bounds-checked little-endian reads. Tables then sizes every
 * table from the #~ header and SCHEMA, and reads rows on demand. Tables.types makes three passes:
 * custom attributes for GUIDs and default marks, InterfaceImpl rows for default interfaces, then
 * TypeDef rows with their methods. Malformed input fails with FormatException through fail.
 */
package com.bradania.desktop.ocr.win

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Returning Nothing lets a call stand in elvis operators and when branches, where the compiler
 * treats it as ending that path.
 */
private fun fail(message: String): Nothing = throw WinMd.FormatException(message)

private const val TYPEREF = 0x01

private const val TYPEDEF = 0x02

private const val METHODDEF = 0x06

private const val INTERFACEIMPL = 0x09

private const val MEMBERREF = 0x0A

private const val CUSTOMATTRIBUTE = 0x0C

/** TypeAttributes.Interface — a TypeDef is an interface iff (flags & 0x20) != 0. */
private const val INTERFACE_FLAG = 0x20

/** Attribute carrying a WinRT type's GUID. */
private val GUID_ATTRIBUTE = "Windows.Foundation.Metadata.GuidAttribute"

/** Attribute marking a class's default interface. */
private val DEFAULT_ATTRIBUTE = "Windows.Foundation.Metadata.DefaultAttribute"

// ── Row layouts ─────────────────────────────────────────────────────────────────
// Column types for each metadata table, indexed by table id, in the exact physical order a row
// is laid out. Because layout is positional, these lists MUST be complete and correctly ordered.

private val U8 = Col.Fixed(1)

private val U16 = Col.Fixed(2)

private val U32 = Col.Fixed(4)

/**
 * Each list is indexed by table id, 0x00 to 0x2C, and each entry's width is resolved per file by
 * Tables.width. A present table with a higher id has no entry, and Tables fails on it because its
 * rows could not be skipped.
 */
internal val SCHEMA: Array<List<Col>> = arrayOf<List<Col>>(
    listOf(U16, Col.Str, Col.Guid, Col.Guid, Col.Guid),                            // 0x00 Module
    listOf(coded(Coded.RESOLUTION_SCOPE), Col.Str, Col.Str),                       // 0x01 TypeRef
    listOf(U32, Col.Str, Col.Str, coded(Coded.TYPE_DEF_OR_REF), idx(4), idx(6)),   // 0x02 TypeDef
    listOf(idx(4)),                                                                // 0x03 FieldPtr
    listOf(U16, Col.Str, Col.Blob),                                                // 0x04 Field
    listOf(idx(6)),                                                                // 0x05 MethodPtr
    listOf(U32, U16, U16, Col.Str, Col.Blob, idx(8)),                              // 0x06 MethodDef
    listOf(idx(8)),                                                                // 0x07 ParamPtr
    listOf(U16, U16, Col.Str),                                                     // 0x08 Param
    listOf(idx(2), coded(Coded.TYPE_DEF_OR_REF)),                                  // 0x09 InterfaceImpl
    listOf(coded(Coded.MEMBER_REF_PARENT), Col.Str, Col.Blob),                     // 0x0A MemberRef
    listOf(U8, U8, coded(Coded.HAS_CONSTANT), Col.Blob),                           // 0x0B Constant
    listOf(coded(Coded.HAS_CUSTOM_ATTRIBUTE), coded(Coded.CUSTOM_ATTRIBUTE_TYPE), Col.Blob), // 0x0C CustomAttribute
    listOf(coded(Coded.HAS_FIELD_MARSHAL), Col.Blob),                              // 0x0D FieldMarshal
    listOf(U16, coded(Coded.HAS_DECL_SECURITY), Col.Blob),                         // 0x0E DeclSecurity
    listOf(U16, U32, idx(2)),                                                      // 0x0F ClassLayout
    listOf(U32, idx(4)),                                                           // 0x10 FieldLayout
    listOf(Col.Blob),                                                              // 0x11 StandAloneSig
    listOf(idx(2), idx(20)),                                                       // 0x12 EventMap
    listOf(idx(20)),                                                               // 0x13 EventPtr
    listOf(U16, Col.Str, coded(Coded.TYPE_DEF_OR_REF)),                            // 0x14 Event
    listOf(idx(2), idx(23)),                                                       // 0x15 PropertyMap
    listOf(idx(23)),                                                               // 0x16 PropertyPtr
    listOf(U16, Col.Str, Col.Blob),                                                // 0x17 Property
    listOf(U16, idx(6), coded(Coded.HAS_SEMANTICS)),                               // 0x18 MethodSemantics
    listOf(idx(2), coded(Coded.METHOD_DEF_OR_REF), coded(Coded.METHOD_DEF_OR_REF)), // 0x19 MethodImpl
    listOf(Col.Str),                                                               // 0x1A ModuleRef
    listOf(Col.Blob),                                                              // 0x1B TypeSpec
    listOf(U16, coded(Coded.MEMBER_FORWARDED), Col.Str, idx(26)),                  // 0x1C ImplMap
    listOf(U32, idx(4)),                                                           // 0x1D FieldRVA
    listOf(U32, U32),                                                              // 0x1E EncLog
    listOf(U32),                                                                   // 0x1F EncMap
    listOf(U32, U16, U16, U16, U16, U32, Col.Blob, Col.Str, Col.Str),              // 0x20 Assembly
    listOf(U32),                                                                   // 0x21 AssemblyProcessor
    listOf(U32, U32, U32),                                                         // 0x22 AssemblyOS
    listOf(U16, U16, U16, U16, U32, Col.Blob, Col.Str, Col.Str, Col.Blob),         // 0x23 AssemblyRef
    listOf(U32, idx(35)),                                                          // 0x24 AssemblyRefProcessor
    listOf(U32, U32, U32, idx(35)),                                                // 0x25 AssemblyRefOS
    listOf(U32, Col.Str, Col.Blob),                                                // 0x26 File
    listOf(U32, U32, Col.Str, Col.Str, coded(Coded.IMPLEMENTATION)),               // 0x27 ExportedType
    listOf(U32, U32, Col.Str, coded(Coded.IMPLEMENTATION)),                        // 0x28 ManifestResource
    listOf(idx(2), idx(2)),                                                        // 0x29 NestedClass
    listOf(U16, U16, coded(Coded.TYPE_OR_METHOD_DEF), Col.Str),                    // 0x2A GenericParam
    listOf(coded(Coded.METHOD_DEF_OR_REF), Col.Blob),                              // 0x2B MethodSpec
    listOf(idx(42), coded(Coded.TYPE_DEF_OR_REF)),                                 // 0x2C GenericParamConstraint
)

private fun idx(table: Int): Col.Index = Col.Index(table)

private fun coded(kind: Coded): Col.CodedIndex = Col.CodedIndex(kind)

/**
 * Just enough of the ECMA-335 metadata format to read what we ask from `.winmd`
 * files: type names, methods and parameter counts, interface flags, interface
 * GUIDs, and which type is a class's *default interface*.
 */
class WinMd private constructor(private val types: Map<String, TypeInfo>) {

    /** @property isInterface whether the TypeDef is flagged as an interface. */
    data class TypeInfo(
        val fullName: String,
        val isInterface: Boolean,
        val methods: List<String>,
        /** Parameter count for each entry of [methods]. */
        val parameterCounts: List<Int>,
        /** From the type's `[Guid]` attribute, if it has one. */
        val guid: String?,
        /** For a runtimeclass, the interface marked `[Default]`. */
        val defaultInterface: String?,
        /** Number of generic parameters, from the `` `N `` in the type's name. */
        val genericArity: Int,
    )

    fun type(fullName: String): TypeInfo? = types[fullName]

    val typeNames: Set<String> get() = types.keys

    // In the map sum, the right operand overrides, so on a duplicate full name the receiver's
    // TypeInfo wins over other's.
    operator fun plus(other: WinMd): WinMd = WinMd(other.types + types)

    companion object {
        // This is the starting value for readAll's fold.
        val EMPTY = WinMd(emptyMap())

        // With a repeated fullName, associateBy keeps the last entry in the list.
        fun of(types: List<TypeInfo>): WinMd = WinMd(types.associateBy { it.fullName })

        // The whole file is loaded into memory before parsing.
        fun read(file: File): WinMd = read(file.readBytes())

        fun read(bytes: ByteArray): WinMd = Reader(bytes).read()

        // Because acc is the receiver of plus, a type name found in an earlier file is kept over
        // the same name in a later one.
        fun readAll(files: List<File>): WinMd = files.fold(EMPTY) { acc, f -> acc + read(f) }
    }

    // ── Reading ────────────────────────────────────────────────────────────────

    class FormatException(message: String) : Exception(message)

    // Holds the raw image. Every read goes through check or an index test, so out-of-range offsets
    // raise FormatException rather than a buffer exception.
    private class Reader(private val bytes: ByteArray) {

        private val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        /**
         * The #~ stream and #Strings are required. A missing #Blob falls back to offset 0, and
         * each stream's offset is an absolute file offset by now.
         */
        fun read(): WinMd {
            val metadata = metadataRoot()
            val streams = streams(metadata)
            val tables = streams["#~"]
                ?: fail(if (streams.containsKey("#-")) "uncompressed #- tables are not supported" else "no #~ stream")
            val strings = streams["#Strings"] ?: fail("no #Strings heap")
            val blob = streams["#Blob"] ?: (0 to 0)
            return Tables(this, tables.first, tables.second, strings.first, blob.first).types()
        }

        // ── The PE/CLI header, down to the metadata root ──────────────────────

        private fun metadataRoot(): Int {
            // The DOS header magic is checked first. The 32-bit value at 0x3C then gives the file
            // offset of the PE signature.
            if (u16(0) != 0x5A4D) fail("not a PE file")
            val peOffset = i32(0x3C)
            if (u32(peOffset) != 0x4550L) fail("no PE signature")

            // The COFF header follows the 4-byte signature, with the section count at +2 and the
            // optional header size at +16. The optional header starts after the 20-byte COFF
            // header.
            val coff = peOffset + 4
            val sections = u16(coff + 2)
            val optionalSize = u16(coff + 16)

            val optional = coff + 20
            // The optional header's magic decides where the data directories begin. PE32+ widens
            // some fields, so its directories sit 16 bytes later.
            val directories = when (u16(optional)) {
                0x10B -> optional + 96   // PE32
                0x20B -> optional + 112  // PE32+
                else -> fail("unknown optional header")
            }
            // The CLI header is data directory 14, and each directory entry is 8 bytes: an RVA,
            // then a size.
            val cliRva = i32(directories + 14 * 8)
            if (cliRva == 0) fail("no CLI header")

            // The section table follows the optional header, using the size stated in the COFF
            // header rather than a fixed size.
            val sectionTable = optional + optionalSize
            val cli = offsetOf(sections, sectionTable, cliRva)
            // The metadata RVA sits at offset 8 of the CLI header and is mapped to a file offset
            // the same way.
            val root = offsetOf(sections, sectionTable, i32(cli + 8))
            if (u32(root) != 0x424A5342L) fail("no metadata signature")
            return root
        }

        /**
         * The version string length is read at root+12, and the string starts at root+16. The
         * stream count is the u16 two bytes past the string's end. Each stream header is an
         * offset, a size and a NUL-terminated name padded to 4 bytes.
         */
        private fun streams(root: Int): Map<String, Pair<Int, Int>> {
            val versionLength = i32(root + 12)
            var at = root + 16 + versionLength
            val count = u16(at + 2)
            at += 4
            val out = HashMap<String, Pair<Int, Int>>()
            repeat(count) {
                val offset = i32(at)
                val size = i32(at + 4)
                at += 8
                val name = StringBuilder()
                while (u8(at) != 0) {
                    name.append(u8(at).toChar()); at++
                }
                at++
                at = (at + 3) and 3.inv()
                // Stream offsets are relative to the metadata root, so they are made absolute
                // here.
                out[name.toString()] = (root + offset) to size
            }
            return out
        }

        // ── Primitive reads ───────────────────────────────────────────────────

        private fun u8(at: Int): Int =
            if (at in bytes.indices) bytes[at].toInt() and 0xFF else fail("read past the end at $at")

        /**
         * The signed short is masked to 0..65535.
         */
        private fun u16(at: Int): Int {
            check(at, 2); return buf.getShort(at).toInt() and 0xFFFF
        }

        /**
         * The value is returned as Long, so a value with the top bit set compares correctly
         * against unsigned signatures.
         */
        private fun u32(at: Int): Long {
            check(at, 4); return buf.getInt(at).toLong() and 0xFFFFFFFFL
        }

        /**
         * This is a signed read, used for offsets, RVAs and counts.
         */
        private fun i32(at: Int): Int {
            check(at, 4); return buf.getInt(at)
        }

        private fun check(at: Int, n: Int) {
            if (at < 0 || at + n > bytes.size) fail("read past the end at $at")
        }

        /**
         * Each section header is 40 bytes. The code reads VirtualAddress at +12, VirtualSize at
         * +8, SizeOfRawData at +16 and PointerToRawData at +20, and uses the larger size as the
         * span. Example: VA 0x2000 with raw pointer 0x400 maps RVA 0x2050 to file offset 0x450.
         */
        private fun offsetOf(sections: Int, sectionTable: Int, rva: Int): Int {
            for (i in 0 until sections) {
                val s = sectionTable + i * 40
                val va = i32(s + 12)
                val size = maxOf(i32(s + 8), i32(s + 16))
                if (rva >= va && rva < va + size) return rva - va + i32(s + 20)
            }
            fail("RVA $rva is in no section")
        }

        /**
         * The scan runs to the terminating NUL, which u8 bounds-checks, and the bytes are decoded
         * with Kotlin's default UTF-8.
         */
        fun string(heap: Int, index: Int): String {
            var end = heap + index
            while (u8(end) != 0) end++
            return String(bytes, heap + index, end - heap - index)
        }

        /**
         * The length prefix is compressed into 1, 2 or 4 bytes, chosen by its top bits. Example:
         * 0x81 0x02 gives length (0x01 shl 8) or 0x02 = 258, with data starting 2 bytes in. A
         * prefix starting with bits 111 fails.
         */
        fun blob(heap: Int, index: Int): ByteArray {
            var at = heap + index
            val first = u8(at)
            val length: Int
            if (first and 0x80 == 0) { length = first; at++ }
            else if (first and 0xC0 == 0x80) { length = ((first and 0x3F) shl 8) or u8(at + 1); at += 2 }
            else if (first and 0xE0 == 0xC0) {
                length = ((first and 0x1F) shl 24) or (u8(at + 1) shl 16) or (u8(at + 2) shl 8) or u8(at + 3); at += 4
            } else fail("bad blob length")
            // The whole payload must lie inside the file before it is copied.
            check(at, length)
            return bytes.copyOfRange(at, at + length)
        }

        /**
         * These expose the private primitive reads to Tables.
         */
        fun u8At(at: Int) = u8(at)
        fun u16At(at: Int) = u16(at)
        fun i32At(at: Int) = i32(at)
    }

    // ── Table rows ─────────────────────────────────────────────────────────────

    private class Tables(
        private val r: Reader,
        start: Int,
        size: Int,
        private val stringHeap: Int,
        private val blobHeap: Int,
    ) {
        /**
         * Each array is indexed by table id: the row count, the file offset of row 1, and the
         * bytes per row. Entries stay 0 for absent tables.
         */
        private val rows = IntArray(64)
        private val offsets = IntArray(64)
        private val rowSizes = IntArray(64)

        /**
         * Each flag widens the matching heap index from 2 to 4 bytes.
         */
        private val bigStrings: Boolean
        private val bigGuid: Boolean
        private val bigBlob: Boolean

        init {
            // The #~ header holds HeapSizes at +6, the 64-bit Valid mask at +8, and Sorted at +16,
            // for 24 bytes in all.
            val heapSizes = r.u8At(start + 6)
            bigStrings = heapSizes and 1 != 0
            bigGuid = heapSizes and 2 != 0
            bigBlob = heapSizes and 4 != 0

            // The two halves are masked before combining so the low word's sign bit does not
            // spread into the high word.
            val valid = r.i32At(start + 8).toLong() and 0xFFFFFFFFL or (r.i32At(start + 12).toLong() and 0xFFFFFFFFL shl 32)
            // The row counts follow the 24-byte header.
            var at = start + 24
            // One 4-byte row count follows for each set bit of Valid, in ascending table id order.
            for (t in 0 until 64) {
                if (valid and (1L shl t) != 0L) {
                    rows[t] = r.i32At(at)
                    at += 4
                }
            }
            // This needs a second pass because an index column's width depends on other tables'
            // row counts, which may appear later in the list. Tables are laid out back to back in
            // id order.
            for (t in 0 until 64) {
                if (rows[t] != 0) {
                    // A present table without a schema cannot be sized, so the offsets of all
                    // later tables would be unknown.
                    val schema = SCHEMA.getOrNull(t) ?: throw FormatException("table 0x${t.toString(16)} has no known schema")
                    rowSizes[t] = schema.sumOf { width(it) }
                    offsets[t] = at
                    at += rowSizes[t] * rows[t]
                }
            }
        }

        /** Width in bytes of a column in the current file. */
        private fun width(column: Col): Int = when (column) {
            is Col.Fixed -> column.bytes
            // Table indexes become 4 bytes at 0x10000 rows. A coded index becomes 4 bytes once its
            // largest target table reaches 2^(16-bits) rows; for example, HAS_CUSTOM_ATTRIBUTE's 5
            // tag bits leave 11, so 2048 rows widens it. Unused (-1) tags are ignored.
            Col.Str -> if (bigStrings) 4 else 2
            Col.Guid -> if (bigGuid) 4 else 2
            Col.Blob -> if (bigBlob) 4 else 2
            is Col.Index -> if (rows[column.table] < 0x10000) 2 else 4
            is Col.CodedIndex ->
                if ((column.kind.tables.filter { it >= 0 }.maxOfOrNull { rows[it] } ?: 0) < 1 shl (16 - column.kind.bits)) 2 else 4
        }

        /** Read column [col] of [row] (1-based) of [table]. */
        private fun value(table: Int, row: Int, col: Int): Int {
            val schema = SCHEMA[table]!!
            // Rows are 1-based. Example: row 3 of a table with 14-byte rows starts 28 bytes after
            // offsets[table].
            var at = offsets[table] + (row - 1) * rowSizes[table]
            // The column's position is the sum of the widths of the columns before it.
            for (c in 0 until col) at += width(schema[c])
            // A 4-byte value comes back as a signed Int.
            return when (width(schema[col])) {
                1 -> r.u8At(at)
                2 -> r.u16At(at)
                else -> r.i32At(at)
            }
        }

        /**
         * The column must hold a #Strings index.
         */
        private fun str(table: Int, row: Int, col: Int): String =
            r.string(stringHeap, value(table, row, col))

        /** Decode a coded index into (table, row). Row 0 means "no row". */
        private fun decode(kind: Coded, raw: Int): Pair<Int, Int> {
            // Example: HAS_CUSTOM_ATTRIBUTE raw 0x42 gives tag 0x42 and 31 = 2, which selects
            // table 0x01, and row 0x42 ushr 5 = 2. A tag past the table list gives table -1.
            val tag = raw and ((1 shl kind.bits) - 1)
            val table = kind.tables.getOrElse(tag) { -1 }
            return table to (raw ushr kind.bits)
        }

        /**
         * The attribute pass must run before the TypeDef pass, because the GUID and default maps
         * are keyed by TypeDef row and read while building each TypeInfo.
         */
        fun types(): WinMd {
            val typeDefCount = rows[2]
            val methodCount = rows[6]

            val guids = HashMap<Int, String>()           // TypeDef row -> GUID
            val defaultImpls = HashSet<Int>()            // InterfaceImpl rows that are [Default]
            // Only two cases are kept: GuidAttribute on a TypeDef and DefaultAttribute on an
            // InterfaceImpl. Attributes on any other parent are ignored.
            for (row in 1..rows[0x0C]) {
                val (parentTable, parentRow) = decode(Coded.HAS_CUSTOM_ATTRIBUTE, value(0x0C, row, 0))
                // The row is skipped if the attribute's constructor resolves to no name.
                val attribute = attributeName(value(0x0C, row, 1)) ?: continue
                when {
                    // If the blob is not a well-formed GUID value, the row is skipped. A second
                    // GUID attribute on the same TypeDef replaces the first.
                    attribute == "Windows.Foundation.Metadata.GuidAttribute" && parentTable == 2 ->
                        guids[parentRow] = guidFrom(r.blob(blobHeap, value(0x0C, row, 2))) ?: continue
                    attribute == "Windows.Foundation.Metadata.DefaultAttribute" && parentTable == 9 ->
                        defaultImpls.add(parentRow)
                }
            }

            // InterfaceImpl column 0 is the implementing TypeDef row and column 1 the interface.
            // One class keeps one default; if several rows are marked, the one iterated later
            // replaces the earlier.
            val defaults = HashMap<Int, String>()        // TypeDef row -> default interface
            for (row in defaultImpls) {
                val klass = value(9, row, 0)
                // An interface given through a TypeSpec (table 0x1B) resolves to null and is left
                // out.
                defaults[klass] = typeName(Coded.TYPE_DEF_OR_REF, value(9, row, 1)) ?: continue
            }

            val out = HashMap<String, TypeInfo>()
            // Column 5 is the type's first MethodDef row, and its methods run up to the next
            // type's first. Example: firsts of 10 and 14 give methods 10..13. The last type runs
            // to methodCount, and a type whose first equals the next one's has no methods.
            for (row in 1..typeDefCount) {
                val flags = value(2, row, 0)
                val name = str(2, row, 1)
                val namespace = str(2, row, 2)
                val first = value(2, row, 5)
                val end = if (row < typeDefCount) value(2, row + 1, 5) else methodCount + 1
                // Clamping keeps the range inside the MethodDef table even if an end value points
                // past it.
                val methodRows = first until minOf(end, methodCount + 1)

                val methods = methodRows.map { str(6, it, 3) }
                // Each count comes from the method's signature blob and is -1 when it cannot be
                // read.
                val parameters = methodRows.map { parameterCount(r.blob(blobHeap, value(6, it, 4))) }
                val full = if (namespace.isEmpty()) name else "$namespace.$name"
                // A later TypeDef with the same full name replaces an earlier one. The generic
                // arity is the number after the last backtick, so IVector`1 gives 1, and a name
                // without a backtick gives 0.
                out[full] = TypeInfo(
                    fullName = full,
                    isInterface = flags and 0x20 != 0,
                    methods = methods,
                    parameterCounts = parameters,
                    guid = guids[row],
                    defaultInterface = defaults[row],
                    genericArity = name.substringAfterLast('`', "").toIntOrNull() ?: 0,
                )
            }
            return WinMd(out)
        }

        // ── Custom attributes ─────────────────────────────────────────────────

        private fun attributeName(raw: Int): String? {
            // An attribute is named by its constructor. A MethodDef constructor gives its owning
            // TypeDef; a MemberRef constructor gives its parent's type name.
            val (table, row) = decode(Coded.CUSTOM_ATTRIBUTE_TYPE, raw)
            return when (table) {
                6 -> owningType(row)                                                        // MethodDef
                10 -> typeName(Coded.MEMBER_REF_PARENT, value(10, row, 0))                  // MemberRef
                else -> null
            }
        }

        /**
         * Row 0 is a null reference. Parents other than TypeRef or TypeDef, such as TypeSpec,
         * yield null.
         */
        private fun typeName(kind: Coded, raw: Int): String? {
            val (table, row) = decode(kind, raw)
            if (row == 0) return null
            return when (table) {
                // TypeRef and TypeDef both store the name in column 1 and the namespace in column
                // 2, hence the swapped arguments.
                1 -> join(str(1, row, 2), str(1, row, 1))      // TypeRef
                2 -> join(str(2, row, 2), str(2, row, 1))      // TypeDef
                else -> null
            }
        }

        /** The TypeDef that owns a given MethodDef row. The TypeDef table does not
         *  record its methods; each row names its first method, so a type's
         *  methods run from there to the next type's first. */
        private fun owningType(methodRow: Int): String? {
            // The scan runs from the last TypeDef down, and the first type whose first-method
            // value is at most methodRow owns it. Example: firsts 1, 5, 5, 9 put method 6 in the
            // third type, skipping the method-less second.
            for (row in rows[2] downTo 1) if (value(2, row, 5) <= methodRow) {
                return join(str(2, row, 2), str(2, row, 1))
            }
            return null
        }

        private fun join(namespace: String, name: String) =
            if (namespace.isEmpty()) name else "$namespace.$name"

        // ── Signatures, just far enough to count parameters ───────────────────

        private fun parameterCount(signature: ByteArray): Int {
            // An empty signature gives -1.
            if (signature.isEmpty()) return -1
            var at = 0
            // Only the 1- and 2-byte compressed forms are read. Example: 0x80 0x05 gives 5.
            // Reading past the end, or meeting the 4-byte form, gives -1.
            fun compressed(): Int {
                val b0 = signature.getOrElse(at) { return -1 }.toInt() and 0xFF
                return when {
                    b0 and 0x80 == 0 -> { at += 1; b0 }                          // 0xxxxxxx
                    b0 and 0xC0 == 0x80 -> {                                      // 10xxxxxx
                        val v = ((b0 and 0x3F) shl 8) or (signature.getOrElse(at + 1) { 0 }.toInt() and 0xFF)
                        at += 2; v
                    }
                    else -> -1                                                    // 4-byte counts are not read
                }
            }
            // The first byte is the calling convention. When its 0x10 bit is set, a generic
            // parameter count comes before the parameter count.
            val calling = signature[at++].toInt() and 0xFF
            if (calling and 0x10 != 0) compressed() // generic arity
            return compressed()
        }

        // ── GUIDs ─────────────────────────────────────────────────────────────

        private fun guidFrom(value: ByteArray): String? {
            // The attribute's value blob is a prologue (01 00), then the GUID's
            // fields, the first three little-endian.
            if (value.size < 18 || value[0].toInt() != 1 || value[1].toInt() != 0) return null
            // Example: a blob of 01 00 78 56 34 12 ... gives a first group of 12345678.
            val b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
            val d1 = b.getInt(2).toLong() and 0xFFFFFFFFL
            val d2 = b.getShort(6).toInt() and 0xFFFF
            val d3 = b.getShort(8).toInt() and 0xFFFF
            // The last eight bytes are kept in stored order and split 2+6 to give the 4-12 tail of
            // the lowercase 8-4-4-4-12 form.
            val d4 = (10 until 18).joinToString("") { "%02x".format(value[it].toInt() and 0xFF) }
            return "%08x-%04x-%04x-%s-%s".format(d1, d2, d3, d4.substring(0, 4), d4.substring(4))
        }
    }
}
