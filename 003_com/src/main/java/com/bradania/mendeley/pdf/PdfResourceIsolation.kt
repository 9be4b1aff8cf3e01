package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

/**
 * Resource isolation.
 *
 * Для каждого page-а клонируется минимальный Resources dict:
 * - клонируем dict(resources-dict),
 * - для ключей ExtGState/Font/XObject клонируем соответствующие sub-dicts,
 * - записываем новые объекты (new num) и обновляем Page.Resources на новый RESOURCES ref.
 *
 * Результат — incremental update (объекты, xref, trailer с Prev), который дописывается к исходному файлу.
 */
object PdfResourceIsolation {
    private val KEYS = listOf("ExtGState", "Font", "XObject")

    fun update(file: PdfFile, pageIndices: Collection<Int>): ByteArray? {
        // encrypted файлы не трогаем
        if (file.trailer["Encrypt"] != null) return null

        val pages = file.pages()
        val targets = pageIndices
            .filter { it >= 0 && it < pages.size }
            .distinct()
            .sorted()
        if (targets.isEmpty()) return null

        val out = ByteArrayOutputStream()
        // Offsets count from the start of the original file, so an appended newline separator
        // shifts every new object by one byte; out.size() already includes it.
        val base = file.bytes.size
        if (file.bytes.lastOrNull()?.toInt() != '\n'.code) out.write('\n'.code)
        val newOffsets = sortedMapOf<Int, Int>()   // num -> offset
        val newGens = HashMap<Int, Int>()          // num -> gen
        // New object numbers start at the original xref size, so they never collide with existing
        // objects; the trailer Size becomes the final nextNum.
        var nextNum = file.size

        for (pi in targets) {
            val page = pages[pi]
            val resDict = file.dict(page.resources) ?: continue

            // Only the listed sub-dictionaries are cloned inline; every other entry keeps its
            // original value and is shared.
            val newRes = LinkedHashMap<String, PdfObj>(resDict.entries)
            KEYS.forEach { key ->
                val ref = newRes[key] as? PdfRef ?: return@forEach
                val resolved = file.resolve(ref) as? PdfDict ?: return@forEach
                // shallow clone: клонируем только сам Map
                newRes[key] = PdfDict(LinkedHashMap(resolved.entries))
            }

            val resNum = nextNum++
            newOffsets[resNum] = base + out.size()
            writeObject(out, resNum, PdfDict(newRes))

            // обновляем Page dict: Resources -> new ref
            val newPageDict = LinkedHashMap<String, PdfObj>(page.dict.entries)
            newPageDict["Resources"] = PdfRef(resNum, 0)

            // The page keeps its own number and generation, so this entry overrides the old one
            // through the Prev chain instead of adding a new object.
            newOffsets[page.ref.num] = base + out.size()
            newGens[page.ref.num] = page.ref.gen
            writeObject(out, page.ref.num, PdfDict(newPageDict), gen = page.ref.gen)
        }

        // Empty when every target page lacked a resolvable Resources dictionary; nothing is
        // appended then.
        if (newOffsets.isEmpty()) return null

        // xref section
        val xrefAt = base + out.size()
        out.write("xref\n".toByteArray())
        out.write("0 1\n".toByteArray())
        out.write("0000000000 65535 f\r\n".toByteArray())

        // runs
        val nums = newOffsets.keys.toList()
        var i = 0
        // Groups consecutive object numbers into one subsection each, e.g. 5,6,7,12 gives "5 3"
        // then "12 1".
        while (i < nums.size) {
            var j = i
            while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
            val first = nums[i]
            val count = j - i + 1
            out.write("$first $count\n".toByteArray())
            for (k in i..j) {
                val num = nums[k]
                val off = newOffsets.getValue(num)
                val gen = newGens[num] ?: 0
                // Each entry must be exactly 20 bytes: 10-digit offset, 5-digit generation, "n"
                // and CRLF.
                out.write(String.format("%010d %05d n\r\n", off, gen).toByteArray())
            }
            i = j + 1
        }

        // trailer
        val trailerEntries = LinkedHashMap<String, PdfObj>()
        trailerEntries["Size"] = PdfNumber(nextNum.toString())
        listOf("Root", "Info", "ID").forEach { k ->
            file.trailer[k]?.let { trailerEntries[k] = it }
        }
        // Prev links to the original xref so readers still find all unchanged objects.
        trailerEntries["Prev"] = PdfNumber(file.startXref.toString())
        out.write("trailer\n".toByteArray())
        PdfDict(trailerEntries).write(out)
        out.write("\nstartxref\n$xrefAt\n%%EOF\n".toByteArray())

        return out.toByteArray()
    }

    private fun writeObject(out: ByteArrayOutputStream, num: Int, value: PdfObj, gen: Int = 0) {
        out.write("$num $gen obj\n".toByteArray())
        value.write(out)
        out.write("\nendobj\n".toByteArray())
    }
}
