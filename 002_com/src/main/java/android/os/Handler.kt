/*
 * Ignores its looper and queues each posted runnable on the AWT event thread.
 */
package android.os

class Handler(@Suppress("UNUSED_PARAMETER") looper: Looper) {
    fun post(runnable: Runnable): Boolean { java.awt.EventQueue.invokeLater(runnable); return true }
}
