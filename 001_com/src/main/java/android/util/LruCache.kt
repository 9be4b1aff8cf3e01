package android.util

// Host pure-Kotlin LruCache standing in for `android.util.LruCache`.
//
// The accounting size is the sum of [sizeOf] over entries; [put] inserts, accounts the
// size delta, then evicts from the eldest end while size > maxSize. Access order is
// maintained so the eldest entry is the least-recently-used.
open class LruCache<K : Any, V : Any>(maxSize: Int) {

    private var maxSize: Int = maxSize
    /**
     * The true access-order flag makes get() move an entry to the tail, so iteration starts at the
     * least-recently-used entry.
     */
    private val map = LinkedHashMap<K, V>(0, 0.75f, true)
    private var size: Int = 0

    init {
        require(maxSize > 0) { "maxSize <= 0" }
    }

    operator fun get(key: K): V? = synchronized(this) { map[key] }

    fun put(key: K, value: V): V? {
        val previous: V?
        synchronized(this) {
            // The new value is counted before the old one is subtracted; replacing a size-3 value
            // with a size-5 one moves size by +5 then -3.
            size += safeSizeOf(key, value)
            previous = map.put(key, value)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
        }
        // Runs outside the lock, so another thread can act between insertion and eviction.
        trimToSize(maxSize)
        return previous
    }

    fun remove(key: K): V? =
        synchronized(this) {
            val previous = map.remove(key)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
            previous
        }

    /**
     * A limit of -1 stays below any size, including 0, so this removes every entry.
     */
    fun evictAll() = trimToSize(-1)

    fun size(): Int = synchronized(this) { size }

    fun maxSize(): Int = synchronized(this) { maxSize }

    fun resize(maxSize: Int) {
        require(maxSize > 0) { "maxSize <= 0" }
        synchronized(this) {
            this.maxSize = maxSize
        }
        trimToSize(maxSize)
    }

    fun trimToSize(maxSize: Int) {
        while (true) {
            synchronized(this) {
                // The map.isEmpty() check stops the loop if size stays positive with nothing left
                // to evict.
                if (size <= maxSize || map.isEmpty()) {
                    return
                }
                val toEvict = map.entries.iterator().next()
                map.remove(toEvict.key)
                // Uses sizeOf as it is now; if it changed since insertion, size can drift from the
                // true sum.
                size -= safeSizeOf(toEvict.key, toEvict.value)
            }
        }
    }

    /**
     * Defaults to counting entries; overrides must return a non-negative value, else put, remove
     * and trimToSize throw.
     */
    protected open fun sizeOf(key: K, value: V): Int = 1

    private fun safeSizeOf(key: K, value: V): Int {
        val result = sizeOf(key, value)
        check(result >= 0) { "Negative size: $key=$value" }
        return result
    }
}
