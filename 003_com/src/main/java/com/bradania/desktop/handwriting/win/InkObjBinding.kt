package com.bradania.desktop.handwriting.win

/**
 * The part of the InkObj type library the handwriting recognizer calls
 * through, each method pinned to the vtable slot it must sit at.
 *
 * Slots count from the start of the vtable; IUnknown and IDispatch take
 * the first 7, so an interface's own methods start at slot 7.
 * [mismatches] checks the slots against what the loaded library reports.
 */
object InkObjBinding {
    /** The InkObj type library's LIBID. */
    const val LIBID = "7D868ACD-1A5D-4A47-A247-F39741353012"

    /** The type library version the binding was written against. */
    const val LIB_MAJOR: Short = 1
    const val LIB_MINOR: Short = 0

    /**
     * CLSIDs of the creatable classes whose objects these interfaces are reached through.
     */
    const val CLSID_InkDisp = "937C1A34-151D-4610-9CA6-A8CC9BDB5D83"
    const val CLSID_InkRecognizers = "9FD4E808-F6E6-4E65-98D3-AA39054C1255"

    /** The IIDs the binding relies on, per interface. */
    enum class Iface(val iid: String) {
        IInkRecognizers("9CCC4F12-B0B7-4A8B-BF58-4AECA4E8CEFD"),
        IInkRecognizer("782BF7CF-034B-4396-8A32-3A1833CF6B56"),
        IInkRecognizerContext("C68F52F9-32A3-4625-906C-44FC23B40958"),
        IInkDisp("9D398FA0-C4E2-4FCD-9973-975CAAF47EA6"),
        IInkStrokes("F1F4C9D8-590A-4963-B3AE-1935671BB6F3"),
        IInkRecognitionResult("3BC129A8-86CD-45AD-BDE8-E0D32D61C16D"),
        IInkRecognitionAlternates("286A167F-9F19-4C61-9D53-4F07BE622B84"),
        IInkRecognitionAlternate("B7E660AD-77E4-429B-ADDA-873780D1FC4A"),
    }

    /** The accessor a method is called through: call it as a function, get,
     * put, or put by reference. */
    enum class Kind(val invkind: Int, val prefix: String) {
        /**
         * These values are the invkind codes the type library reports, and mismatches matches
         * slots by them.
         */
        FUNC(0x1, ""),
        GET(0x2, "get_"),
        PUT(0x4, "put_"),
        PUTREF(0x8, "putref_"),
    }

    /**
     * One method this binding calls: its member name, how it is invoked,
     * and its vtable slot.
     */
    data class Method(
        val iface: Iface,
        val name: String,
        val kind: Kind,
        val slot: Int,
    ) {
        /** The name the recognizers header declares the method under. */
        val headerName: String
            get() = kind.prefix + name
    }

    // IInkRecognizers
    val RecognizersCount = Method(Iface.IInkRecognizers, "Count", Kind.GET, 7)
    val RecognizersItem = Method(Iface.IInkRecognizers, "Item", Kind.FUNC, 10)

    // IInkRecognizer
    val RecognizerName = Method(Iface.IInkRecognizer, "Name", Kind.GET, 7)
    val RecognizerCapabilities = Method(Iface.IInkRecognizer, "Capabilities", Kind.GET, 9)
    val RecognizerLanguages = Method(Iface.IInkRecognizer, "Languages", Kind.GET, 10)
    val RecognizerCreateContext = Method(Iface.IInkRecognizer, "CreateRecognizerContext", Kind.FUNC, 13)

    // IInkRecognizerContext
    val ContextStrokes = Method(Iface.IInkRecognizerContext, "Strokes", Kind.PUTREF, 8)
    /**
     * Slots must match the vtable exactly; renumbering one without the type library agreeing makes
     * mismatches report it.
     */
    val ContextRecognitionFlags = Method(Iface.IInkRecognizerContext, "RecognitionFlags", Kind.PUT, 20)
    val ContextRecognize = Method(Iface.IInkRecognizerContext, "Recognize", Kind.FUNC, 24)
    val ContextEndInkInput = Method(Iface.IInkRecognizerContext, "EndInkInput", Kind.FUNC, 26)

