package com.bradania.desktop.ocr.win

import java.io.File
import java.security.MessageDigest

/**
 * Windows.Media.Ocr and the WinRT interfaces around it, called by hand: for every interface its
 * full name, its IID, and the vtable slot and ABI parameter count of each method this binding uses.
 *
 * [mismatches] checks the whole table against the WinMetadata files, so a moved method or a changed
 * GUID shows up as a reported difference instead of a call into the wrong vtable entry.
 */
object OcrWinRtBinding {

    /**
     * WinRT methods begin right after IUnknown's three methods and IInspectable's three.
     * The first method a slot names is [FIRST_SLOT] and the numbering tracks the metadata exactly.
     */
    const val FIRST_SLOT = 6

    /** BitmapPixelFormat value for Bgra8, as passed to SoftwareBitmap.CreateCopyFromBuffer. */
    const val BITMAP_PIXEL_FORMAT_BGRA8 = 87

    /** AsyncStatus values reported by IAsyncInfo.get_Status. */
    const val ASYNC_STARTED = 0
    const val ASYNC_COMPLETED = 1
    const val ASYNC_CANCELED = 2
    const val ASYNC_ERROR = 3

    /**
     * A WinRT interface method being called by hand: its name and where in its interface's vtable it sits.
     *
     * @param parameters the number of ABI parameters, not counting the implicit `this` or the
     *   trailing `[out, retval]` a projection would hide.
     */
    data class Method(val name: String, val slot: Int, val parameters: Int)

    data class Iface(val fullName: String, val iid: String, val methods: List<Method>) {
        /**
         * Overloads share a name, so the parameter count picks one; with no count the first
         * declared wins. A name not in the table throws NoSuchElementException.
         */
        fun method(name: String, parameters: Int? = null): Method =
            methods.first { it.name == name && (parameters == null || it.parameters == parameters) }
    }

    private fun iface(fullName: String, iid: String, vararg methods: Method) =
        Iface(fullName, iid, methods.toList())

    private fun m(name: String, slot: Int, parameters: Int) = Method(name, slot, parameters)

    val iOcrEngineStatics = iface("Windows.Media.Ocr.IOcrEngineStatics", "5bffa85a-3384-3540-9940-699120d428a8",
        m("get_MaxImageDimension", 6, 0),
        m("get_AvailableRecognizerLanguages", 7, 0),
        m("IsLanguageSupported", 8, 1),
        m("TryCreateFromLanguage", 9, 1),
    )

    val iOcrEngine = iface("Windows.Media.Ocr.IOcrEngine", "5a14bc41-5b76-3140-b680-8825562683ac",
        m("RecognizeAsync", 6, 1),
        m("get_RecognizerLanguage", 7, 0),
    )

    val iOcrResult = iface("Windows.Media.Ocr.IOcrResult", "9bd235b2-175b-3d6a-92e2-388c206e2f63",
        m("get_Lines", 6, 0),
    )

    val iOcrLine = iface("Windows.Media.Ocr.IOcrLine", "0043a16f-e31f-3a24-899c-d444bd088124",
        m("get_Words", 6, 0),
        m("get_Text", 7, 0),
    )

    val iOcrWord = iface("Windows.Media.Ocr.IOcrWord", "3c2a477a-5cd9-3525-ba2a-23d1e0a68a1d",
        m("get_BoundingRect", 6, 0),
        m("get_Text", 7, 0),
    )

    val iLanguage = iface("Windows.Globalization.ILanguage", "ea79a752-f7c2-4265-b1bd-c4dec4e4f080",
        m("get_LanguageTag", 6, 0),
        m("get_DisplayName", 7, 0),
    )

    val iLanguageFactory = iface("Windows.Globalization.ILanguageFactory", "9b0252ac-0c27-44f8-b792-9793fb66c63e",
        m("CreateLanguage", 6, 1),
    )

    /**
     * CreateCopyFromBuffer sits at slot 9 after the three earlier statics; its four parameters are
     * the buffer, pixel format, width and height.
     */
    val iSoftwareBitmapStatics = iface("Windows.Graphics.Imaging.ISoftwareBitmapStatics", "df0385db-672f-4a9d-806e-c2442f343e86",
        m("CreateCopyFromBuffer", 9, 4),
    )

    val iCryptographicBufferStatics = iface("Windows.Security.Cryptography.ICryptographicBufferStatics", "320b7e22-3cb0-4cdf-8663-1d28910065eb",
        m("CreateFromByteArray", 9, 1),
    )

    /**
     * IAsyncInfo's methods start at slot 7 because slot 6 is get_Id, which this binding does not
     * call.
     */
    val iAsyncInfo = iface("Windows.Foundation.IAsyncInfo", "00000036-0000-0000-c000-000000000046",
        m("get_Status", 7, 0),
        m("get_ErrorCode", 8, 0),
        m("Cancel", 9, 0),
        m("Close", 10, 0),
    )

    val iClosable = iface("Windows.Foundation.IClosable", "30d5a829-7fa4-4026-83bb-d75bae4ea99e",
        m("Close", 6, 0),
    )

