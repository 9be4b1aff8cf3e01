package com.bradania.mendeley.webdav

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.bradania.mendeley.mendeley.AccountStore

import org.json.JSONObject

/**
 * The WebDAV target for remote PDFs, stored per profile.
 *
 * The password never goes into these prefs; it only ever touches the
 * separate `passwords` store.
 */
class WebDavSettings(
  private val prefs: SharedPreferences,
  private val passwords: Passwords,
) {

  /** Where the WebDAV password is kept, apart from the plain prefs. */
  interface Passwords {
    fun get(): String?
    fun set(value: String?)
  }

  /** The configured server, or null before setup / after removal. */
  val server: ServerUrl?
    get() {
      // The URL is re-parsed on every read, so a stored value that no longer parses reads as "not
      // configured" rather than failing.
      val url = prefs.getString(KEY_URL, null) ?: return null
      // An unknown or missing scheme also makes the whole server null.
      val scheme = ServerUrl.Scheme.entries
        .firstOrNull { it.wire == prefs.getString(KEY_SCHEME, null) }
        ?: return null
      return (ServerUrl.parse(scheme, url) as? ServerUrl.Parse.Ok)?.server
    }

  val isConfigured: Boolean get() = server != null

  val username: String get() = prefs.getString(KEY_USERNAME, null).orEmpty()

  val password: String get() = passwords.get().orEmpty()

  val credentials: WebDavCredentials get() = WebDavCredentials(username, password)

  /** Wall-clock millis of the last successful contact; null until verified. */
  val verifiedAt: Long?
    get() = prefs.getLong(KEY_VERIFIED_AT, 0L).takeIf { it > 0L }

  /**
   * Store a configuration. A changed server invalidates the folder the user
   * last browsed into and the remembered sources.
   *
   * @return whether the server changed.
   */
  fun save(server: ServerUrl, username: String, password: String): Boolean {
    // This compares against the stored values before anything is written, so the prefs edit and
    // the return value both see the old configuration.
    val serverChanged = server != this.server
    // An unset username or password reads as "", so saving empty credentials over nothing does not
    // count as a change.
    val credentialsChanged = username != this.username || password != this.password
    prefs.edit {
      if (serverChanged) {
        remove(KEY_LAST_FOLDER)
        remove(KEY_SOURCES)
      }
      // A changed server or changed credentials resets the verification:
      // the user must re-test with the current values.
      if (serverChanged || credentialsChanged) remove(KEY_VERIFIED_AT)
      putString(KEY_SCHEME, server.scheme.wire)
      putString(KEY_URL, server.url)
      putString(KEY_USERNAME, username)
    }
    // The password goes to its own store after the prefs are committed, so it never reaches these
    // prefs.
    passwords.set(password)
    return serverChanged
  }

  fun markVerified(at: Long = System.currentTimeMillis()) {
    prefs.edit { putLong(KEY_VERIFIED_AT, at) }
  }

  fun remove() {
    // Clearing drops the sources, the last folder and the verification together with the server.
    prefs.edit { clear() }
    passwords.set(null)
  }

  var lastFolder: String?
    get() = prefs.getString(KEY_LAST_FOLDER, null)
    set(path) = prefs.edit { if (path == null) remove(KEY_LAST_FOLDER) else putString(KEY_LAST_FOLDER, path) }

  /** What we know about the remote PDF backing one local file. */
  class Source(
    val path: String,
    val etag: String?,
    val modified: Long?,
    val size: Long?,
    /** The local copy this source describes or produced. */
    val file: String,
    /** Wall-clock millis we last touched this source — for bounded pruning. */
    val at: Long,
  ) {
    /**
     * Only whether an etag exists is shown, so paths and file names stay out of logs.
     */
    override fun toString(): String = "Source(etag=${etag != null})"
  }

  /** The source remembered under [key], or null when there is none. */
  fun source(key: String): Source? {
    // A missing or non-object entry yields null, but an entry without "path" or "file" throws.
    val o = sources().optJSONObject(key) ?: return null
    return Source(
      path = o.getString("path"),
      etag = o.stringOrNull("etag"),
      modified = o.longOrNull("modified"),
      size = o.longOrNull("size"),
      file = o.getString("file"),
      at = o.optLong("at"),
    )
  }

  /**
   * Remember where a local file came from.
   *
   * Bounded: beyond [MAX_SOURCES] the least-recently-touched sources are
   * dropped.
   */
  fun rememberSource(key: String, source: Source) {
    val all = sources()
    all.put(
      key,
      JSONObject()
        .put("path", source.path)
        .putOpt("etag", source.etag)
        .putOpt("modified", source.modified)
        .putOpt("size", source.size)
        .put("file", source.file)
        .put("at", source.at),
    )
    val keys = all.keys().asSequence().toList()
    if (keys.size > MAX_SOURCES) {
      // Sorting by "at" puts the oldest first; 0 counts as oldest, so entries with no "at" go
      // before any stamped one. With 203 entries, the 3 oldest are dropped. The entry just added
      // can be among them if its stamp is older.
      keys.sortedBy { all.getJSONObject(it).optLong("at") }
        .take(keys.size - MAX_SOURCES)
        .forEach { all.remove(it) }
    }
    prefs.edit { putString(KEY_SOURCES, all.toString()) }
  }

  fun forgetSource(key: String) {
    val all = sources()
    // The prefs are rewritten only when the key was actually present.
    if (all.remove(key) != null) prefs.edit { putString(KEY_SOURCES, all.toString()) }
  }

  // Unreadable stored JSON counts as no sources.
  private fun sources(): JSONObject =
    prefs.getString(KEY_SOURCES, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

  /**
   * This relies on ServerUrl's own toString for what it shows.
   */
  override fun toString(): String = "WebDavSettings(${server ?: "none"})"

  companion object {
    const val PREFS = "webdav"

    /** Upper bound on remembered sources. */
    const val MAX_SOURCES = 200

    /** @see AccountStore.prefsName */
    fun forAccount(context: Context, profileId: String): WebDavSettings =
      WebDavSettings(
        prefs = context.applicationContext
          .getSharedPreferences(AccountStore.prefsName(PREFS, profileId), Context.MODE_PRIVATE),
        passwords = object : Passwords {
          override fun get(): String? = AccountStore.webDavPassword(profileId)
          override fun set(value: String?) = AccountStore.setWebDavPassword(profileId, value)
        },
      )

    private const val KEY_SCHEME = "scheme"
    private const val KEY_URL = "url"
    private const val KEY_USERNAME = "username"
    private const val KEY_VERIFIED_AT = "verifiedAt"
    private const val KEY_LAST_FOLDER = "lastFolder"
    private const val KEY_SOURCES = "sources"

    // Never the password, never the server address.
    fun diagnosticsLine(server: ServerUrl?): String =
      server?.let { "configured (${it.kind.wire})" } ?: "not configured"

    private fun JSONObject.stringOrNull(name: String) = if (isNull(name)) null else getString(name)

    /**
     * A missing key and an explicit JSON null both read as null here.
     */
    private fun JSONObject.longOrNull(name: String) = if (isNull(name)) null else getLong(name)
  }
}
