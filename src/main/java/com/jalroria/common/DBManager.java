/*
 * Stores saved DVR connection records in one SQLite table through a single shared instance.
 * getInstance builds the manager once, and its DatabaseHelper creates the table on a fresh install
 * or adds the newer columns when an older database file is opened. Each public method opens the
 * writable database, runs one parameterised statement or query, copies any rows into DvrInfo
 * objects and closes the database before returning, so no handle stays open between calls. Reads
 * map cursor columns to DvrInfo fields by position, so the table's column order and the DvrInfo
 * constructor order must stay in step.
 */
package com.jalroria.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBManager {
    private static final String TAG = "DBManager";
    
    /**
     * Created once in the constructor; each method asks it for the writable database, and the
     * first such call is what runs onCreate or onUpgrade.
     */
    private DatabaseHelper dbHelper;
    /**
     * Replaced by every call and closed before that call returns, so it holds no usable handle
     * between calls.
     */
    private SQLiteDatabase db;
    /**
     * Static and assigned by both this constructor and DatabaseHelper's, so it keeps the context
     * from the latest construction.
     */
    private static Context appContext;
    private static DBManager instance = null;
    /**
     * Also passed to DatabaseHelper as the database file name.
     */
    private static final String TABLE_NAME = "dvrlist_config";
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
     * Column order here fixes positions 0 to 12 read by getAllDvrs and getDvrInfo: _id, type,
     * name, ip, port, id, password, autologin, setchannel, addmodify, p2pcontents, setnoti, ipdp,
     * the same order the DvrInfo constructor takes.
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
     * Twelve placeholders bound in this column order by addDvrInfo; _id is left out so SQLite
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
     * Thirteen placeholders: the twelve column values in order, then the _id for the WHERE clause,
     * which is why updateDvrInfo puts pKey last.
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
     * Newest rows first, because autoincrement keys only grow; rows with keys 1, 2 and 3 come back
     * as 3, 2, 1.
     */
    private String  SQL_SELECT_ALL    = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COL_ID + " DESC"; 
    // the column name is formatted in, the value is bound
    private String  SQL_SELECT_BY_FIELD    = "SELECT * FROM " + TABLE_NAME + " WHERE "  + " %s = ?";

    private SQLiteDatabase getWritableDb() {
        db =  dbHelper.getWritableDatabase();
        
        return db;
    }

    /**
     * Drops and recreates the table, discarding every saved row, then closes the handle.
     */
    private void recreateTable() {
        db =  dbHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(CREATE_TABLE_SQL);
        db.close();
    }
    
    /**
     * Opens the file named after TABLE_NAME; on first open it calls onCreate for a new file, or
     * onUpgrade when the stored version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes the next open call onUpgrade with the stored version as oldVersion,
         * after which the file records the new number.
         */
        public static int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context) {
            super(context, TABLE_NAME, null, DATABASE_VERSION);
            appContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full twelve-column schema at once, so no upgrade step runs
            // for it.
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each case ends in break, so an install at version 1 runs only case 1 and one at
            // version 2 runs only case 2. Existing rows get '0' in dvr_setnoti and their address
            // in dvr_ipdp.
            switch(oldVersion)
            {
            // Version 1 tables have only the first ten columns; ADD COLUMN appends the three new
            // ones in the same order CREATE_TABLE_SQL lists them, so positional reads still line
            // up.
            case 1:
                try 
                {
                    // The ALTERs share one transaction. If setTransactionSuccessful is not
                    // reached, endTransaction rolls them all back.
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_P2PCONTENTS+" text");
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_SETNOTI+" text DEFAULT '0'");
                    db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DVR_IPDP+" text");
                    // Copies each row's dvr_ip into the new dvr_ipdp column so existing rows do
                    // not leave it null.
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
    
    /**
     * Only the helper is built here; the database file is first opened by whichever method asks
     * for it.
     */
    private DBManager(Context context) {
        appContext = context;
        dbHelper = new DatabaseHelper(appContext);
        System.gc();
    }

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }


    /**
     * Inserts one row with the twelve values in parameter order; the new _id is not returned, so a
     * caller must query again to learn it.
     */
    public void addDvrInfo(String DvrType, String DvrName
            , String DvrIp, String DvrPort
            , String DvrId, String DvrPwd, String AutoLogin, String iSetChannel, String isAddModify, String p2pContents, String setNoti, String DvrIpDP
            )
    {
        db = dbHelper.getWritableDatabase();
        Object[] params = new Object[] {DvrType, DvrName
                , DvrIp, DvrPort
                , DvrId, DvrPwd, AutoLogin, iSetChannel,  isAddModify, p2pContents, setNoti, DvrIpDP
              };
        db.execSQL(SQL_INSERT, params);
        db.close();  
    }

    
    /**
     * Deletes the row whose _id equals pKey; a key with no matching row deletes nothing and raises
     * no error.
     */
    public void deleteDvrInfo(String pKey) {
        db = dbHelper.getWritableDatabase();
        Object[] params = new Object[] {pKey};
        db.execSQL(SQL_DELETE, params);
        db.close();  
    }
    
    /**
     * Reads every row, newest first, into a new list; an empty table yields an empty list, never
     * null.
     */
    public ArrayList<DvrInfo> getAllDvrs() {
        ArrayList<DvrInfo> dvrList =  new ArrayList<DvrInfo>();
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL, null);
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
     * Steps through the cursor to count rows whose dvr_name equals dvrName exactly; two entries
     * named Home give 2, none gives 0. String.valueOf turns a null name into the text null, which
     * is then matched literally.
     */
    public int getCountSelectDVRName(String dvrName) 
    {
        int iCnt = 0;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_BY_FIELD, COL_DVR_NAME), new String[] { String.valueOf(dvrName) });
        while (cursor.moveToNext()) {
        	iCnt++;
        }
        cursor.close();
        db.close();
    	return iCnt;
    }
   
    /**
     * Returns the row with this _id, or null when none matches; as _id is the primary key, at most
     * one row can match.
     */
    public DvrInfo getDvrInfo(String pKey) {
        DvrInfo dvrInfo = null;
        db = dbHelper.getWritableDatabase();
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
     * Builds the whole list only to take its size, so the cost grows with the number of saved
     * rows.
     */
    public int getSiteCount() {
        return getAllDvrs().size();
    }
    
    /**
     * Overwrites all twelve columns of the row with _id pKey, and a missing key updates nothing; a
     * null argument stores NULL rather than keeping the old value.
     */
    public void updateDvrInfo(String pKey, String dvrType, String dvrName
            , String dvrIp, String dvrPort
            , String dvrId, String dvrPassword, String dvrAutologin, String dvrSetchannel, String dvrAddmodify, String dvrP2PContents, String setNoti, String dvrIpDp) {
        db = dbHelper.getWritableDatabase();
        
        Object params[] = {dvrType, dvrName
                , dvrIp, dvrPort
                , dvrId, dvrPassword, dvrAutologin, dvrSetchannel, dvrAddmodify, dvrP2PContents, setNoti, dvrIpDp, pKey};
        db.execSQL(SQL_UPDATE, params);
        db.close();  
    }
}