    /** The `1 interfaces are parameterised: the IID of an instantiation is derived, see [parameterizedIid]. */
    val iAsyncOperation = iface("Windows.Foundation.IAsyncOperation`1", "9fc2b0bb-e446-44e2-aa61-9cab8f636af2",
        m("GetResults", 8, 0),
    )

    val iVectorView = iface("Windows.Foundation.Collections.IVectorView`1", "bbe1fa4c-b0e3-4583-baef-1f1b2e483e56",
        m("GetAt", 6, 1),
        m("get_Size", 7, 0),
    )

    /**
     * Only interfaces in this list are checked by mismatches, and their root namespaces decide
     * which winmd files metadataFiles returns; a new interface must be added here too.
     */
    val interfaces = listOf(
        iOcrEngineStatics, iOcrEngine, iOcrResult, iOcrLine, iOcrWord, iLanguage, iLanguageFactory,
        iSoftwareBitmapStatics, iCryptographicBufferStatics,
        iAsyncInfo, iClosable, iAsyncOperation, iVectorView,
    )

    /** A runtime class this binding uses, with its default interface where it serves as a type argument. */
    enum class RuntimeClass(val fullName: String, val defaultInterface: Iface?) {
        OcrEngine("Windows.Media.Ocr.OcrEngine", null),
        OcrResult("Windows.Media.Ocr.OcrResult", iOcrResult),
        OcrLine("Windows.Media.Ocr.OcrLine", iOcrLine),
        OcrWord("Windows.Media.Ocr.OcrWord", iOcrWord),
        Language("Windows.Globalization.Language", iLanguage),
        SoftwareBitmap("Windows.Graphics.Imaging.SoftwareBitmap", null),
        CryptographicBuffer("Windows.Security.Cryptography.CryptographicBuffer", null),
    }

    /**
     * The IID of `IAsyncOperation<OcrResult>`, which is what RecognizeAsync hands back.
     *
     * A parameterised interface's IID is not declared anywhere: it is derived from the
     * PINTERFACE signature of the generic IID and its type argument.
     */
    val asyncOcrResultIid: String
        get() = parameterizedIid(iAsyncOperation.iid, RuntimeClass.OcrResult)

    /** IVectorView<OcrLine> -- OcrResult.Lines. Parameterised the same way. */
    val vectorOfLinesIid: String
        get() = parameterizedIid(iVectorView.iid, RuntimeClass.OcrLine)

    /** IVectorView<OcrWord> -- OcrLine.Words. See [vectorOfLinesIid]. */
    val vectorOfWordsIid: String
        get() = parameterizedIid(iVectorView.iid, RuntimeClass.OcrWord)

    /** IVectorView<Language> -- IOcrEngineStatics.AvailableRecognizerLanguages. See [vectorOfLinesIid]. */
    val vectorOfLanguagesIid: String
        get() = parameterizedIid(iVectorView.iid, RuntimeClass.Language)

    /**
     * `rc(<runtime class name>;{<default interface IID>})` -- the signature of a runtime class
     * used as a type argument of a parameterised interface.
     */
    fun classSignature(klass: RuntimeClass): String {
        // Only classes with a default interface can appear inside an rc(...) signature; asking for
        // OcrEngine, SoftwareBitmap or CryptographicBuffer throws.
        val default = klass.defaultInterface
            ?: throw IllegalArgumentException("${klass.fullName} is not a type argument")
        // For OcrLine this gives
        // "rc(Windows.Media.Ocr.OcrLine;{0043a16f-e31f-3a24-899c-d444bd088124})"; the IID must
        // stay lowercase and in braces, since any other spelling hashes to a different IID.
        return "rc(${klass.fullName};{${default.iid}})"
    }

    /** The IID of the given parameterised instantiation of [genericIid], e.g. IAsyncOperation<OcrResult>. */
    fun parameterizedIid(genericIid: String, argument: RuntimeClass): String =
        iidFromSignature("pinterface({$genericIid};${classSignature(argument)})")

    /**
     * The PINTERFACE name-based UUID: SHA-1 over the fixed UUID_PINTERFACE namespace, then the
     * signature's UTF-8, with the version nibble forced to 5 and the variant to 10.
     */
    fun iidFromSignature(signature: String): String {
        val sha = MessageDigest.getInstance("SHA-1")
        // The namespace bytes must be hashed before the signature; swapping the two updates yields
        // a different, wrong IID.
        sha.update(PINTERFACE_NAMESPACE)
        sha.update(signature.toByteArray(Charsets.UTF_8))
        val h = sha.digest()
        // Byte 6 holds the version in its high nibble: keep the low four bits and set the high
        // ones to 0101, so the formatted third group always starts with 5.
        h[6] = ((h[6].toInt() and 0x0f) or 0x50).toByte()
        // Byte 8 holds the variant in its top two bits: keep the low six and set 10, so the fourth
        // group always starts with 8, 9, a or b.
        h[8] = ((h[8].toInt() and 0x3f) or 0x80).toByte()

        // Masking with 0xff stops a negative byte from formatting as a sign-extended value; a byte
        // of -1 prints as "ff".
        fun hex(from: Int, to: Int) = (from until to).joinToString("") { "%02x".format(h[it].toInt() and 0xff) }
        // The digest is 20 bytes and only the first 16 form the IID, printed in byte order as
        // 4-2-2-2-6 lowercase groups; bytes 16 to 19 are dropped.
        return "${hex(0, 4)}-${hex(4, 6)}-${hex(6, 8)}-${hex(8, 10)}-${hex(10, 16)}"
    }

