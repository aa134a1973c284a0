/*
 * Lazily opens one process-wide SQLite file, appset_data.db3, stored under Properties.FILE_PATH
 * and holding an AppSet table. getInstance creates the helper only once, records whether the file
 * already existed, and opens it writable. If opening fails, it searches the app's external files
 * directories for an existing copy, repoints Properties.FILE_PATH and IMAGE_PATH there, and tries
 * again. The open database is kept in a static field and handed out by getDatabase.
 */
package com.jalroria.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class AppSetDBManager extends SQLiteOpenHelper {
    private static String DB_NAME = "appset_data.db3";
    private static SQLiteDatabase database;
    private static Context context;
    private static String TAG = "AppSetDBManager";

    private static String dbPath = Properties.FILE_PATH + "/" + DB_NAME;
    /**
     * Set by initDatabase before the database is opened, so onCreate can tell a new file from an
     * existing one.
     */
    private static boolean dbExists = false;

    private static AppSetDBManager instance;

    AppSetDBManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public AppSetDBManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }


    private static boolean initDatabase() {
        NLog.e(TAG, "====> initDatabase : " + dbPath);
        // The instance is assigned before the open attempt, so after a failure later getInstance
        // calls return it without retrying, and getDatabase returns null if no open ever
        // succeeded.
        instance = new AppSetDBManager(context, dbPath, null, 1);

        // The cast requires the context to be a ContextWrapper, as an Activity or Application is.
        if (databaseExists((ContextWrapper) context, dbPath)) {
            dbExists = true;
        }

        if (instance != null) {
            try {
                database = instance.getWritableDatabase();
            } catch (SQLiteException e) {
                NLog.e(TAG, "---> DB filePath Exception : " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    private static boolean databaseExists(ContextWrapper context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    public static final AppSetDBManager getInstance(Context context) {
        // 최초 한번만 호출
        if (instance == null) {
            AppSetDBManager.context = context;

            boolean result = initDatabase();

            if(!result){
                NLog.e(TAG, "--> initDatabase false");
                // look for an existing database in the external files directories
                File[] dirs = ContextCompat.getExternalFilesDirs(AppSetDBManager.context, null);
                // Directories are tried in order and the paths are rewritten on every pass; the
                // loop stops at the first one holding the file, and if none does, the paths are
                // left pointing at the last directory.
                for(File dir : dirs){
                    Properties.FILE_PATH = dir + "/" + Properties.DIR_NAME;
                    Properties.IMAGE_PATH = Properties.FILE_PATH + "/" + Properties.IMAGE_DIR + "/";

                    dbPath = Properties.FILE_PATH + "/" + DB_NAME;

                    NLog.d(TAG, "  --> DB filePath check : " + dbPath);

                    File fileDb = new File(dbPath);
                    if(fileDb.exists()){
                        NLog.d(TAG, "  --> DB filePath SET : " + dbPath);
                        NLog.d(TAG, "  --> Image filePath SET : " + Properties.IMAGE_PATH);
                        break;
                    }
                }

                initDatabase();
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when SQLite finds version 0; a new file gets the AppSet table, while
        // an existing file without a version is just stamped as version 1 so its contents are
        // kept.
        if(dbExists == false){
            db.execSQL("CREATE TABLE AppSet (SetName, PermissionCheck NOT NULL);");
        }else{
            db.setVersion(1);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
