/*
 * Serves published bytes by exact path, records diagnostics reports whose base64 zip holds at
 * least one entry, and keeps doorbell rooms keyed by a 64-character name, all in memory. A stored
 * report's `zip` is replaced by its entry names, and a random six-character receipt drawn from
 * RECEIPT_LETTERS is added. A new `up` on a room drops that room's earlier `down`.
 */
package com.bradania.stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Stand-in for the app's smaller sites:
 *
 * - published files (`/updates/…` the update feed, `/downloads/…` the update artifacts,
 *   `/catalog/…` the family product catalogue): served as they were given, from a folder
 *   ([publishFolder], `-Dbradania.stubs.files` when started by hand) or a test's [publish]; nothing
 *   is made up, an unknown path is a 404;
 * - the diagnostics inbox (`/inbox/api/diagnostics`): takes a JSON report whose `zip` field is a
 *   base64 zip, keeps it ([received]) and answers a receipt `R-XXXXXX`; a body that is not such a
 *   report is refused (400);
 * - the doorbell (`/api/doorbell`): rooms of sealed messages, `POST {room, up}` rings (and clears an
 *   old answer), `POST {room, down}` answers, `GET ?room=` reads the room (404 when empty).
 */
class SiteStandIn {
    private val random = SecureRandom()
    private val published = HashMap<String, ByteArray>()
    private val reports = ArrayList<JSONObject>()
    private val rooms = HashMap<String, JSONObject>()

    // ---- Test-side calls ----------------------------------------------------------------------

    /** Serves [bytes] at [path] (e.g. `/updates/api/app-update`). */
    @Synchronized
    fun publish(path: String, bytes: ByteArray) {
        published["/" + path.trim('/')] = bytes
    }

    /** Serves every file under [folder] at its path relative to the folder. */
    fun publishFolder(folder: File) {
        folder.walkTopDown().filter { it.isFile }.forEach { publish(it.relativeTo(folder).invariantSeparatorsPath, it.readBytes()) }
    }

    /** The diagnostic reports received so far (their fields; `zip` holds the entry names). */
    @Synchronized
    fun received(): List<JSONObject> = reports.map { JSONObject(it.toString()) }

    // ---- Published files ------------------------------------------------------------------------

    @Synchronized
    fun files(call: Call) {
        if (call.method != "GET" && call.method != "HEAD") throw Refusal(405, "GET only\n")
        val bytes = published[call.path] ?: throw Refusal(404, "nothing published at ${call.path}\n")
        val type = if (call.path.endsWith(".json") || call.path.endsWith("/app-update")) "application/json" else "application/octet-stream"
        call.text(200, type, bytes)
    }

    // ---- Diagnostics inbox ------------------------------------------------------------------------

    fun inbox(call: Call) {
        if (call.method != "POST") throw Refusal(405, "POST only\n")
        val report = call.jsonObject()
        val zip = runCatching { Base64.getDecoder().decode(report.getString("zip")) }.getOrNull()
            ?: throw Refusal(400, "zip missing or not base64\n")
        val entries = ArrayList<String>()
        ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            while (true) entries += (input.nextEntry ?: break).name
        }
        if (entries.isEmpty()) throw Refusal(400, "zip holds nothing\n")
        val receipt = "R-" + (1..6).map { RECEIPT_LETTERS[random.nextInt(RECEIPT_LETTERS.length)] }.joinToString("")
        synchronized(this) { reports += report.put("zip", entries).put("receipt", receipt) }
        call.json(200, JSONObject().put("receipt", receipt))
    }

    // ---- Doorbell ----------------------------------------------------------------------------------

    @Synchronized
    fun doorbell(call: Call) {
        when (call.method) {
            "GET" -> {
                val room = rooms[call.param("room") ?: throw Refusal(400, "room missing\n")] ?: throw Refusal(404, "empty room\n")
                call.json(200, room)
            }
            "POST" -> {
                val body = call.jsonObject()
                val name = body.optString("room").takeIf { it.length == 64 } ?: throw Refusal(400, "room must be 64 characters\n")
                val room = rooms.getOrPut(name) { JSONObject() }
                val now = java.time.Instant.now().toString()
                when {
                    body.has("up") -> room.put("up", body.getString("up")).put("upAt", now).also { it.remove("down"); it.remove("downAt") }
                    body.has("down") -> room.put("down", body.getString("down")).put("downAt", now)
                    else -> throw Refusal(400, "up or down missing\n")
                }
                call.json(200, JSONObject().put("ok", true))
            }
            else -> throw Refusal(405, "GET or POST\n")
        }
    }

    private companion object {
        /** The receipt alphabet the app accepts (no I, L, O, U, 0 or 1). */
        const val RECEIPT_LETTERS = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
