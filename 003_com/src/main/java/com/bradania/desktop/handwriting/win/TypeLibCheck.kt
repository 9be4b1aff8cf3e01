package com.bradania.desktop.handwriting.win

import com.bradania.desktop.handwriting.win.InkObjBinding.Iface
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Reads the [InkObjBinding] vtable-offset table from the Ink COM
 * type library (InkObj.dll).
 *
 * For each Ink interface it walks the type library to the
 * interface's `ITypeInfo`, enumerates its functions, and reads each
 * function's slot offset (`FUNCDESC.oVft`) plus its name and invocation
 * kind. The result is keyed by (member name, invocation kind).
 */
internal object TypeLibCheck {

    // ITypeLib slot.
    private const val TL_GET_TYPE_INFO_OF_GUID = 6
    // ITypeInfo slots.
    private const val TI_GET_TYPE_ATTR = 3
    private const val TI_GET_FUNC_DESC = 5
    private const val TI_GET_REF_TYPE_OF_IMPL_TYPE = 8
    private const val TI_GET_DOCUMENTATION = 12
    private const val TI_GET_REF_TYPE_INFO = 14
    private const val TI_RELEASE_TYPE_ATTR = 19
    private const val TI_RELEASE_FUNC_DESC = 20

    // x64 struct offsets:
    // TypeAttr { typekind @44, cFuncs @48 };
    // FuncDesc { memid @0, invkind @28, oVft @40 }.
    private const val TYPEATTR_TYPEKIND = 44L
    private const val TYPEATTR_CFUNCS = 48L
    private const val FUNCDESC_MEMID = 0L
    private const val FUNCDESC_INVKIND = 28L
    private const val FUNCDESC_OVFT = 40L

    private const val TKIND_DISPATCH = 4 // TYPEKIND: a dual interface walks to its dispinterface part
    private const val REGKIND_NONE = 2 // LoadTypeLibEx regkind: load the file without registering it

    /** Reads every [InkObjBinding.Iface]'s offset table from the Ink
     *  type library. A dual interface is walked from its dispinterface
     *  part to its vtable part. */
    fun read(arena: Arena): Map<InkObjBinding.Iface, Map<Pair<String, Int>, Int>> {
        val lib = load(arena)
        return try {
            // Every interface is read before the library is released; one failing interface aborts
            // the whole read and the finally still releases lib.
            Iface.entries.associateWith { offsets(lib, it, arena) }
        } finally {
            Com.release(lib)
        }
    }

    /** Loads the type library from the registered Ink typelib GUID,
     *  falling back to loading InkObj.dll by path if the registration
     *  lookup fails (e.g. the typelib entry is not registered). */
    private fun load(arena: Arena): MemorySegment {
        val out = arena.allocate(ValueLayout.ADDRESS)
        // LoadRegTypeLib(guid, 1, 0, LANG_NEUTRAL, &lib)
        val r = Com.loadRegTypeLib.invokeWithArguments(
            Com.guid(arena, "7D868ACD-1A5D-4A47-A247-F39741353012"),
            1.toShort(), 0.toShort(), 0, out,
        ) as Int
        // Any failed registration lookup, or a null library pointer, falls through to loading the
        // file by path.
        if (!Com.failed(r)) Com.pointerIn(out)?.let { return it }
        // LoadTypeLibEx(%CommonProgramFiles%\microsoft shared\ink\InkObj.dll, REGKIND_NONE)
        val root = System.getenv("CommonProgramFiles") ?: "C:\\Program Files\\Common Files"
        val path = "$root\\microsoft shared\\ink\\InkObj.dll"
        val r2 = Com.loadTypeLibEx.invokeWithArguments(Com.wide(arena, path), REGKIND_NONE, out) as Int
        // The failure message carries both HRESULTs so either load path can be traced.
        orThrow(r2, "LoadRegTypeLib ${Com.hex(r)}, LoadTypeLibEx")
        return Com.pointerIn(out) ?: throw ComException(r2, "LoadTypeLibEx (null)")
    }

