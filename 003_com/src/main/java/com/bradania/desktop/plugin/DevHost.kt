package com.bradania.desktop.plugin

import java.io.File
import java.net.InetAddress

public object DevHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val store = PairedDevices(
            File(File(System.getProperty("java.io.tmpdir")), "bradania-devhost-paired.json")
        )
        val host = LanHost(store)
        ServiceRegistry.install(TranslatePlugin())
        // Loopback unless BRADANIA_DEVHOST_LAN=on asks for the first LAN candidate.
        val dev = System.getenv("BRADANIA_DEVHOST_LAN") == "on"
        // With no LAN candidate this falls back to loopback even when LAN was asked for.
        val network = if (dev) HostNetworks.candidates().firstOrNull() else null
        val address: InetAddress = network?.address ?: InetAddress.getLoopbackAddress()
        // Port 0 lets the system pick a free port; the printed port is the one start returns.
        val port = host.start(address, 0, announce = network != null)

        // Opens a fresh pairing window and prints its code, again every 100 seconds.
        while (true) {
            store.openWindow()
            // If no window is shown, the loop goes straight back to opening another one and does
            // not sleep.
            val window = store.showDigits() ?: continue
            println("DEVHOST address=${address.hostAddress} port=$port code=${window.code}")
            System.out.flush()
            Thread.sleep(100_000)
        }
    }
}
