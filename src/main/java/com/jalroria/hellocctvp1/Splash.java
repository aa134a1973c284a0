/*
 * Entry screen that clears this app's notifications, creates the file and image folders, and
 * decides whether to go straight on to DVRVueMain. A PermissionCheck value in the AppSet table
 * records that the user confirmed the permission screen; when it is nonzero, the image and OK
 * button are hidden and loading starts at once. On API 23 and up, missing storage permissions are
 * requested first, and the stored flag is read only once they are granted, either in onCreate or
 * in onRequestPermissionsResult. Loading shows a progress dialog, waits 700 ms in the background,
 * then opens DVRVueMain and finishes this activity.
 */
package com.jalroria.hellocctvp1;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalroria.common.AppSetDBManager;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;

import java.util.TimerTask;

public class Splash extends Activity
{
    RelativeLayout splashLayout;
    
    private ProgressDialog progressDialog;
    
    private final String logTag = Splash.class.getSimpleName();
    
    /**
     * Stays 0 until the permission screen is confirmed. Nonzero values come from
     * AppSet.PermissionCheck or are set to 1 by btnClick, and any nonzero value starts loading.
     */
    private int permissionState = 0;

    private boolean hasStarted = false;

    private final int permissionRequestCode = 100;
    
    /**
     * Click handler for the permission OK button, matched by identity against the view found by
     * id. On API 23 and up it refuses with a toast while either storage permission is denied;
     * otherwise it sets the flag, stores it and starts loading.
     */
    public void btnClick(View v)
    {
        if (findViewById(R.id.permission_ok_button) == v)
        {
            if (permissionState == 0 && Build.VERSION.SDK_INT >= 23
                    && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
            {
                Toast.makeText(this, "권한 여부 승인을 해주어야 올바른 이용이 가능합니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            permissionState = 1;

            SQLiteDatabase db = AppSetDBManager.getInstance(Splash.this).getDatabase();
            
            Cursor cursor = db.rawQuery("SELECT PermissionCheck FROM AppSet;", null);
            
            // The flag row is written only when AppSet is empty; an existing row is left
            // unchanged, so a stored 0 stays 0 even though loading still starts this time.
            if (cursor.getCount() == 0)
            {
                ContentValues values = new ContentValues();
                values.put("SetName", "AppSet");
                values.put("PermissionCheck", permissionState);
                db.insert("AppSet", null, values);
            }
            cursor.close();

            startLoading();
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.splash);
        
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        Utils.makeDirectory(Properties.FILE_PATH);
        Utils.makeDirectory(Properties.IMAGE_PATH);

        splashLayout = (RelativeLayout) findViewById(R.id.splashlayout);
        
        if ( Properties.TargetSite == Properties.GetSite.HELLOCCTV )
        {
            splashLayout.setBackgroundResource(R.drawable.hellocctv_splash_bg);
        }

        PackageManager pm = getBaseContext().getPackageManager();
        
        if (pm.checkPermission(Manifest.permission.INTERNET,
                getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.VIBRATE, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.WAKE_LOCK, getBaseContext().getPackageName()) == PackageManager.PERMISSION_GRANTED)

        {
            System.out.println("야호..");
        }

        // Before API 23 permissions are granted at install, so only the stored flag decides. From
        // 23 on, the flag is read only if both storage permissions are already granted.
        if(Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "권한이 설정 되어 있어야 합니다.", Toast.LENGTH_SHORT).show();
                }
                // permissionState stays 0 here, so nothing loads until onRequestPermissionsResult
                // or the OK button moves it on.
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode);
            }
            else{
                SQLiteDatabase db = AppSetDBManager.getInstance(Splash.this).getDatabase();
                Cursor cursor = db.rawQuery("SELECT SetName, PermissionCheck FROM AppSet;", null);
                
                if (cursor.getCount() == 0)
                {
                    permissionState = 0;
                } else
                {
                    cursor.moveToFirst();
                    // Column 1 of the first row is PermissionCheck; a table with no rows counts as
                    // unconfirmed (0).
                    permissionState = cursor.getInt(1);
                }
                cursor.close();
            }
        } else {
            SQLiteDatabase db = AppSetDBManager.getInstance(Splash.this).getDatabase();
            Cursor cursor = db.rawQuery("SELECT SetName, PermissionCheck FROM AppSet;", null);
            
            if (cursor.getCount() == 0)
            {
                permissionState = 0;
            } else
            {
                cursor.moveToFirst();
                permissionState = cursor.getInt(1);
            }
            cursor.close();
        }

