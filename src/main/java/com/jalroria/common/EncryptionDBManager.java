/*
 * Keeps the same DVR records as the plain SQLite manager, but in an encrypted SQLCipher file
 * opened with a fixed key. getInstance builds one shared manager, which loads the native libraries
 * and opens the database at once, so table creation or upgrade runs during that first call. Each
 * public method then reopens the writable database with the key, runs one parameterised statement
 * or query, maps any rows into DvrInfo by column position and closes the database before
 * returning.
 */
package com.jalroria.common;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptionDBManager {
    private static final String TAG = "EncryptionDBManager";
    
    private EncryptedDatabaseHelper dbHelper;
    /**
     * Replaced by every call and closed before it returns, so it holds no usable handle between
     * calls.
     */
    private SQLiteDatabase db;
    /**
     * Static and assigned by both this constructor and the helper's, so it keeps the context from
     * the latest construction.
     */
    private static Context appContext;
    private static EncryptionDBManager instance = null;
    /**
     * Also the base of the database file name, which the helper gives a .db suffix.
     */
    private static final String TABLE_NAME = "dvrlist_encryption";
    private static final String COL_ID = "_id";                     // PK
    private static final String COL_DVR_TYPE = "dvr_type";
    private static final String COL_DVR_NAME = "dvr_name";
    private static final String COL_DVR_IP = "dvr_ip";
    private static final String COL_DVR_IPDP = "dvr_ipdp";
    private static final String COL_DVR_PORT = "dvr_port";
    private static final String COL_DVR_ID = "dvr_id";
    private static final String COL_DVR_PASSWORD = "dvr_password";
    private static final String COL_DVR_AUTOLOGIN = "dvr_autologin";
    private static final String COL_DVR_SETCHANNEL = "dvr_setchannel";
    private static final String COL_DVR_ADDMODIFY = "dvr_addmodify";
    private static final String COL_DVR_P2PCONTENTS = "dvr_p2pcontents";
    private static final String COL_DVR_SETNOTI = "dvr_setnoti";
    /**
     * Key passed to every getWritableDatabase call; SQLCipher needs the same key that created the
     * file in order to open it.
     */
    private static  final String PASSWORD = "YOUR_DB_PASSWORD";

    /**
     * Column order fixes the positions 0 to 12 that getAllDvrs and getDvrInfo read, matching the
     * DvrInfo constructor order with _id first.
     */
    private static String CREATE_TABLE_SQL =
                "CREATE TABLE " + TABLE_NAME
                + "("
                    + COL_ID + " integer primary key autoincrement"
                    + ", " + COL_DVR_TYPE + " text"
                    + ", " + COL_DVR_NAME + " text"
                    + ", " + COL_DVR_IP + " text"
                    + ", " + COL_DVR_PORT + " text"
                    + ", " + COL_DVR_ID + " text"
                    + ", " + COL_DVR_PASSWORD + " text"
                    + ", " + COL_DVR_AUTOLOGIN + " text"
                    + ", " + COL_DVR_SETCHANNEL + " text"
                    + ", " + COL_DVR_ADDMODIFY + " text"
                    + ", " + COL_DVR_P2PCONTENTS + " text"
                    + ", " + COL_DVR_SETNOTI + " text"
                    + ", " + COL_DVR_IPDP + " text"
                + ");";

    /**
     * Twelve placeholders bound in this column order by addDvrInfo; _id is omitted so SQLite
     * assigns the next autoincrement key.
     */
    private String SQL_INSERT = "INSERT INTO "+ TABLE_NAME
            + " ("
                + COL_DVR_TYPE
                + ", " + COL_DVR_NAME
                + ", " + COL_DVR_IP
                + ", " + COL_DVR_PORT
                + ", " + COL_DVR_ID
                + ", " + COL_DVR_PASSWORD
                + ", " + COL_DVR_AUTOLOGIN
                + ", " + COL_DVR_SETCHANNEL
                + ", " + COL_DVR_ADDMODIFY
                + ", " + COL_DVR_P2PCONTENTS
                + ", " + COL_DVR_SETNOTI
                + ", " + COL_DVR_IPDP
            + ")" 
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Twelve column values then the _id for the WHERE clause, which is why updateDvrInfo places
     * pKey last in its array.
     */
    private String  SQL_UPDATE = "UPDATE " + TABLE_NAME 
            + " SET " 
                + COL_DVR_TYPE + " = ?"
                + ", " + COL_DVR_NAME + " = ?"
                + ", " + COL_DVR_IP + " = ?"
                + ", " + COL_DVR_PORT + " = ?"
                + ", " + COL_DVR_ID + " = ?"
                + ", " + COL_DVR_PASSWORD + " = ?"
                + ", " + COL_DVR_AUTOLOGIN + " = ?"
                + ", " + COL_DVR_SETCHANNEL + " = ?"
                + ", " + COL_DVR_ADDMODIFY + " = ?"
                + ", " + COL_DVR_P2PCONTENTS + " = ?"
                + ", " + COL_DVR_SETNOTI + " = ?"
                + ", " + COL_DVR_IPDP + " = ?"
                + " WHERE " + COL_ID + " = ?";

    private String  SQL_DELETE      = "DELETE FROM " + TABLE_NAME + " WHERE " + COL_ID + " = ?";
    private String  SQL_SELECT_BY_ID    = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ID + " = ?";
    /**
     * Newest first, since autoincrement keys only grow; keys 1, 2, 3 come back as 3, 2, 1.
     */
    private String  SQL_SELECT_ALL    = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COL_ID + " DESC"; 
    // the column name is formatted in, the value is bound
    private String  SQL_SELECT_BY_FIELD    = "SELECT * FROM " + TABLE_NAME + " WHERE "  + " %s = ?";

    private SQLiteDatabase getWritableDb() {
        db =  dbHelper.getWritableDatabase(PASSWORD);
        
        return db;
    }

    private void recreateTable() {
        db =  dbHelper.getWritableDatabase(PASSWORD);
        db.execSQL("DROP TABLE IF EXISTS dvrlist_config");
        db.execSQL(CREATE_TABLE_SQL);
        db.close();
    }
    
    /**
     * SQLCipher's open helper: on first keyed open it calls onCreate for a new file, or onUpgrade
     * when the stored version is below DATABASE_VERSION.
     */
    private static class EncryptedDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes the next open call onUpgrade with the stored version as oldVersion.
         */
        public static int DATABASE_VERSION = 3;

        public EncryptedDatabaseHelper(Context context) {
            super(context, TABLE_NAME+".db", null, DATABASE_VERSION);
            appContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A new file gets the full twelve-column schema directly, so no upgrade step runs for
            // it.
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only the case matching oldVersion runs. Existing rows get '0' in dvr_setnoti and
            // their address in dvr_ipdp.
            switch(oldVersion)
            {
            // Version 1 tables hold only the first ten columns; the three ADD COLUMNs append in
            // CREATE_TABLE_SQL order, keeping positional reads aligned.
            case 1:
                try
                {
                    // The ALTERs commit together or are rolled back by endTransaction.
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_P2PCONTENTS+" text");
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_SETNOTI+" text DEFAULT '0'");
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_IPDP+" text");
                    // Fills the new dvr_ipdp column from dvr_ip for every existing row.
                    db.execSQL("UPDATE "+TABLE_NAME+" SET "+COL_DVR_IPDP+" = "+COL_DVR_IP);
                    db.setTransactionSuccessful();
                }
                catch (IllegalStateException e)
                {
                    Utils.dLog(TAG, e.toString());
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            // Version 2 tables already have dvr_p2pcontents, so only the last two columns are
            // appended.
            case 2:
                try
                {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_SETNOTI+" text DEFAULT '0'");
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_IPDP+" text");
                    db.execSQL("UPDATE "+TABLE_NAME+" SET "+COL_DVR_IPDP+" = "+COL_DVR_IP);
                    db.setTransactionSuccessful();
                }
                catch (IllegalStateException e)
                {
                    Utils.dLog(TAG, e.toString());
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
        }
    }
    
    private EncryptionDBManager(Context context) {
        appContext = context;
        // SQLCipher's native libraries must be loaded before any database is opened, so this comes
        // before the helper is built and used.
        SQLiteDatabase.loadLibs(appContext);
        dbHelper = new EncryptedDatabaseHelper(appContext);
        // Opens the encrypted file here, so onCreate or onUpgrade runs during the first
        // getInstance call rather than at the first query.
        db = dbHelper.getWritableDatabase(PASSWORD);
        System.gc();
    }

    /**
     * The context from the first call is kept; later contexts are ignored.
     */
    public static EncryptionDBManager getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptionDBManager(context);
        }
        return instance;
    }


    /**
     * Inserts one row with the twelve values in parameter order; the new _id is not returned.
     */
    public void addDvrInfo(String DvrType, String DvrName
            , String DvrIp, String DvrPort
            , String DvrId, String DvrPwd, String AutoLogin, String iSetChannel, String isAddModify, String p2pContents, String setNoti, String DvrIpDP
            )
    {
        db = dbHelper.getWritableDatabase(PASSWORD);
        Object[] params = new Object[] {DvrType, DvrName
                , DvrIp, DvrPort
                , DvrId, DvrPwd, AutoLogin, iSetChannel,  isAddModify, p2pContents, setNoti, DvrIpDP
              };
        db.execSQL(SQL_INSERT, params);
        db.close();  
    }

    
    /**
     * Deletes the row whose _id equals pKey; an unmatched key changes nothing and raises no error.
     */
    public void deleteDvrInfo(String pKey) {
        db = dbHelper.getWritableDatabase(PASSWORD);
        Object[] params = new Object[] {pKey};
        db.execSQL(SQL_DELETE, params);
        db.close();  
    }
    
    public ArrayList<DvrInfo> getAllDvrs() {
        ArrayList<DvrInfo> dvrList =  new ArrayList<DvrInfo>();
        db = dbHelper.getWritableDatabase(PASSWORD);
        // The empty array binds nothing, as this query has no placeholders; an empty table yields
        // an empty list, never null.
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL, new String[] { });
        DvrInfo dvrInfo = null;
        while (cursor.moveToNext()) {
                dvrInfo = new DvrInfo(cursor.getString(0),
                                cursor.getString(1),cursor.getString(2),
                                cursor.getString(3),cursor.getString(4),
                                cursor.getString(5),cursor.getString(6),
                                cursor.getString(7),cursor.getString(8),
                                cursor.getString(9),cursor.getString(10),
                                cursor.getString(11),cursor.getString(12));
                dvrList.add(dvrInfo);
        }
        cursor.close();
        db.close();
        return dvrList;
    }
    
    /**
     * Counts rows whose dvr_name matches exactly by stepping through the cursor; two entries named
     * Home give 2. A null name becomes the text null through String.valueOf.
     */
    public int getCountSelectDVRName(String dvrName) 
    {
        int iCnt = 0;
        db = dbHelper.getWritableDatabase(PASSWORD);
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_BY_FIELD, COL_DVR_NAME), new String[] { String.valueOf(dvrName) });
        while (cursor.moveToNext()) {
        	iCnt++;
        }
        cursor.close();
        db.close();
    	return iCnt;
    }
   
    /**
     * Returns the row with this _id, or null when none matches; _id is the primary key, so at most
     * one row can match.
     */
    public DvrInfo getDvrInfo(String pKey) {
        DvrInfo dvrInfo = null;
        db = dbHelper.getWritableDatabase(PASSWORD);
        Cursor cursor = db.rawQuery(SQL_SELECT_BY_ID, new String[] { String.valueOf(pKey) });
        
        if (cursor.moveToFirst()) {
            
            dvrInfo = new DvrInfo(cursor.getString(0),
                    cursor.getString(1),cursor.getString(2),
                    cursor.getString(3),cursor.getString(4),
                    cursor.getString(5),cursor.getString(6),
                    cursor.getString(7),cursor.getString(8),
                    cursor.getString(9),cursor.getString(10),
                    cursor.getString(11),cursor.getString(12));
        }

        cursor.close();
        db.close();

        return dvrInfo;
    }

    /**
     * Loads and maps every row only to count them, so cost grows with the row count.
     */
    public int getSiteCount() {
        return getAllDvrs().size();
    }
    
    /**
     * Replaces all twelve columns of the row with _id pKey, and a missing key updates nothing; a
     * null argument stores NULL instead of keeping the old value.
     */
    public void updateDvrInfo(String pKey, String dvrType, String dvrName
            , String dvrIp, String dvrPort
            , String dvrId, String dvrPassword, String dvrAutologin, String dvrSetchannel, String dvrAddmodify, String dvrP2PContents, String setNoti, String dvrIpDp) {
        db = dbHelper.getWritableDatabase(PASSWORD);
        
        Object params[] = {dvrType, dvrName
                , dvrIp, dvrPort
                , dvrId, dvrPassword, dvrAutologin, dvrSetchannel, dvrAddmodify, dvrP2PContents, setNoti, dvrIpDp, pKey};
        db.execSQL(SQL_UPDATE, params);
        db.close();  
    }
}
