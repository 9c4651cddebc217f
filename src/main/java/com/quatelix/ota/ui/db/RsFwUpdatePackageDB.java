/*
 * Keeps at most one serialized firmware update package in a small SQLite table, so the package
 * survives process restarts. Callers must run init with a Context once, then reach the store
 * through getInstance. add wipes the table before inserting, and getUpdateEntity reads the first
 * row back and deserializes it with RsSerializer. Every operation goes through a reference-counted
 * open/close pair that shares a single database handle: the first open creates it and the last
 * close releases it. The nested helper builds the two-column table when the database file is first
 * created.
 */
package com.quatelix.ota.ui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.utils.RsSerializer;

import java.util.concurrent.atomic.AtomicInteger;

public class RsFwUpdatePackageDB {
    public static final String TABLE_NAME = "RS_FW_UP_DB_CACHE";

    private static final String ID = "id";
    private static final String DATA = "record";

    /**
     * The two parallel arrays are filled in the static block below; index i of one is paired with
     * index i of the other when the CREATE TABLE statement is built.
     */
    public static final String[] TABLE_COLUMN_NAMES = new String[2];
    public static final String[] TABLE_COLUMN_TYPES = new String[2];

    /**
     * Stays null until init runs, so getInstance returns null before that point.
     */
    private static RsFwUpdatePackageDB INSTANCE = null;
    private SQLiteDatabase mDatabase;
    /**
     * Counts open calls that have not yet been matched by a close, so that nested use inside add,
     * which also calls clear, reuses one handle instead of closing it early.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private RsSQLiteOpenHelper helper = null;

    static {
        TABLE_COLUMN_NAMES[0] = ID;
        TABLE_COLUMN_TYPES[0] = "INTEGER PRIMARY KEY";
        TABLE_COLUMN_NAMES[1] = DATA;
        TABLE_COLUMN_TYPES[1] = "BLOB";

    }

    private RsFwUpdatePackageDB(Context context) {
        helper = new RsSQLiteOpenHelper(context);
    }

    public static RsFwUpdatePackageDB getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call creates the instance; later calls ignore their Context.
     */
    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RsFwUpdatePackageDB(context);
        }
    }

    /**
     * Returns 0 for a null package, otherwise the result of SQLiteDatabase.insert, which is the
     * new row id or -1 on error. The id column is left out, so SQLite assigns it.
     */
    public synchronized long add(RsFwUpdatePackage rfup) {
        if (rfup == null) {
            return 0;
        }
        long res = 0;
        // Clearing first keeps the table to a single row. Because this method and clear
        // synchronize on the same instance, the nested call re-enters the lock, and the open
        // counter goes from 1 to 2 and back.
        clear();
        SQLiteDatabase sd = openDatabase();
        res = sd.insert(RsFwUpdatePackageDB.TABLE_NAME, null, set2ContentValues(rfup));
        closeDatabase();
        return res;
    }

    public synchronized void clear() {
        SQLiteDatabase sd = openDatabase();
        sd.delete(RsFwUpdatePackageDB.TABLE_NAME, null, null);
        closeDatabase();
    }

    /**
     * Returns null when the table is empty or when any exception is thrown during the query or
     * deserialization. The cursor and handle are released on every path so the open counter stays
     * balanced.
     */
    public RsFwUpdatePackage getUpdateEntity() {
        SQLiteDatabase sd = null;
        Cursor cursor = null;
        try {
            sd = openDatabase();
            // A null column list selects every column in declaration order (id, then record),
            // ordered by id, so the first row is the oldest one.
            cursor = sd.query(RsFwUpdatePackageDB.TABLE_NAME, null, null, null, null, null, ID);
            if (cursor.getCount() == 0) {
                cursor.close();
                closeDatabase();
                return null;
            }
            cursor.moveToFirst();
            // Index 1 is the record column, given the column order set in the static block.
            byte[] src = cursor.getBlob(1);
            RsFwUpdatePackage resSet = (RsFwUpdatePackage) RsSerializer.toObject(src);
            cursor.close();
            closeDatabase();
            return resSet;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (sd != null) {
                closeDatabase();
            }
            return null;
        }
    }

    private ContentValues set2ContentValues(RsFwUpdatePackage fup) {
        ContentValues values = new ContentValues();
        values.put(DATA, RsSerializer.toByteArray(fup));
        return values;
    }

    /**
     * This is synchronized together with closeDatabase, so the counter check and the open or close
     * happen as one step.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = helper.getWritableDatabase();
        }
        return mDatabase;
    }

    private synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * As an inner (non-static) class it reads the outer class's static column arrays while
     * creating the table. The database version is fixed at 1.
     */
    private class RsSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "RS_FW_UP_DB";

        public RsSQLiteOpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String tableCreate = getTableCreateString(RsFwUpdatePackageDB.TABLE_NAME,
                    RsFwUpdatePackageDB.TABLE_COLUMN_NAMES, RsFwUpdatePackageDB.TABLE_COLUMN_TYPES);
            db.execSQL(tableCreate);
        }

        /**
         * For the arrays above this yields "CREATE TABLE RS_FW_UP_DB_CACHE(id INTEGER PRIMARY
         * KEY,record BLOB);". columnTypes must have at least as many entries as columns.
         */
        public String getTableCreateString(String tableName, String[] columns, String[] columnTypes) {
            StringBuffer tableCreate = new StringBuffer();
            tableCreate.append("CREATE TABLE ");
            tableCreate.append(tableName);
            tableCreate.append("(");
            int len = columns.length;
            for (int i = 0; i < len; i++) {
                tableCreate.append(columns[i]);
                tableCreate.append(" ");
                tableCreate.append(columnTypes[i]);
                tableCreate.append(",");
            }
            // Removes the comma left after the last column definition before closing the
            // parenthesis.
            tableCreate.deleteCharAt(tableCreate.length() - 1);
            tableCreate.append(");");
            return tableCreate.toString();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