    private fun offsets(
        lib: MemorySegment,
        iface: Iface,
        arena: Arena,
    ): Map<Pair<String, Int>, Int> {
        val out = arena.allocate(ValueLayout.ADDRESS)
        orThrow(
            Com.call(lib, TL_GET_TYPE_INFO_OF_GUID, Com.hr(Com.p, Com.p), Com.guid(arena, iface.iid), out) as Int,
            "GetTypeInfoOfGuid $iface",
        )
        var info = Com.pointerIn(out) ?: throw ComException(0, "GetTypeInfoOfGuid $iface (null)")
        try {
            // A dual interface enumerates from its dispinterface part;
            // hop to the real IInk* part so the oVft slots are vtable
            // offsets. The vtable interfaces need no hop.
            if (typeKind(info, arena) == TKIND_DISPATCH) {
                val href = arena.allocate(ValueLayout.JAVA_INT)
                // Index -1 asks a dispinterface for the interface it pairs with; if the call fails
                // the dispinterface part is kept as it is.
                val hres = Com.call(info, TI_GET_REF_TYPE_OF_IMPL_TYPE, Com.hr(Com.i, Com.p), -1, href) as Int
                if (!Com.failed(hres)) {
                    val ref = arena.allocate(ValueLayout.ADDRESS)
                    orThrow(
                        Com.call(info, TI_GET_REF_TYPE_INFO, Com.hr(Com.i, Com.p), href.get(ValueLayout.JAVA_INT, 0), ref) as Int,
                        "GetRefTypeInfo $iface",
                    )
                    val resolved = Com.pointerIn(ref) ?: throw ComException(0, "GetRefTypeInfo $iface (null)")
                    // The dispinterface info is released only after the vtable part is in hand,
                    // and info is reassigned so the outer finally releases whichever one is
                    // current.
                    Com.release(info)
                    info = resolved
                }
            }
            val result = HashMap<Pair<String, Int>, Int>()
            for (i in 0 until funcCount(info, arena)) {
                val fp = arena.allocate(ValueLayout.ADDRESS)
                val fr = Com.call(info, TI_GET_FUNC_DESC, Com.hr(Com.i, Com.p), i, fp) as Int
                orThrow(fr, "GetFuncDesc $iface #$i")
                // The 42-byte view covers oVft at offset 40 plus its two bytes; a null FUNCDESC
                // pointer skips that function rather than failing the walk.
                val fd = (Com.pointerIn(fp) ?: continue).reinterpret(42)
                try {
                    val memid = fd.get(ValueLayout.JAVA_INT, FUNCDESC_MEMID)
                    val kind = fd.get(ValueLayout.JAVA_INT, FUNCDESC_INVKIND)
                    // oVft is a signed short byte offset into the vtable, so on x64 slot n reads
                    // as n * 8, e.g. slot 7 gives 56.
                    val ovft = fd.get(ValueLayout.JAVA_SHORT, FUNCDESC_OVFT).toInt()
                    // A member whose name cannot be read is dropped; the descriptor is still
                    // released by the finally block below because continue leaves through it.
                    result[(memberName(info, memid, arena) ?: continue) to kind] = ovft
                } finally {
                    // The FUNCDESC belongs to the type info and must go back through
                    // ReleaseFuncDesc on the same info it came from, so this runs before info can
                    // be swapped or released.
                    Com.call(info, TI_RELEASE_FUNC_DESC, releaseDescriptor, fd)
                }
            }
            return result
        } finally {
            Com.release(info)
        }
    }

    /** The TypeAttr is owned by the type info and is handed back
     *  explicitly via ITypeInfo::ReleaseTypeAttr (vtbl 19). */
    private fun typeKind(info: MemorySegment, arena: Arena): Int =
        withTypeAttr(info, arena) { it.get(ValueLayout.JAVA_INT, TYPEATTR_TYPEKIND) }

    private fun funcCount(info: MemorySegment, arena: Arena): Int =
        withTypeAttr(info, arena) { it.get(ValueLayout.JAVA_SHORT, TYPEATTR_CFUNCS).toInt() and 0xffff }

    private fun <T> withTypeAttr(info: MemorySegment, arena: Arena, read: (MemorySegment) -> T): T {
        val out = arena.allocate(ValueLayout.ADDRESS)
        orThrow(
            Com.call(info, TI_GET_TYPE_ATTR, Com.hr(Com.p), out) as Int,
            "GetTypeAttr",
        )
        val attr = Com.pointerIn(out) ?: throw ComException(0, "GetTypeAttr (null)")
        try {
            // 50 bytes reach the end of cFuncs at offset 48, the furthest field read here.
            return read(attr.reinterpret(50))
        } finally {
            // Runs even when read throws, so the TypeAttr never outlives this call.
            Com.call(info, TI_RELEASE_TYPE_ATTR, releaseDescriptor, attr)
        }
    }

    private fun memberName(info: MemorySegment, memid: Int, arena: Arena): String? {
        val name = arena.allocate(ValueLayout.ADDRESS)
        val hr = Com.call(
            info, TI_GET_DOCUMENTATION, Com.hr(Com.i, Com.p, Com.p, Com.p, Com.p),
            memid, name, MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL,
        ) as Int
        // A failed lookup returns null rather than throwing, so one unnamed member does not abort
        // the table.
        if (Com.failed(hr)) return null
        // The returned BSTR is handed to takeBstr; a null name pointer yields null and the member
        // is skipped.
        return Com.pointerIn(name)?.let(Com::takeBstr)
    }

    /** The type info and the struct to release; void return. */
    private val releaseDescriptor: FunctionDescriptor =
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
}