    /** UUID_PINTERFACE (11f47ad5-7b73-42c0-abae-878b1e16adee), byte for byte from the UUID string. */
    private val PINTERFACE_NAMESPACE = byteArrayOf(
        0x11, 0xf4.toByte(), 0x7a, 0xd5.toByte(), 0x7b, 0x73, 0x42, 0xc0.toByte(),
        0xab.toByte(), 0xae.toByte(), 0x87.toByte(), 0x8b.toByte(), 0x1e, 0x16, 0xad.toByte(), 0xee.toByte(),
    )

    /**
     * Every difference between this binding's table and the given metadata, one line per problem:
     * missing types, IIDs, method names per slot, parameter counts and default interfaces.
     */
    fun mismatches(metadata: WinMd): List<String> {
        val problems = mutableListOf<String>()
        for (iface in interfaces) {
            val winmd = metadata.type(iface.fullName)
            // A name that resolves to a class rather than an interface counts as missing, since
            // its slots would mean nothing.
            if (winmd == null || !winmd.isInterface) {
                problems += "${iface.fullName}: not in the metadata"
                continue
            }

            // The metadata GUID is compared in lowercase, the form the IIDs here are written in.
            if (winmd.guid?.lowercase() != iface.iid) {
                problems += "${iface.fullName}: IID ${winmd.guid}, expected ${iface.iid}"
            }

            for (method in iface.methods) {
                // Slots are absolute vtable positions while the metadata lists only the
                // interface's own methods, so slot 6 maps to index 0 and slot 9 to index 3.
                val index = method.slot - FIRST_SLOT
                val name = winmd.methods.getOrNull(index)
                // Method names and parameter counts are looked up by the same index, so they are
                // expected to be parallel lists.
                val parameters = winmd.parameterCounts.getOrNull(index)
                // At most one problem is reported per method: a missing slot hides the name check,
                // and a wrong name hides the parameter check.
                when {
                    name == null ->
                        problems += "${iface.fullName}.${method.name}: slot ${method.slot} is past the last method"
                    name != method.name ->
                        problems += "${iface.fullName}: slot ${method.slot} is $name, expected ${method.name}"
                    parameters != method.parameters ->
                        problems += "${iface.fullName}.${method.name}: $parameters parameters, expected ${method.parameters}"
                }
            }
        }
        for (klass in RuntimeClass.entries) {
            val winmd = metadata.type(klass.fullName)
            if (winmd == null) {
                problems += "${klass.fullName}: not in the metadata"
                continue
            }
            val default = klass.defaultInterface
            // Classes with no default interface here, such as OcrEngine, are only checked for
            // being present.
            if (default != null && winmd.defaultInterface != default.fullName) {
                problems += "${klass.fullName}: default interface ${winmd.defaultInterface}, expected ${default.fullName}"
            }
        }
        return problems
    }

    /**
     * The winmd files in System32/WinMetadata behind everything this binding names: one per root
     * namespace, taken as the first two name segments of each type.
     */
    fun metadataFiles(windowsDir: File): List<File> {
        val root = File(windowsDir, "System32/WinMetadata")

        val names = interfaces.map { it.fullName } + RuntimeClass.entries.map { it.fullName }
        // "Windows.Media.Ocr.IOcrEngine" gives "Windows.Media"; the sorted set drops the
        // duplicates, so each file appears once.
        val roots = names.map { name -> name.split('.').take(2).joinToString(".") }.toSortedSet()
        return roots.map { File(root, "$it.winmd") }
    }

    /**
     * One line per type this binding names that the metadata has, sorted by name: its GUID,
     * default interface, kind, and every method with its slot and parameter count.
     */
    fun describe(metadata: WinMd): List<String> {
        val names = interfaces.map { it.fullName } + RuntimeClass.entries.map { it.fullName }
        // Method names shared between the interface and class lists are kept once; types the
        // metadata lacks are skipped rather than reported.
        return names.distinct().sorted().mapNotNull { name ->
            val winmd = metadata.type(name) ?: return@mapNotNull null
            val slots = winmd.methods.mapIndexed { i, method ->
                "${FIRST_SLOT + i}:$method/${winmd.parameterCounts.getOrNull(i)}"
            }
            ("$name ${winmd.guid ?: "-"} ${winmd.defaultInterface ?: "-"} " +
                (if (winmd.isInterface) "interface" else "class") + " ${slots.joinToString(" ")}").trim()
        }
    }
}
