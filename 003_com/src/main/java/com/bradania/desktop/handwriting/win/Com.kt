/*
 * Callers create objects through these handles and then invoke their methods by vtable slot with
 * call, using descriptors built by hr and checking the returned HRESULT ints with failed. Memory
 * the native side only reads (GUIDs, wide strings, VARIANT structs) is allocated in the caller's
 * Arena. SAFEARRAYs and BSTRs are allocated by COM and must go back through clear or takeBstr.
 */
package com.bradania.desktop.handwriting.win

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * The small COM host the Windows engines call through: ole32/oleaut32 entry points, raw vtable
 * calls on interface pointers, GUIDs, BSTRs and VARIANTs, over java.lang.foreign.
 *
 * The system libraries are looked up on first use; off Windows that first use throws, which the
 * callers treat as an unavailable engine.
 */
object Com {

    private val linker: Linker = Linker.nativeLinker()
    /**
     * Libraries are loaded into the global arena, so they stay mapped for the whole process; where
     * a library cannot be found, libraryLookup throws on the first access to a handle that needs
     * it.
     */
    private val ole32: SymbolLookup by lazy { SymbolLookup.libraryLookup("ole32", Arena.global()) }
    private val oleaut32: SymbolLookup by lazy { SymbolLookup.libraryLookup("oleaut32", Arena.global()) }

