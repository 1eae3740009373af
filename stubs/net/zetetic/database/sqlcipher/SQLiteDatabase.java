/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase: only the members
 * EncryptedDbHelper calls, handed on to an android.database.sqlite.SQLiteDatabase.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase {
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /**
     * Everything is stored in a plain Android SQLite database, so nothing is encrypted here,
     * unlike SQLCipher, which encrypts the database file with the key it is opened with.
     */
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