    // IInkDisp (the root of the ink object graph)
    val DispStrokes = Method(Iface.IInkDisp, "Strokes", Kind.GET, 7)
    val DispCreateStroke = Method(Iface.IInkDisp, "CreateStroke", Kind.FUNC, 27)

    // IInkStrokes
    val StrokesCount = Method(Iface.IInkStrokes, "Count", Kind.GET, 7)

    // IInkRecognitionResult
    val ResultTopString = Method(Iface.IInkRecognitionResult, "TopString", Kind.GET, 7)
    val ResultAlternatesFromSelection = Method(Iface.IInkRecognitionResult, "AlternatesFromSelection", Kind.FUNC, 11)

    // IInkRecognitionAlternates
    val AlternatesCount = Method(Iface.IInkRecognitionAlternates, "Count", Kind.GET, 7)
    val AlternatesItem = Method(Iface.IInkRecognitionAlternates, "Item", Kind.FUNC, 10)

    // IInkRecognitionAlternate
    val AlternateString = Method(Iface.IInkRecognitionAlternate, "String", Kind.GET, 7)

    /**
     * Only methods in this list are checked by mismatches, so a new Method must be added here as
     * well.
     */
    val methods: List<Method> = listOf(
        RecognizersCount,
        RecognizersItem,
        RecognizerName,
        RecognizerCapabilities,
        RecognizerLanguages,
        RecognizerCreateContext,
        ContextStrokes,
        ContextRecognitionFlags,
        ContextRecognize,
        ContextEndInkInput,
        DispStrokes,
        DispCreateStroke,
        StrokesCount,
        ResultTopString,
        ResultAlternatesFromSelection,
        AlternatesCount,
        AlternatesItem,
        AlternateString,
    )

    /** The recognition-mode flag for line mode. */
    const val IRM_LINE_MODE = 16

    /**
     * Describes every method the loaded library lacks or reports at a slot
     * other than the expected one. [reported] maps each interface to its
     * (name, invkind) → slot table.
     */
    fun mismatches(reported: Map<Iface, Map<Pair<String, Int>, Int>>): List<String> {
        // Each method yields at most one message, and an interface missing from the library yields
        // one message per bound method.
        return methods.mapNotNull { m ->
            val slots = reported[m.iface]
                ?: return@mapNotNull "${m.iface}: not in the type library"
            // Lookup is by name plus invkind, because a property's get and put accessors share a
            // name and differ only in kind.
            val slot = slots[m.name to m.kind.invkind]
                ?: return@mapNotNull "${m.iface}.${m.headerName}: not in the type library"
            // A method found at another slot is reported instead of called, since calling through
            // the wrong slot would reach a different method.
            if (slot != m.slot) {
                "${m.iface}.${m.headerName}: slot $slot, expected ${m.slot}"
            } else null
        }
    }

    /**
     * Converts one interface's raw vtable byte offsets into slots. The
     * smallest offset must be slot 7, which gives the pointer size (4 or 8),
     * and every offset must be a multiple of that size.
     *
     * Returns an empty map for no offsets and null for offsets that do not
     * fit that layout.
     */
    fun slotsFromOffsets(offsets: Map<Pair<String, Int>, Int>): Map<Pair<String, Int>, Int>? {
        // With no offsets there is nothing to measure the pointer size from, so the result is
        // empty rather than null.
        val first = offsets.values.minOrNull() ?: return emptyMap()
        // A smallest offset that is zero, negative or not a multiple of 7 cannot be slot 7 for any
        // pointer size, so the layout is rejected.
        if (first <= 0 || first % 7 != 0) return null
        // For example, a smallest offset of 56 gives 8-byte pointers, and an offset of 80 then
        // maps to slot 10.
        val psize = first / 7
        if (psize != 4 && psize != 8) return null
        // One stray offset rejects the whole table, because dividing it would give a fractional
        // slot.
        if (offsets.values.any { it % psize != 0 }) return null
        return offsets.mapValues { (_, offset) -> offset / psize }
    }
}
