/*
 * Local SQLite store: bltk.db holds a fingerprint table of username, password, flag and device
 * rows looked up by username, and each user also gets a separate notif_<username>.db with a
 * notification table.
 */
package id.mime.pro.bolatangkas.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BLTKDB extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public BLTKDB(Context context) {
        super(context, "bltk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fingerprint (id INTEGER PRIMARY KEY, username TEXT, password TEXT, flag TEXT, device TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Must run before getUserFingerPrint, which queries the db field and would otherwise throw
     * NullPointerException on null.
     */
    public void openDatabase() {
        db = getWritableDatabase();
    }

    public Cursor getUserFingerPrint(String username) {
        // Username is not unique in the table, so the cursor can hold several rows for one name;
        // each Start.storeUser call inserts another.
        return db.rawQuery("SELECT * FROM fingerprint WHERE username = ?", new String[]{username});
    }

    public void CreateNotifDb(Context context, String username) throws Exception {
        // The file name is built from the username, so user "alice" gets notif_alice.db, which the
        // login test checks for.
        SQLiteDatabase notif = context.openOrCreateDatabase("notif_" + username + ".db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets this run on every login without failing once the table is there.
        notif.execSQL("CREATE TABLE IF NOT EXISTS notification (id INTEGER PRIMARY KEY, message TEXT)");
        notif.close();
    }
}
