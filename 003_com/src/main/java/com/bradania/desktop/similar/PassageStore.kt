package com.bradania.desktop.similar

import android.content.Context
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.similar.VectorMath
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Statement
import java.util.PriorityQueue
import java.util.Properties

/**
 * On-disk store of extracted passages and their embedding vectors, kept in SQLite.
 *
 * Passage text and vectors are separate records: a text change drops exactly that passage's
 * vectors, and a model change drops only the vectors of other models.
 */
class PassageStore(private val file: File) {
  data class Passage(
    val blockId: String,
    val kind: String,
    val sectionPath: List<String>,
    val page: Int,
    val text: String
  )

  /** [rowId] is the passage's rowid, handed back to [storeVectors] with its vector */
  data class Pending(val rowId: Long, val text: String)

  data class Hit(
    val path: String,
    val blockId: String,
    val sectionPath: List<String>,
    val page: Int,
    val text: String,
    val score: Float
  )

  data class Counts(val papers: Int, val passages: Int, val embedded: Int)

  @Volatile private var schemaReady = false
  private val setupLock = Object()

  private fun connect(): Connection {
    file.parentFile?.mkdirs()
    val fresh = !file.isFile
    val properties = Properties().apply {
      // Transactions take the write lock as soon as they begin
      setProperty("transaction_mode", "IMMEDIATE")
    }
    val connection = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}", properties)
    connection.createStatement().use { statement ->
      statement.execute("PRAGMA busy_timeout = 10000")
      // Schema setup runs only until it has succeeded once, under the lock
      if (fresh || !schemaReady) synchronized(setupLock) { setUp(statement, fresh) }
      else statement.execute("PRAGMA synchronous = NORMAL")
    }
    return connection
  }

  private fun setUp(statement: Statement, fresh: Boolean) {
    // Another thread may have initialised while this one waited
    if (schemaReady && !fresh && file.isFile) {
      statement.execute("PRAGMA synchronous = NORMAL")
      return
    }
    statement.execute("PRAGMA journal_mode = WAL")
    statement.execute("PRAGMA synchronous = NORMAL")
    statement.executeUpdate("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)")

    val version = statement.executeQuery("SELECT value FROM meta WHERE key = 'schema'")
      .use { rs -> if (rs.next()) rs.getString(1) else null }
    // v1 kept vectors in the passages table, so they are moved into their own table.
    // Any other unrecognised version is dropped and rebuilt
    when (version) {
      "1" -> migrateFrom1(statement)
      SCHEMA_VERSION.toString() -> Unit
      null -> Unit
      else -> {
        // Vectors are dropped first, passages next and papers last, so nothing is left pointing at
        // a table that is already gone.
        statement.executeUpdate("DROP TABLE IF EXISTS vectors")
        statement.executeUpdate("DROP TABLE IF EXISTS passages")
        statement.executeUpdate("DROP TABLE IF EXISTS papers")
      }
    }

    statement.executeUpdate(
      "CREATE TABLE IF NOT EXISTS papers(path TEXT PRIMARY KEY, stamp TEXT NOT NULL, failed INTEGER NOT NULL DEFAULT 0)"
    )
    // Text and vectors are separate records; the passage rowid is the key the embedder hands back
    statement.executeUpdate(createPassages("passages"))
    statement.executeUpdate(CREATE_VECTORS)
    statement.executeUpdate(CREATE_VECTORS_INDEX)
    // Version 1 stamps the version inside its own migration, so nothing is written here once the
    // stamp is current.
    if (version != SCHEMA_VERSION.toString()) {
      statement.executeUpdate("INSERT OR REPLACE INTO meta(key, value) VALUES('schema', '${SCHEMA_VERSION}')")
    }
    schemaReady = true
  }

  /**
   * Moves the v1 vectors into their own table and rebuilds passages without them
   */
  private fun migrateFrom1(st: Statement) {
    val c = st.connection
    // The whole migration runs within one explicit transaction
    c.autoCommit = false
    try {
      st.executeUpdate(CREATE_VECTORS)
      st.executeUpdate(
        "INSERT OR REPLACE INTO vectors(path, block_id, model, vector) " +
          "SELECT path, block_id, model, vector FROM passages WHERE model IS NOT NULL AND vector IS NOT NULL"
      )
      val v2 = "passages_v2"
      st.executeUpdate(createPassages(v2))
      st.executeUpdate(
        "INSERT INTO $v2(path, block_id, ordinal, kind, section, page, text) " +
          "SELECT path, block_id, ordinal, kind, section, page, text FROM passages"
      )
      st.executeUpdate("DROP TABLE passages")
      // The old passages table is dropped before the rename, so the name passages is free for the
      // new table.
      st.executeUpdate("ALTER TABLE $v2 RENAME TO passages")
      st.executeUpdate(CREATE_VECTORS_INDEX)
      st.executeUpdate("INSERT OR REPLACE INTO meta(key, value) VALUES('schema', '${SCHEMA_VERSION}')")
      c.commit()
    } catch (e: SQLException) {
      c.rollback()
      throw e
    } finally {
      c.autoCommit = true
    }
  }

  private fun <T> db(block: (Connection) -> T): T = connect().use(block)

  fun stamps(): Map<String, String> = db { c ->
    c.createStatement().use { st ->
      st.executeQuery("SELECT path, stamp FROM papers").use { rs ->
        buildMap<String, String> {
          while (rs.next()) put(rs.getString(1), rs.getString(2))
        }
      }
    }
  }

  fun removePapers(paths: Collection<String>) {
    if (paths.isEmpty()) return
    db { c ->
      c.autoCommit = false
      // Keeps each statement under the bind-parameter limit
      paths.chunked(500).forEach { chunk ->
        val marks = chunk.joinToString(",") { "?" }
        // Vectors are deleted first and papers last, all within one commit, so a reader sees
        // either the whole paper or none of it.
        for (table in listOf("vectors", "passages", "papers")) {
          c.prepareStatement("DELETE FROM $table WHERE path IN ($marks)").use { st ->
            chunk.forEachIndexed { i, p -> st.setString(i + 1, p) }
            st.executeUpdate()
          }
        }
      }
      c.commit()
    }
  }

  /**
   * Record a paper's passages and drop whatever vector no longer has text to match.
   *
   * Only passages whose text actually changed, or that are gone, lose their vectors, so an
   * unchanged passage is not embedded again.
   */
  fun replacePaper(path: String, stamp: String, passages: List<Passage>) {
    db { c ->
      c.autoCommit = false

      val kept = HashMap<String, String>()
      c.prepareStatement("SELECT block_id, text FROM passages WHERE path = ?").use { st ->
        st.setString(1, path)
        st.executeQuery().use { rs -> while (rs.next()) kept[rs.getString(1)] = rs.getString(2) }
      }

      // The passages are deleted and reinserted above every rowid in use, so their rowids change.
      // A rowid handed out by pending before this commit then matches nothing, and storeVectors
      // writes no vector for it.
      val top = c.createStatement().use { st ->
        st.executeQuery("SELECT coalesce(max(rowid), 0) FROM passages").use { rs -> if (rs.next()) rs.getLong(1) else 0L }
      }
      c.prepareStatement("DELETE FROM passages WHERE path = ?").use { st ->
        st.setString(1, path)
        st.executeUpdate()
      }

      val now = HashMap<String, String>()
      c.prepareStatement(
        "INSERT OR REPLACE INTO passages(path, block_id, ordinal, kind, section, page, text, rowid) " +
          "VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
      ).use { st ->
        passages.forEachIndexed { ordinal, p ->
          st.setString(1, path)
          st.setString(2, p.blockId)
          st.setInt(3, ordinal)
          st.setString(4, p.kind)
          st.setString(5, PassageStore.encodePath(p.sectionPath))
          st.setInt(6, p.page)
          st.setString(7, p.text)
          st.setLong(8, top + 1 + ordinal)
          st.addBatch()
          now[p.blockId] = p.text
        }
        st.executeBatch()
      }

      // A passage that is gone, or whose wording changed, has a vector that no longer
      // means what it is attached to
      val stale = kept.filter { (id, text) -> now[id] != text }.keys
      if (stale.isNotEmpty()) {
        c.prepareStatement("DELETE FROM vectors WHERE path = ? AND block_id = ?").use { st ->
          stale.forEach { id ->
            st.setString(1, path)
            st.setString(2, id)
            st.addBatch()
          }
          st.executeBatch()
        }
      }

      // A successful replace always clears the failed flag set by markFailed.
      c.prepareStatement("INSERT OR REPLACE INTO papers(path, stamp, failed) VALUES(?, ?, 0)").use { st ->
        st.setString(1, path)
        st.setString(2, stamp)
        st.executeUpdate()
      }
      c.commit()
    }
  }

  /** Returns the number of rows written */
  fun markFailed(path: String, stamp: String): Int = db { c ->
    c.prepareStatement("INSERT OR REPLACE INTO papers(path, stamp, failed) VALUES(?, ?, 1)").use { st ->
      st.setString(1, path)
      st.setString(2, stamp)
      st.executeUpdate()
    }
  }

  /** Passages not yet embedded under [model] — the embedder's work queue */
  fun pending(model: String, limit: Int): List<Pending> = db { c ->
    c.prepareStatement(
      "SELECT p.rowid, p.text FROM passages p WHERE NOT EXISTS " +
        "(SELECT 1 FROM vectors v WHERE v.path = p.path AND v.block_id = p.block_id AND v.model = ?) " +
        // Longest first
        "ORDER BY length(p.text) DESC LIMIT ?"
    ).use { st ->
      st.setString(1, model)
      st.setInt(2, limit)
      st.executeQuery().use { rs ->
        buildList { while (rs.next()) add(Pending(rs.getLong(1), rs.getString(2))) }
      }
    }
  }

  fun storeVectors(model: String, vectors: List<Pair<Long, FloatArray>>) {
    if (vectors.isEmpty()) return
    db { c ->
      c.autoCommit = false
      // Nothing is written for a passage that has been deleted in the meantime
      c.prepareStatement(
        "INSERT OR REPLACE INTO vectors(path, block_id, model, vector) " +
          "SELECT path, block_id, ?, ? FROM passages WHERE rowid = ?"
      ).use { st ->
        vectors.forEach { (rowId, vector) ->
          st.setString(1, model)
          st.setBytes(2, VectorMath.toBytes(vector))
          st.setLong(3, rowId)
          st.addBatch()
        }
        st.executeBatch()
      }
      c.commit()
    }
  }

  /** Deletes every vector computed under a model other than [otherThan].
   *  Does nothing while the store does not exist yet */
  fun deleteVectors(otherThan: String) {
    if (!file.isFile) return
    db { c ->
      c.prepareStatement("DELETE FROM vectors WHERE model <> ?").use { st ->
        st.setString(1, otherThan)
        st.executeUpdate()
      }
    }
  }

  fun counts(model: String): Counts {
    if (!file.isFile) return Counts(0, 0, 0)
    return db { c ->
      c.prepareStatement(
        "SELECT (SELECT COUNT(*) FROM papers WHERE failed = 0), " +
          "(SELECT COUNT(*) FROM passages), " +
          "(SELECT COUNT(*) FROM vectors WHERE model = ?)"
      ).use { st ->
        st.setString(1, model)
        // The query always returns exactly one row, so the result of next() need not be checked.
        st.executeQuery().use { rs -> rs.next(); Counts(rs.getInt(1), rs.getInt(2), rs.getInt(3)) }
      }
    }
  }

  /**
   * Exact nearest passages outside [excludePath].
   *
   * The vectors are streamed as blobs and scored as they arrive; only the best [limit] are
   * kept, and the text for them is read back by rowid afterwards.
   */
  fun nearest(query: FloatArray, model: String, excludePath: String?, limit: Int = 12): List<Hit> {
    if (!file.isFile || limit <= 0) return emptyList()
    return db { c ->
      // Min-heap of the best [limit] scores: the weakest kept one is at the head
      val best = PriorityQueue(limit + 1) { a: Pair<Long, Float>, b: Pair<Long, Float> ->
        a.second.compareTo(b.second)
      }
      c.prepareStatement(
        "SELECT rowid, vector FROM vectors WHERE model = ? AND path <> ?"
      ).use { st ->
        st.setString(1, model)
        // With no path to exclude, the empty string is compared against path, so the filter keeps
        // every row unless a paper's path is itself empty.
        st.setString(2, excludePath ?: "")
        st.fetchSize = 256
        st.executeQuery().use { rs ->
          while (rs.next()) {
            val vector = rs.getBytes(2) ?: continue
            val score = dot(query, vector)
            when {
              best.size < limit -> best.add(rs.getLong(1) to score)
              // The heap holds at most [limit] entries, so a new score only enters by evicting the
              // weakest, which sits at the head. With limit 3 and kept scores 0.2, 0.5, 0.9, a
              // score of 0.4 replaces 0.2 and a score of 0.1 is dropped.
              score > best.peek().second -> { best.poll(); best.add(rs.getLong(1) to score) }
            }
          }
        }
      }
      // The heap holds the best entries in no order, so they are sorted by score, highest first,
      // before the text is looked up.
      val ranked = best.sortedByDescending { it.second }

      c.prepareStatement(
        "SELECT p.path, p.block_id, p.section, p.page, p.text FROM vectors v " +
          "JOIN passages p ON p.path = v.path AND p.block_id = v.block_id WHERE v.rowid = ?"
      ).use { st ->
        ranked.mapNotNull { (rowId, score) ->
          st.setLong(1, rowId)
          // A vector whose passage row has gone between the two queries yields no hit, so fewer
          // than [limit] hits can come back.
          st.executeQuery().use { rs ->
            if (rs.next()) Hit(rs.getString(1), rs.getString(2), decodePath(rs.getString(3)), rs.getInt(4), rs.getString(5), score)
            else null
          }
        }
      }
    }
  }

  /**
   * A hit from the scan behind [nearestToAny], with the index of the query it matched
   */
  data class NearestToAny(val hit: Hit, val query: Int)

  fun nearestToAny(queries: List<FloatArray>, model: String, floor: Float, limit: Int): List<NearestToAny> {
    if (!file.isFile || limit <= 0 || queries.isEmpty()) return emptyList()
    return db { c ->
      val scan = ThemeSuggestions.Scan(queries, floor, limit)
      c.prepareStatement("SELECT rowid, vector FROM vectors WHERE model = ?").use { st ->
        st.setString(1, model)
        st.fetchSize = 256
        st.executeQuery().use { rs ->
          while (rs.next()) {
            val rowId = rs.getLong(1)
            val bytes = rs.getBytes(2) ?: continue
            scan.offer(rowId, bytes)
          }
        }
      }
      c.prepareStatement(
        "SELECT p.path, p.block_id, p.section, p.page, p.text FROM vectors v " +
          "JOIN passages p ON p.path = v.path AND p.block_id = v.block_id WHERE v.rowid = ?"
      ).use { st ->
        scan.ranked().mapNotNull { kept ->
          st.setLong(1, kept.rowId)
          st.executeQuery().use { rs ->
            if (rs.next()) NearestToAny(
              Hit(rs.getString(1), rs.getString(2), decodePath(rs.getString(3)), rs.getInt(4), rs.getString(5), kept.score),
              kept.query
            )
            else null
          }
        }
      }
    }
  }

  /** Size of the database together with its journal, WAL and shared-memory files */
  fun sizeBytes(): Long = listOf("", "-journal", "-wal", "-shm").sumOf { suffix ->
    File("${file.path}$suffix").let { if (it.isFile) it.length() else 0L }
  }

  /** Deletes the database and its side files */
  fun clear() {
    // The flag is reset so the next connect runs setup on the file it creates.
    schemaReady = false
    listOf("", "-journal", "-wal", "-shm").forEach { File("${file.path}$it").delete() }
  }

  companion object {
    const val SCHEMA_VERSION = 2

    private fun createPassages(table: String) =
      "CREATE TABLE IF NOT EXISTS $table(" +
        "path TEXT NOT NULL, block_id TEXT NOT NULL, ordinal INTEGER NOT NULL, " +
        "kind TEXT NOT NULL, section TEXT NOT NULL, page INTEGER NOT NULL, text TEXT NOT NULL, " +
        "PRIMARY KEY(path, block_id))"

    // Keyed by passage and model, so each model keeps its own vectors
    private const val CREATE_VECTORS =
      "CREATE TABLE IF NOT EXISTS vectors(" +
        "path TEXT NOT NULL, block_id TEXT NOT NULL, model TEXT NOT NULL, " +
        "vector BLOB NOT NULL, " +
        "PRIMARY KEY(path, block_id, model))"
    private const val CREATE_VECTORS_INDEX =
      "CREATE INDEX IF NOT EXISTS vectors_model ON vectors(model)"

    fun fileFor(context: Context, profileId: String): File =
      context.getDatabasePath("desktop-passage-vectors.$profileId.db")

    /** Joined with the ASCII unit separator */
    fun encodePath(path: List<String>): String = path.joinToString("\u001F")

    /**
     * An empty section encodes to "", which is read back as an empty list rather than as a list
     * holding one empty name.
     */
    fun decodePath(s: String): List<String> =
      if (s.isEmpty()) emptyList() else s.split('\u001F')

    /** Dot product of [query] with a blob of little-endian floats */
    internal fun dot(query: FloatArray, bytes: ByteArray): Float {
      val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      // A blob shorter than the query only scores its own length, and a trailing partial float is
      // ignored. A 10-byte blob against a 4-float query, for example, adds up 2 products.
      val n = minOf(query.size, bytes.size / 4)
      var s = 0f
      for (i in 0 until n) s += query[i] * buffer.getFloat(i * 4)
      return s
    }
  }
}
