package fr.telrerex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * File hors-ligne (SQLite) des éléments en attente d'envoi : passages au port,
 * diagnostics, entrées de journal et points de trace GPS.
 *
 * Les passages et les entrées portent un jeton client, rendu à l'appelant.
 */
public class PendingLogbookStore extends SQLiteOpenHelper {

  private static final String DB = "marina_sas.db";
  // v7 = colonne auto sur pending_port_visit.
  // v6 = colonne parent_token sur pending_entry.
  // v5 = table pending_trace (points GPS de la trace).
  // v4 = table pending_entry (entrées du journal).
  // v3 = colonne confirmed sur pending_port_visit.
  private static final int VERSION = 7;
  private static final String T = "pending_port_visit";
  private static final String TD = "pending_diag";
  private static final String TE = "pending_entry";
  private static final String TT = "pending_trace";

  private static final String CREATE_DIAG =
      "CREATE TABLE IF NOT EXISTS pending_diag (" +
      "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
      "tag TEXT NOT NULL, " +
      "ts_ms INTEGER NOT NULL, " +
      "dist INTEGER NOT NULL DEFAULT 0)";

  private static final String CREATE_ENTRY =
      "CREATE TABLE IF NOT EXISTS " + TE + " (" +
      "id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "client_token TEXT NOT NULL," +
      "logbook_id INTEGER NOT NULL DEFAULT 0," +
      "item_type TEXT NOT NULL," +
      "content TEXT," +
      "media_path TEXT," +                          // chemin local du fichier
      "ts_ms INTEGER NOT NULL," +
      "tries INTEGER NOT NULL DEFAULT 0," +
      "parent_token TEXT," +                        // jeton de l'entrée parente
      "created_at INTEGER NOT NULL)";

  private static final String CREATE_TRACE =
      "CREATE TABLE IF NOT EXISTS " + TT + " (" +
      "id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "session TEXT NOT NULL," +            // identifiant de sortie
      "seq INTEGER NOT NULL," +             // rang dans la sortie
      "lat REAL NOT NULL," +
      "lng REAL NOT NULL," +
      "ts_ms INTEGER NOT NULL," +
      "speed REAL NOT NULL DEFAULT 0," +
      "synced INTEGER NOT NULL DEFAULT 0," +  // 1 = envoyé au serveur
      "created_at INTEGER NOT NULL)";

