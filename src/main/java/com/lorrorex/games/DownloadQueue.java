/*
 * Keeps a per-account download queue in SQLite, one row per account and id, holding state, byte
 * progress, manifest, message, title and an updated timestamp. One process-wide instance comes
 * from get, and its constructor puts rows left mid-transfer back to queued. enqueue adds or
 * requeues a row, next hands the worker the oldest queued row, and state, progress, title and
 * manifest record each step of a transfer. Every public instance method is synchronized on the
 * singleton, so reads and writes from the service, the job and the UI run one at a time.
 */
package com.lorrorex.games;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadQueue extends SQLiteOpenHelper {
    private static DownloadQueue instance;
    
    /**
     * Binds the single instance to the application context so the static field never holds an
     * Activity; the lock stops two concurrent first calls from creating two helpers.
     */
    public static synchronized DownloadQueue get(Context context) {
        if (instance == null) instance = new DownloadQueue(context.getApplicationContext());
        return instance;
    }
    
    private DownloadQueue(Context context) {
        // Schema version 2 is the only target onUpgrade accepts; opening the writable database in
        // the constructor runs onCreate or onUpgrade before the requeue UPDATE, so the table
        // exists when it runs.
        super(context, "downloads-queue.db", null, 2);
        // Transfers interrupted by a process death go back to the queue.
        getWritableDatabase().execSQL("UPDATE queue SET state='queued' WHERE state IN ('preparing','downloading','verifying')");
    }
    
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The (account,id) primary key allows one row per game per account, which INSERT OR IGNORE
        // in enqueue relies on; updated has no default, so every insert must supply it.
        database.execSQL("CREATE TABLE queue(account TEXT NOT NULL,id TEXT NOT NULL,state TEXT NOT NULL,done INTEGER NOT NULL DEFAULT 0,total INTEGER NOT NULL DEFAULT 0,manifest TEXT NOT NULL DEFAULT '',message TEXT NOT NULL DEFAULT '',title TEXT NOT NULL DEFAULT '',updated INTEGER NOT NULL,PRIMARY KEY(account,id))");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled, and any other version pair throws.
        if (oldVersion == 1 && newVersion == 2) database.execSQL("ALTER TABLE queue ADD COLUMN title TEXT NOT NULL DEFAULT ''");
        else throw new IllegalStateException("Unsupported queue migration");
    }
    
    /**
     * The stored account value doubles as the session key for every row; only exactly 32 lowercase
     * hex characters pass, so a missing value fails with the sign-in message as an IOException.
     */
    public static String account(Context context) throws IOException {
        String session = Store.prefs(context).getString("account", "");
        if (!session.matches("[a-f0-9]{32}")) throw new IOException("Entre na sua conta para baixar jogos.");
        return session;
    }
    
    /**
     * The insert does nothing for an existing row, and the update then requeues it with a cleared
     * message and a fresh timestamp unless it is preparing, downloading or verifying. For example,
     * a failed row becomes queued and moves to the back of the order, while a downloading row is
     * left alone; done, total and manifest are kept either way.
     */
    public synchronized void enqueue(Context context, String value) throws Exception {
        String session = account(context), id = Store.safeId(value);
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO queue(account,id,state,updated) VALUES(?,?,'queued',?)", new Object[] { session, id, System.currentTimeMillis() });
        getWritableDatabase().execSQL("UPDATE queue SET state='queued',message='',updated=? WHERE account=? AND id=? AND state NOT IN ('preparing','downloading','verifying')", new Object[] { System.currentTimeMillis(), session, id });
    }
    
    private JSONObject row(Cursor cursor) throws JSONException {
        // Column positions must match the SELECT lists in list, find and next: id, state, done,
        // total, manifest, message, title.
        return new JSONObject().put("id", cursor.getString(0)).put("state", cursor.getString(1)).put("done", cursor.getLong(2)).put("total", cursor.getLong(3)).put("manifest", cursor.getString(4)).put("message", cursor.getString(5)).put("title", cursor.getString(6));
    }
    
    public synchronized JSONArray list(String session) throws JSONException {
        JSONArray result = new JSONArray();
        // Oldest updated first; enqueue and state refresh updated, but progress, title and
        // manifest do not.
        try (Cursor rows = getReadableDatabase().rawQuery("SELECT id,state,done,total,manifest,message,title FROM queue WHERE account=? ORDER BY updated", new String[] { session })) {
            while (rows.moveToNext()) result.put(row(rows));
        }
        return result;
    }
    
    public synchronized JSONObject find(String session, String id) throws JSONException {
        try (Cursor rows = getReadableDatabase().rawQuery("SELECT id,state,done,total,manifest,message,title FROM queue WHERE account=? AND id=?", new String[] { session, id })) {
            // Returns null when the account has no row with that id.
            return rows.moveToFirst() ? row(rows) : null;
        }
    }
    
    public synchronized JSONObject next(String session) throws JSONException {
        // Only reads; the caller must move the row out of queued itself, or the same row is
        // returned again.
        try (Cursor rows = getReadableDatabase().rawQuery("SELECT id,state,done,total,manifest,message,title FROM queue WHERE account=? AND state='queued' ORDER BY updated LIMIT 1", new String[] { session })) {
            return rows.moveToFirst() ? row(rows) : null;
        }
    }
    
    public synchronized void state(String session, String id, String state, String message) {
        getWritableDatabase().execSQL("UPDATE queue SET state=?,message=?,updated=? WHERE account=? AND id=?", new Object[] { state, message, System.currentTimeMillis(), session, id });
    }
    
    public synchronized void progress(String session, String id, long done, long total) {
        // Leaves updated untouched, so frequent progress writes do not reorder the queue.
        getWritableDatabase().execSQL("UPDATE queue SET done=?,total=? WHERE account=? AND id=?", new Object[] { done, total, session, id });
    }
    
    public synchronized void title(String session, String id, String value) {
        getWritableDatabase().execSQL("UPDATE queue SET title=? WHERE account=? AND id=?", new Object[] { value, session, id });
    }
    
    public synchronized void manifest(String session, String id, String manifest) {
        getWritableDatabase().execSQL("UPDATE queue SET manifest=? WHERE account=? AND id=?", new Object[] { manifest, session, id });
    }
    
    public synchronized void pauseQueued(String session) {
        // Rows already preparing, downloading or verifying are left for the worker to settle when
        // it is interrupted.
        getWritableDatabase().execSQL("UPDATE queue SET state='paused',message='Download pausado' WHERE account=? AND state='queued'", new Object[] { session });
    }
    
    public synchronized void discardPartials() {
        // Applies to every account and every row not ready, including active ones; clearing
        // manifest means the next authorization starts without a previous manifest.
        getWritableDatabase().execSQL("UPDATE queue SET state='paused',done=0,manifest='',message='Arquivos incompletos descartados' WHERE state!='ready'");
    }
    
    public synchronized void remove(String session, String id) {
        getWritableDatabase().delete("queue", "account=? AND id=?", new String[] { session, id });
    }
}