        // 권한이 부여 되어 있으면 스플래시 화면 출력 후 바로 로딩
        if (permissionState != 0)
        {
            findViewById(R.id.imageView).setVisibility(View.GONE);
            findViewById(R.id.permission_ok_button).setVisibility(View.GONE);

            startLoading();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ( requestCode == permissionRequestCode )
        {
            NLog.d(logTag, "--> MY_PERMISSION_REQUEST_STORAGE : " + grantResults.length);

            // Results follow the request order, READ then WRITE, and both must be granted. An
            // empty array, which Android returns when the request is interrupted, falls to the
            // refusal branch.
            if ( grantResults.length >= 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED )
            {
                SQLiteDatabase db = AppSetDBManager.getInstance(Splash.this).getDatabase();
                Cursor cursor = db.rawQuery("SELECT SetName, PermissionCheck FROM AppSet;", null);

                if (cursor.getCount() == 0)
                {
                    permissionState = 0;
                }
                else
                {
                    cursor.moveToFirst();
                    permissionState = cursor.getInt(1);
                }
                cursor.close();

                // 권한이 부여 되어 있으면 스플래시 화면 출력 후 바로 로딩
                if (permissionState != 0){
                    if(findViewById(R.id.imageView) != null) {
                        findViewById(R.id.imageView).setVisibility(View.GONE);
                    }

                    if(findViewById(R.id.permission_ok_button) != null) {
                        findViewById(R.id.permission_ok_button).setVisibility(View.GONE);
                    }
                    startLoading();
                }
            } else {
                permissionState = 0;
                Toast.makeText(this, "권한 여부 승인을 해주어야 올바른 이용이 가능 합니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void prepare()
    {
    }
    
    private void startLoading()
    {
        prepare();
        new LoadDataTask().execute();
    }
    
    /**
     * Launches DVRVueMain only while the activity's progressDialog field is non-null, and clears
     * that field first so the launch happens at most once per dialog.
     */
    private class DelayedLaunchTask extends TimerTask
    {
        DelayedLaunchTask()
        {
        }
        
        @Override
        public void run()
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
                
                Intent next = new Intent(getBaseContext(), DVRVueMain.class);
                startActivity(next);
                finish();
            }
        }
    }
    
    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground only waits, and
     * onPostExecute closes the dialog and moves to DVRVueMain.
     */
    private class LoadDataTask extends AsyncTask<Void, Integer, String>
    {
        /**
         * This field belongs to the task and hides the activity's progressDialog field of the same
         * name; the task's methods use only this one.
         */
        ProgressDialog progressDialog;
        
        public LoadDataTask()
        {
        }
        
        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(Splash.this, getString(R.string.waiting), getString(R.string.loading_wait), false, false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Canceling the dialog cancels the task with interruption, which wakes the sleep in
            // doInBackground. A cancelled task gets onCancelled instead of onPostExecute, so no
            // launch follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    LoadDataTask.this.cancel(true);
                }
            });
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // The fixed 700 ms pause keeps the splash visible briefly; if the sleep is
                // interrupted, the trace is printed and the cancellation check still runs.
                Thread.sleep(700);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            // "NOK" marks a cancelled run and "OK" a finished one; onPostExecute does not read the
            // value.
            if (isCancelled())
            {
                return "NOK";
            } else
            {
                return "OK";
            }
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            progressDialog.dismiss();
            
            NLog.d(logTag, "Splash > SetDataAsyncTask > onPostExecute > DVRVueMain");

            // The activity is finished right after starting DVRVueMain, so Back does not return to
            // the splash.
            final Intent intent = new Intent(getBaseContext(), DVRVueMain.class);
            startActivity(intent);
            finish();
            
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }
}