  public PendingLogbookStore(Context ctx) {
    // Uses the application context, so a caller holding the helper does not keep an Activity
    // alive.
    super(ctx.getApplicationContext(), DB, null, VERSION);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + T + " (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "client_token TEXT NOT NULL," +
        "dir TEXT NOT NULL," +
        "ts_ms INTEGER NOT NULL," +
        "confirmed INTEGER NOT NULL DEFAULT 0," +
        "auto INTEGER NOT NULL DEFAULT 0," +
        "created_at INTEGER NOT NULL)");
    db.execSQL(CREATE_DIAG);
    db.execSQL(CREATE_ENTRY);
    db.execSQL(CREATE_TRACE);
  }

  /**
   * Steps run from the oldest missing change down to the newest, and several can apply in one
   * upgrade. Every read names its columns, so the column order left by a chain of ALTERs need not
   * match onCreate.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    if (oldV < 7) {
      try {
        db.execSQL("ALTER TABLE " + T + " ADD COLUMN auto INTEGER NOT NULL DEFAULT 0");
      } catch (Exception ignored) {
        // colonne déjà présente : inoffensif
      }
    }
    if (oldV < 6) {
      // Échoue sans conséquence si la table n'existe pas encore : CREATE_ENTRY
      // ci-dessous la crée alors avec parent_token.
      try {
        db.execSQL("ALTER TABLE " + TE + " ADD COLUMN parent_token TEXT");
      } catch (Exception ignored) {
        // colonne ou table absente/déjà présente : inoffensif
      }
    }
    // IF NOT EXISTS in CREATE_TRACE, CREATE_ENTRY and CREATE_DIAG makes these steps harmless when
    // the table is already there.
    if (oldV < 5) {
      db.execSQL(CREATE_TRACE);
    }
    if (oldV < 4) {
      db.execSQL(CREATE_ENTRY);
    }
    if (oldV < 2) {
      db.execSQL(CREATE_DIAG);
    }
    if (oldV < 3) {
      db.execSQL("ALTER TABLE " + T + " ADD COLUMN confirmed INTEGER NOT NULL DEFAULT 0");
    }
  }

  /** Enfile un passage ; retourne son jeton client. */
  public synchronized String enqueue(String dir, long tsMs) {
    return enqueue(dir, tsMs, false, 0);
  }

  /** Enfile un passage avec son flag confirmed (cf. colonne v3). */
  public synchronized String enqueue(String dir, long tsMs, boolean confirmed) {
    return enqueue(dir, tsMs, confirmed, 0);
  }

  /** Enfile un passage avec ses flags confirmed et auto (cf. colonne v7). */
  public synchronized String enqueue(String dir, long tsMs, boolean confirmed, int auto) {
    // The "pv-" prefix separates passage tokens from entry tokens ("lb-"). A random UUID makes
    // each token unique without a database round trip.
    String token = "pv-" + UUID.randomUUID().toString();
    ContentValues v = new ContentValues();
    v.put("client_token", token);
    v.put("dir", dir);
    v.put("ts_ms", tsMs);
    v.put("confirmed", confirmed ? 1 : 0);
    // auto is stored as given and is not narrowed to 0/1.
    v.put("auto", auto);
    v.put("created_at", System.currentTimeMillis());
    getWritableDatabase().insert(T, null, v);
    return token;
  }

  /** Lecture de la file (ordre d'insertion). */
  public synchronized List<Row> all() {
    List<Row> out = new ArrayList<>();
    Cursor c = getReadableDatabase().query(T,
        new String[] { "id", "client_token", "dir", "ts_ms", "confirmed", "auto" },
        null, null, null, null, "id ASC");
    try {
      while (c.moveToNext()) {
        // Columns are read by position and must stay in step with the projection above.
        out.add(new Row(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        c.getInt(4) == 1, c.getInt(5)));
      }
    } finally {
      c.close();
    }
    return out;
  }

  /** Retire un enregistrement rejoué (par id). */
  public synchronized void delete(long id) {
    getWritableDatabase().delete(T, "id = ?", new String[] { String.valueOf(id) });
  }

  /**
   * Retire l'enregistrement ayant ce jeton client. No-op si le jeton est null,
   * vide ou ne correspond à aucun enregistrement.
   */
  public synchronized void deleteByToken(String token) {
    // Returns before touching the database. Every stored token carries a prefix, so an empty one
    // could never match.
    if (token == null || token.isEmpty()) return;
    getWritableDatabase().delete(T, "client_token = ?", new String[] { token });
  }

  /** Diagnostic : enfile un tag et une distance, horodatés maintenant. */
  public synchronized void enqueueDiag(String tag, int dist) {
    ContentValues v = new ContentValues();
    v.put("tag", tag);
    // The timestamp is taken at enqueue time, not supplied by the caller.
    v.put("ts_ms", System.currentTimeMillis());
    v.put("dist", dist);
    getWritableDatabase().insert(TD, null, v);
  }

  /** Diagnostic : tous les points en file (ordre d'insertion). */
  public synchronized List<DiagRow> allDiag() {
    List<DiagRow> out = new ArrayList<>();
    Cursor c = getReadableDatabase().query(TD,
        new String[] { "id", "tag", "ts_ms", "dist" },
        null, null, null, null, "id ASC");
    try {
      while (c.moveToNext()) {
        out.add(new DiagRow(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3)));
      }
    } finally {
      c.close();
    }
    return out;
  }

  /** Diagnostic : retire un point rejoué. */
  public synchronized void deleteDiag(long id) {
    getWritableDatabase().delete(TD, "id = ?", new String[] { String.valueOf(id) });
  }

  // ── Entrées de journal (notes/photos) hors-ligne ──────────────────────────

  /** Enfile une entrée, avec ou sans chemin local de média. */
  public synchronized String enqueueEntry(long logbookId, String itemType, String content, String mediaPath, long tsMs) {
    return enqueueEntry(logbookId, itemType, content, mediaPath, tsMs, null);
  }

  /** Enfile une entrée ; tsMs <= 0 = horodatée maintenant. parentToken = jeton
   *  de l'entrée parente en attente, null ou vide = entrée autonome. */
  public synchronized String enqueueEntry(long logbookId, String itemType, String content, String mediaPath, long tsMs, String parentToken) {
    String token = "lb-" + UUID.randomUUID().toString();
    ContentValues v = new ContentValues();
    v.put("client_token", token);
    v.put("logbook_id", logbookId);
    v.put("item_type", itemType);
    v.put("content", content);
    v.put("media_path", mediaPath);
    // tsMs of 0 or below means now. For example, passing 0 stores System.currentTimeMillis().
    v.put("ts_ms", tsMs > 0 ? tsMs : System.currentTimeMillis());
    // Without this put the column stays NULL, which allEntries returns as a null parentToken. An
    // empty string is never stored.
    if (parentToken != null && !parentToken.isEmpty()) {
      v.put("parent_token", parentToken);
    }
    // created_at is always the insert time, even when ts_ms comes from the caller.
    v.put("created_at", System.currentTimeMillis());
    getWritableDatabase().insert(TE, null, v);
    return token;
  }

  /** Lecture de la file d'entrées (ordre d'insertion). */
  public synchronized List<Entry> allEntries() {
    List<Entry> out = new ArrayList<>();
    Cursor c = getReadableDatabase().query(TE,
        new String[] { "id", "client_token", "logbook_id", "item_type", "content", "media_path", "ts_ms", "tries", "parent_token" },
        null, null, null, null, "id ASC");
    try {
      while (c.moveToNext()) {
        out.add(new Entry(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
            c.getString(4), c.getString(5), c.getLong(6), c.getInt(7), c.getString(8)));
      }
    } finally {
      c.close();
    }
    return out;
  }

  /** Nombre d'entrées en file. */
  public synchronized int countEntries() {
    Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TE, null);
    try {
      // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
      return c.moveToFirst() ? c.getInt(0) : 0;
    } finally {
      c.close();
    }
  }

  /** Retire une entrée rejouée avec succès (par id). */
  public synchronized void deleteEntry(long id) {
    getWritableDatabase().delete(TE, "id = ?", new String[] { String.valueOf(id) });
  }

  /** +1 essai (échec passager de synchro). */
  public synchronized void bumpEntryTries(long id) {
    // The increment happens inside SQL, so there is no read-then-write gap. An unknown id updates
    // nothing.
    getWritableDatabase().execSQL(
        "UPDATE " + TE + " SET tries = tries + 1 WHERE id = ?",
        new Object[] { id });
  }

  // ── Entrées : édition / suppression d'une entrée encore en file ───────────

  /** Remplace le contenu d'une entrée encore en file (null devient ""). */
  public synchronized void updateEntryContentByToken(String token, String content) {
    if (token == null) return;
    ContentValues v = new ContentValues();
    // null is stored as "" so the row reads back as empty text rather than NULL.
    v.put("content", content == null ? "" : content);
    // Updates nothing if the entry was already sent and deleted.
    getWritableDatabase().update(TE, v,
        "client_token = ?", new String[] { token });
  }

  /** Retire l'entrée de ce jeton de la file et oublie le fichier de son média
   *  s'il y en a un. No-op si le jeton ne correspond plus. */
  public synchronized void deleteEntryByToken(String token) {
    if (token == null) return;
    // The media path lives only in this row, so it must be read before the row is deleted.
    String media = null;
    Cursor c = getReadableDatabase().query(TE, new String[] { "media_path" },
        "client_token = ?", new String[] { token }, null, null, null, "1");
    try {
      if (c.moveToFirst()) media = c.getString(0);
    } finally { c.close(); }
    getWritableDatabase().delete(TE, "client_token = ?", new String[] { token });
    // Media is released only after the row is gone, and any Throwable is swallowed, so a media
    // failure neither blocks nor undoes the deletion.
    if (media != null && !media.isEmpty()) {
      try { MediaStage.oublier(media); } catch (Throwable ignored) {}
    }
  }

  // ── Trace GPS : points en attente d'envoi (cf. colonnes TT) ────────────────

  /** Enfile un point de trace, non synced. */
  public synchronized void enqueueTracePoint(String session, long seq,
                                             double lat, double lng, long tsMs, float speed) {
    ContentValues v = new ContentValues();
    v.put("session", session);
    v.put("seq", seq);
    v.put("lat", lat);
    v.put("lng", lng);
    v.put("ts_ms", tsMs);
    v.put("speed", speed);
    v.put("synced", 0);
    v.put("created_at", System.currentTimeMillis());
    getWritableDatabase().insert(TT, null, v);
  }

  /** Plus grand seq enregistré pour cette session (synced ou non), -1 si aucun. */
  public synchronized long traceMaxSeq(String session) {
    // MAX over no rows still returns one row holding NULL, hence the isNull check. A new session
    // gives -1, so a caller using max + 1 starts at seq 0.
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT MAX(seq) FROM " + TT + " WHERE session = ?", new String[] { session });
    try {
      return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1L;
    } finally { c.close(); }
  }

  /** Sessions avec au moins un point NON synced, triées par identifiant de session. */
  public synchronized List<String> traceSessionsUnsynced() {
    List<String> out = new ArrayList<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT DISTINCT session FROM " + TT + " WHERE synced = 0 ORDER BY session", null);
    try {
      while (c.moveToNext()) out.add(c.getString(0));
    } finally { c.close(); }
    return out;
  }

  /** Nombre de points déjà synced (et pas encore purgés) pour une session. */
  public synchronized int traceSyncedCount(String session) {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM " + TT + " WHERE session = ? AND synced = 1",
        new String[] { session });
    try {
      // Points removed by purgeOldTrace no longer count.
      return c.moveToFirst() ? c.getInt(0) : 0;
    } finally { c.close(); }
  }

  /** Points NON synced d'une session, ordre seq croissant. */
  public synchronized List<TracePoint> traceUnsynced(String session) {
    List<TracePoint> out = new ArrayList<>();
    Cursor c = getReadableDatabase().query(TT,
        new String[] { "id", "seq", "lat", "lng", "ts_ms", "speed" },
        "session = ? AND synced = 0", new String[] { session },
        null, null, "seq ASC");
    try {
      while (c.moveToNext()) {
        out.add(new TracePoint(c.getLong(0), c.getLong(1), c.getDouble(2),
            c.getDouble(3), c.getLong(4), c.getFloat(5)));
      }
    } finally { c.close(); }
    return out;
  }

  /** Marque des points comme envoyés, en une transaction. */
  public synchronized void markTraceSynced(List<Long> ids) {
    // A null or empty list returns without opening a transaction.
    if (ids == null || ids.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    // One transaction: either every id is marked or, on a throw, none is. It also commits once
    // instead of once per UPDATE.
    db.beginTransaction();
    try {
      for (Long id : ids) {
        // An unknown id updates nothing and does not fail the batch.
        db.execSQL("UPDATE " + TT + " SET synced = 1 WHERE id = ?", new Object[] { id });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /** Nombre de points de trace non encore envoyés. */
  public synchronized int countTraceUnsynced() {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM " + TT + " WHERE synced = 0", null);
    try {
      return c.moveToFirst() ? c.getInt(0) : 0;
    } finally { c.close(); }
  }

  /** Supprime tous les points d'une session. */
  public synchronized void dropTrace(String session) {
    // Removes synced and unsynced points alike.
    getWritableDatabase().delete(TT, "session = ?", new String[] { session });
  }

  /** Purge : points synced de plus de 3 jours (par created_at). */
  public synchronized void purgeOldTrace() {
    // 3 days = 3 × 24 × 3,600,000 = 259,200,000 ms. The cutoff uses created_at (insert time), not
    // ts_ms, and unsynced points are never purged here.
    long cutoff = System.currentTimeMillis() - 3L * 24 * 3600_000L;
    getWritableDatabase().delete(TT, "synced = 1 AND created_at < ?",
        new String[] { String.valueOf(cutoff) });
  }

  public static final class Row {
    public final long id;
    public final String token;
    public final String dir;
    public final long tsMs;
    /** true = passage confirmé. */
    public final boolean confirmed;
    /** 1 = passage auto-reconnu. */
    public final int auto;

    Row(long id, String token, String dir, long tsMs, boolean confirmed, int auto) {
      this.id = id;
      this.token = token;
      this.dir = dir;
      this.tsMs = tsMs;
      this.confirmed = confirmed;
      this.auto = auto;
    }
  }

  public static final class DiagRow {
    public final long id;
    public final String tag;
    public final long tsMs;
    public final int dist;

    DiagRow(long id, String tag, long tsMs, int dist) {
      this.id = id;
      this.tag = tag;
      this.tsMs = tsMs;
      this.dist = dist;
    }
  }

  /** Une entrée de journal (note/photo) en attente d'envoi. */
  public static final class Entry {
    public final long id;
    public final String token;
    public final long logbookId;
    public final String itemType;
    public final String content;
    /** Chemin local du média (null = pas de fichier). */
    public final String mediaPath;
    public final long tsMs;
    /**
     * Starts at 0 and grows only through bumpEntryTries.
     */
    public final int tries;
    /** Non-null = jeton de l'entrée parente. */
    public final String parentToken;

    Entry(long id, String token, long logbookId, String itemType, String content,
          String mediaPath, long tsMs, int tries, String parentToken) {
      this.id = id;
      this.token = token;
      this.logbookId = logbookId;
      this.itemType = itemType;
      this.content = content;
      this.mediaPath = mediaPath;
      this.tsMs = tsMs;
      this.tries = tries;
      this.parentToken = parentToken;
    }
  }

  /** Un point GPS de trace en attente d'envoi serveur. */
  public static final class TracePoint {
    public final long id;
    public final long seq;
    public final double lat;
    public final double lng;
    public final long tsMs;
    public final float speed;

    TracePoint(long id, long seq, double lat, double lng, long tsMs, float speed) {
      this.id = id;
      this.seq = seq;
      this.lat = lat;
      this.lng = lng;
      this.tsMs = tsMs;
      this.speed = speed;
    }
  }
}
