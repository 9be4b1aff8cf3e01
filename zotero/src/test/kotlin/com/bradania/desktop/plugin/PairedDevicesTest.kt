package com.bradania.desktop.plugin

import android.content.PreferenceSealer
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.update.AppUpdateInfo
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONArray
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Loading the paired-devices file. */
class PairedDevicesTest {

    private val sealer = object : PreferenceSealer {
        override fun seal(plain: String): String = HEADER + plain
        override fun open(sealed: String): String? = sealed.removePrefix(HEADER)
    }

    @Test
    fun anEntryThatDoesNotReadLeavesTheOtherDevicesPaired() {
        val file = File(Files.createTempDirectory("paired").toFile(), "paired-devices.json")
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        file.writeText(
            JSONArray()
                .put(JSONObject().put("id", "phone").put("name", "Phone").put("key", key))
                // No name: this entry alone cannot be read.
                .put(JSONObject().put("id", "tablet").put("key", key))
                .toString(),
        )
        assertEquals(listOf("phone"), PairedDevices(file, sealer).all().map { it.id })
        // Forgetting another device writes the file again; the phone's key is still in it.
        PairedDevices(file, sealer).forget("tablet")
        assertEquals(listOf("phone"), PairedDevices(file, sealer).all().map { it.id })
    }

    @Test
    fun aRequestsStopBelowThisBuildDoesNotHoldTheWakeHelper() {
        // The update site stops requests for installs below this very build, so not this one.
        PluginHost.remoteInfo = { AppUpdateInfo(translationRequestsOff = BuildConfig.VERSION_NAME) }
        try {
            PluginHost.setWakeHelper(true)
            PluginHost.apply()
            assertEquals(HostPlan.Held.NOT_PAIRED, PluginHost.plan.wakeHeld)
        } finally {
            PluginHost.resetForTests()
        }
    }

    @Test
    fun aDesktopThatCannotBeReachedIsNotReportedAsAWrongCode() = runBlocking {
        // A port that was free a moment ago: nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        val helper = WakeHelper(File(Files.createTempDirectory("wake").toFile(), "wake-helper.json"), sealer)
        assertEquals(WakeHelper.Paired.NETWORK, helper.pair(WakeHelper.Found("pc", "127.0.0.1", port), "123456", "Laptop"))
    }

    private companion object {
        const val HEADER = "bradania-sealed-v1"
    }
}