    /** Pointer argument. */
    val p: ValueLayout = ValueLayout.ADDRESS
    /** 32-bit integer argument. */
    val i: ValueLayout = ValueLayout.JAVA_INT
    /** A VARIANT passed by value (x64: vt, three reserved words, 16 bytes of data). */
    val v: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_SHORT.withName("vt"),
        MemoryLayout.paddingLayout(6),
        ValueLayout.JAVA_LONG.withName("data0"),
        ValueLayout.JAVA_LONG.withName("data1"),
    )

    /**
     * VARTYPE codes for SAFEARRAY elements; VT_ARRAY is a flag bit OR-ed onto an element type, so
     * VT_ARRAY or VT_I4 is 0x2003.
     */
    private const val VT_I2 = 2
    private const val VT_I4 = 3
    private const val VT_UI2 = 18
    private const val VT_UI4 = 19
    private const val VT_INT = 22
    private const val VT_UINT = 23
    private const val VT_ARRAY = 0x2000

    /**
     * A missing export surfaces as UnsatisfiedLinkError naming the function.
     */
    private fun handle(lib: SymbolLookup, name: String, descriptor: FunctionDescriptor): MethodHandle =
        linker.downcallHandle(lib.find(name).orElseThrow { UnsatisfiedLinkError(name) }, descriptor)

    /**
     * Every entry point is linked lazily, so touching Com alone loads neither DLL.
     */
    val coInitializeEx: MethodHandle by lazy {
        handle(ole32, "CoInitializeEx", FunctionDescriptor.of(ValueLayout.JAVA_INT, p, i))
    }
    val coUninitialize: MethodHandle by lazy {
        handle(ole32, "CoUninitialize", FunctionDescriptor.ofVoid())
    }
    val coCreateInstance: MethodHandle by lazy {
        // CoCreateInstance writes the new interface pointer into its last argument, which
        // pointerIn reads.
        handle(ole32, "CoCreateInstance", FunctionDescriptor.of(ValueLayout.JAVA_INT, p, p, i, p, p))
    }
    val loadRegTypeLib: MethodHandle by lazy {
        handle(
            oleaut32, "LoadRegTypeLib",
            FunctionDescriptor.of(ValueLayout.JAVA_INT, p, ValueLayout.JAVA_SHORT, ValueLayout.JAVA_SHORT, i, p),
        )
    }
    val loadTypeLibEx: MethodHandle by lazy {
        handle(oleaut32, "LoadTypeLibEx", FunctionDescriptor.of(ValueLayout.JAVA_INT, p, i, p))
    }
    private val sysStringLen by lazy { handle(oleaut32, "SysStringLen", FunctionDescriptor.of(i, p)) }
    private val sysFreeString by lazy { handle(oleaut32, "SysFreeString", FunctionDescriptor.ofVoid(p)) }
    private val variantClear by lazy { handle(oleaut32, "VariantClear", FunctionDescriptor.of(i, p)) }
    /**
     * Arguments are the element VARTYPE, the lower bound and the element count; the result is the
     * SAFEARRAY pointer, or NULL.
     */
    private val safeArrayCreateVector by lazy {
        handle(oleaut32, "SafeArrayCreateVector", FunctionDescriptor.of(p, ValueLayout.JAVA_SHORT, i, i))
    }
    /**
     * AccessData locks the array and writes its data pointer to the out slot; each successful call
     * below is paired with UnaccessData in a finally block.
     */
    private val safeArrayAccessData by lazy { handle(oleaut32, "SafeArrayAccessData", FunctionDescriptor.of(i, p, p)) }
    private val safeArrayUnaccessData by lazy { handle(oleaut32, "SafeArrayUnaccessData", FunctionDescriptor.of(i, p)) }
    private val safeArrayGetLBound by lazy { handle(oleaut32, "SafeArrayGetLBound", FunctionDescriptor.of(i, p, i, p)) }
    private val safeArrayGetUBound by lazy { handle(oleaut32, "SafeArrayGetUBound", FunctionDescriptor.of(i, p, i, p)) }

    /** A failed HRESULT has the severity bit set. */
    fun failed(hr: Int): Boolean = hr < 0

    /**
     * Formats the two's-complement bits as eight uppercase hex digits, so -1 prints as 0xFFFFFFFF.
     */
    fun hex(hr: Int): String = "0x%08X".format(hr)

    /** The descriptor of a vtable method returning an HRESULT; `this` comes first. */
    fun hr(vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, *args)

    /** Calls vtable [slot] of the interface pointer [self]; [descriptor] includes `this`. */
    fun call(self: MemorySegment, slot: Int, descriptor: FunctionDescriptor, vararg args: Any?): Any? {
        // The interface pointer arrives with zero size; widening it to one address lets its first
        // word, the vtable pointer, be read.
        val obj = self.reinterpret(ValueLayout.ADDRESS.byteSize())
        // The vtable is sized to exactly slot + 1 entries so entry [slot] is in bounds; on 64-bit,
        // slot 2 spans 24 bytes and the entry sits at offset 16.
        val vtable = obj.get(ValueLayout.ADDRESS, 0).reinterpret((slot + 1) * ValueLayout.ADDRESS.byteSize())
        val fn = vtable.getAtIndex(ValueLayout.ADDRESS, slot.toLong())
        // A new downcall handle is linked on every call, and [self] is prepended as the this
        // argument that hr puts first in the descriptor.
        return linker.downcallHandle(fn, descriptor).invokeWithArguments(listOf(self, *args))
    }

    /** IUnknown::Release. */
    fun release(self: MemorySegment): Int =
        call(self, 2, FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)) as Int

    /** The pointer stored in the out-parameter [out], or null for NULL. */
    fun pointerIn(out: MemorySegment): MemorySegment? {
        val pointer = out.get(ValueLayout.ADDRESS, 0)
        return if (pointer.address() == 0L) null else pointer
    }

    /** A GUID struct from its registry form ("7D868ACD-1A5D-4A47-A247-F39741353012"). */
    fun guid(arena: Arena, text: String): MemorySegment {
        // Braces are optional and dashes are dropped; anything but 32 remaining characters fails
        // the require.
        val hex = text.trim('{', '}').replace("-", "")
        require(hex.length == 32) { "not a GUID: $text" }
        val g = arena.allocate(16, 4)
        // Eight hex digits can exceed Int.MAX_VALUE when the first digit is 8 to F, so the group
        // is parsed as a Long and then narrowed.
        g.set(ValueLayout.JAVA_INT_UNALIGNED, 0, hex.substring(0, 8).toLong(16).toInt())
        // Groups above 7FFF would not parse as Short, so they go through toInt(16) first.
        g.set(ValueLayout.JAVA_SHORT_UNALIGNED, 4, hex.substring(8, 12).toInt(16).toShort())
        g.set(ValueLayout.JAVA_SHORT_UNALIGNED, 6, hex.substring(12, 16).toInt(16).toShort())
        // The last eight bytes are stored in written order, two hex digits per byte.
        for (k in 0 until 8) {
            g.set(ValueLayout.JAVA_BYTE, 8L + k, hex.substring(16 + 2 * k, 18 + 2 * k).toInt(16).toByte())
        }
        return g
    }

    /** A NUL-terminated UTF-16 string (LPCWSTR). */
    fun wide(arena: Arena, text: String): MemorySegment {
        // Two bytes per UTF-16 unit plus the NUL, so "ab" takes 6 bytes; the memory belongs to
        // [arena] and must outlive the native call.
        val s = arena.allocate((text.length + 1) * 2L, 2)
        text.forEachIndexed { k, c -> s.set(ValueLayout.JAVA_CHAR_UNALIGNED, k * 2L, c) }
        s.set(ValueLayout.JAVA_CHAR_UNALIGNED, text.length * 2L, 0.toChar())
        return s
    }

    /** Reads a BSTR and frees it. */
    fun takeBstr(bstr: MemorySegment): String {
        try {
            // SysStringLen counts characters, not bytes, so the segment is widened to length * 2.
            val length = sysStringLen.invokeWithArguments(bstr) as Int
            val chars = bstr.reinterpret(length * 2L)
            return String(CharArray(length) { k -> chars.get(ValueLayout.JAVA_CHAR_UNALIGNED, k * 2L) })
        } finally {
            // Freed even if reading throws, so the caller must not use [bstr] afterwards.
            sysFreeString.invokeWithArguments(bstr)
        }
    }

    /** A VT_EMPTY VARIANT. */
    fun emptyVariant(arena: Arena): MemorySegment = arena.allocate(v)

    /** A VARIANT holding a one-dimensional VT_I4 SAFEARRAY of [values]; free it with [clear]. */
    fun int32ArrayVariant(arena: Arena, values: IntArray): MemorySegment {
        // The array has lower bound 0 and values.size VT_I4 elements, and COM allocates it rather
        // than [arena].
        val array = safeArrayCreateVector.invokeWithArguments(VT_I4.toShort(), 0, values.size) as MemorySegment
        if (array.address() == 0L) throw ComException(0, "SafeArrayCreateVector (null)")
        val data = arena.allocate(ValueLayout.ADDRESS)
        (safeArrayAccessData.invokeWithArguments(array, data) as Int).orThrow("SafeArrayAccessData")
        try {
            MemorySegment.copy(values, 0, data.get(ValueLayout.ADDRESS, 0).reinterpret(values.size * 4L),
                ValueLayout.JAVA_INT_UNALIGNED, 0, values.size)
        } finally {
            // Unlocking in finally keeps the lock balanced even if the copy throws.
            safeArrayUnaccessData.invokeWithArguments(array)
        }
        val variant = arena.allocate(v)
        // vt at offset 0 gets VT_ARRAY | VT_I4 and the SAFEARRAY pointer goes in the first data
        // word at offset 8, as laid out in v.
        variant.set(ValueLayout.JAVA_SHORT, 0, (VT_ARRAY or VT_I4).toShort())
        variant.set(ValueLayout.ADDRESS, 8, array)
        return variant
    }

    /** The integers of a VARIANT that holds a one-dimensional SAFEARRAY of 16- or 32-bit integers. */
    fun readIntegers(variant: MemorySegment, arena: Arena): List<Int> {
        // vt is read unsigned so the flag bits test correctly.
        val vt = variant.get(ValueLayout.JAVA_SHORT, 0).toInt() and 0xFFFF
        // Anything that is not an array, VT_EMPTY included, gives an empty list rather than an
        // error.
        if (vt and VT_ARRAY == 0) return emptyList()
        val array = variant.get(ValueLayout.ADDRESS, 8)
        if (array.address() == 0L) return emptyList()
        // One int slot serves both bound calls; the lower bound is copied out before the upper
        // bound overwrites it.
        val bound = arena.allocate(ValueLayout.JAVA_INT)
        (safeArrayGetLBound.invokeWithArguments(array, 1, bound) as Int).orThrow("SafeArrayGetLBound")
        val lower = bound.get(ValueLayout.JAVA_INT, 0)
        (safeArrayGetUBound.invokeWithArguments(array, 1, bound) as Int).orThrow("SafeArrayGetUBound")
        // Bounds are inclusive: lower 0 and upper 4 give 5; an empty array reports upper below
        // lower, and the coercion keeps count at 0.
        val count = (bound.get(ValueLayout.JAVA_INT, 0) - lower + 1).coerceAtLeast(0)
        // Masking with 0xFFF drops VT_ARRAY and the other flag bits, so 0x2003 becomes 3 and is
        // read as 4-byte ints; any other element type gives an empty list.
        val width = when (vt and 0xFFF) {
            VT_I2, VT_UI2 -> 2L
            VT_I4, VT_UI4, VT_INT, VT_UINT -> 4L
            else -> return emptyList()
        }
        val data = arena.allocate(ValueLayout.ADDRESS)
        (safeArrayAccessData.invokeWithArguments(array, data) as Int).orThrow("SafeArrayAccessData")
        try {
            // Widened to count * width bytes so every element read stays in bounds.
            val items = data.get(ValueLayout.ADDRESS, 0).reinterpret(count * width)
            // 16-bit elements are widened with toInt, which sign-extends them.
            return List(count) { k ->
                if (width == 2L) items.get(ValueLayout.JAVA_SHORT_UNALIGNED, k * 2L).toInt()
                else items.get(ValueLayout.JAVA_INT_UNALIGNED, k * 4L)
            }
        } finally {
            safeArrayUnaccessData.invokeWithArguments(array)
        }
    }

    /** VariantClear: frees what the VARIANT owns and leaves it VT_EMPTY. */
    fun clear(variant: MemorySegment) {
        // The HRESULT of VariantClear is not passed back; afterwards the variant no longer owns
        // its SAFEARRAY.
        variantClear.invokeWithArguments(variant)
    }
}
