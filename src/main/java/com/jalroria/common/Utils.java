/*
 * Static helpers shared across the app: logging, media thumbnail lookup and bitmap decoding,
 * scaling, cropping and rotation, little- and big-endian byte packing, dp/sp conversion, file
 * checks, notification building, queries on running tasks, processes and services, and network
 * toggling. For thumbnails, the caller puts an AsyncDrawable holding a weakly referenced
 * BitmapWorkerTask on an ImageView; cancelPotentialWork reads that task back to drop a load for a
 * different path. The task decodes off the UI thread, rotates by EXIF orientation, stores the
 * result in the caller's LruCache and sets it on the view if the view still exists. Both
 * setNotification overloads share the static counter Properties.noti_eventmsgcnt: the six-argument
 * one increments it and both show it as the badge number once it exceeds 1.
 */
package com.jalroria.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.ResultNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class Utils {
    /**
     * Tag for this class's own log output, such as the thumbnail path debug line and the mkdirs
     * message.
     */
    private static final String logTag = Utils.class.getSimpleName();


    /**
     * Compile-time switch for dLog only; eLog always logs whatever this value is.
     */
    private static final boolean debugEnabled = true;
    /**
     * Debug log, written only while debugEnabled is true.
     */
    public static void dLog(String cls, String text){
        if (debugEnabled)   Log.d(cls, text);
    }

    /**
     * The int is turned into text by concatenating it with an empty string before logging.
     */
    public static void dLog(String cls, int val){
        if (debugEnabled)   Log.d(cls, val + "");
    }

    public static void eLog(String cls, String text){
        Log.e(cls, text);
    }

    public static void eLog(String cls, int val){
        Log.e(cls, val + "");
    }

    /**
     * Passed to File.listFiles to keep only directories.
     */
    public static FileFilter getFolderFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * Passed to File.listFiles to keep only regular files, so directories are excluded.
     */
    public static FileFilter getFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    // 동기식 호출
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        // Returns false when the view's pending task already loads the same path, so the caller
        // need not start another one. A task for any other path is cancelled and true is returned;
        // true is also returned when no task is attached. imagePath is set only inside
        // doInBackground, so a task that has not started yet has a null path and is always
        // cancelled here.
        final BitmapWorkerTask bitmapWorkerTask = getTaskFromImageView(imageView);

        if (bitmapWorkerTask != null) {
            final String imgPath = bitmapWorkerTask.imagePath;
            if (data.equals(imgPath)) {
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Only negative x and y are clamped to 0; width and height are used as given, and the library
     * rejects a rectangle reaching past the source edges. The input bitmap is recycled, so callers
     * must use only the returned one.
     */
    public static Bitmap getCropBitmap(Bitmap _bitmap, int x, int y, int width, int height ){
        if ( x < 0 )
            x = 0;
        if ( y < 0 )
            y = 0;

        Bitmap temp = Bitmap.createBitmap( _bitmap, x, y, width, height );
        _bitmap.recycle();
        _bitmap = temp;

        return _bitmap;

    }

    /**
     * Returns the input unchanged when rotation is 0 or the bitmap is null. On success the source
     * is recycled and the rotated copy returned. If memory runs out, the original is returned
     * still usable.
     */
    public static Bitmap getRotatedBitmap( Bitmap _bitmap, int rotation ){

        if (rotation != 0 && _bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotating about the centre, for example (200, 150) for a 400x300 bitmap. createBitmap
            // then sizes the result to the rotated bounds, so 90 degrees yields 300x400.
            matrix.setRotate( rotation, (float)_bitmap.getWidth() / 2, (float) _bitmap.getHeight() / 2);
            try {

                Bitmap tmp = Bitmap.createBitmap(_bitmap, 0, 0,
                        _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
                // Recycle only when a distinct bitmap came back, so the returned object is never a
                // recycled one.
                if (_bitmap != tmp) {
                    _bitmap.recycle();
                    _bitmap = tmp;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            }
        }

        return _bitmap;
    }

    /**
     * Two queries: the first resolves the video's row ID from its content URI, the second looks up
     * that ID in the video thumbnails table and returns the thumbnail's file path, or an empty
     * string when none is found.
     */
    public static String getVideoThumbnailPath(Context _context, Uri _urlToVideo) {
        final String[] videoProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        final ContentResolver cr = _context.getContentResolver();
        Cursor videoCursor = cr.query(_urlToVideo, videoProjection, null, null, null);

        // Stays 0 when the first query returns no row, so the thumbnail lookup then searches for
        // VIDEO_ID 0.
        long videoId = 0;

        if (videoCursor != null && videoCursor.moveToFirst()) {
            final int idCol = videoCursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int filePathCol = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int displayNameCol = videoCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            videoId = videoCursor.getLong(idCol);
            String videoFilePath = videoCursor.getString(filePathCol);
            String videoDisplayName = videoCursor.getString(displayNameCol);


        }

        if (videoCursor != null)
            videoCursor.close();

        final String[] thumbProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

        // The ID is bound through the "?" placeholder as a string argument. Only the first
        // matching thumbnail row is read.
        Cursor thCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(videoId)}, null);
        String retThumPath = "";
        // The finally block closes the thumbnail cursor even if reading a column throws.
        try {
            if(thCursor != null && thCursor.moveToNext()) {

                long thId = thCursor.getLong(0);
                retThumPath = thCursor.getString(thCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

                if (debugEnabled)   dLog(logTag, "id = " + thId + ", retThumPath = " + retThumPath);

            }
        }
        finally {
            if (thCursor != null)
                thCursor.close();
        }

        return retThumPath;
    }


    /**
     * The cache belongs to the caller. The presence check goes through LruCache.get, which also
     * counts as a use of the entry in LRU order.
     */
    public static void addBitmapToMemoryCache( LruCache<String, Bitmap> memoryCache, String key, Bitmap bitmap ) {

        // An existing entry is kept. A second put for the same key does not replace the cached
        // bitmap. A null bitmap (no thumbnail) is not cached.
        if ( bitmap != null && getBitmapFromMemCache( memoryCache, key) == null ) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss.
     */
    public static Bitmap getBitmapFromMemCache( LruCache<String, Bitmap> memoryCache, String key ) {
        return memoryCache.get(key);
    }



    /**
     * targetId is a MediaStore image ID. The system's MICRO thumbnail is returned directly when it
     * exists. Otherwise the MINI thumbnail's file path is looked up and decoded with a sample size
     * that brings both sides to roughly 96 pixels.
     */
    public static Bitmap getDecodeSampledBitmapFromResourceForImage(Context ctx, int targetId, String videoThumbnailFileName) {

        ContentResolver cr = ctx.getContentResolver();
        final String[] videoProjection = new String[]{MediaStore.Images.Media.DATA};
        // Remains empty when no MINI thumbnail row exists, and the decode calls below then have no
        // file to read.
        String _path = "";

        // MICRO 로 thumbnail 먼저 찿고 여기서 얻어왔으면 return;
        Bitmap _bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, targetId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if(_bitmap != null) return _bitmap;

        Cursor thumCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, targetId, MediaStore.Images.Thumbnails.MINI_KIND, videoProjection);
        if (thumCursor != null  &&  thumCursor.moveToFirst()) {

            _path = thumCursor.getString(thumCursor.getColumnIndex(videoProjection[0]));
        }
        if (thumCursor != null)
            thumCursor.close();

        // Decode bounds only to read the image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(_path, options);


        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The larger of the width and height factors wins. For a 512x384 thumbnail: 512/96+1 = 6
        // and 384/96+1 = 5, so the value is 6. The decoder rounds it down to a power of two, 4,
        // and produces 128x96.
        if (options.outWidth > 96) {
            int scale = options.outWidth / 96 + 1;
            if (scale > options.inSampleSize) {
                options.inSampleSize = scale;
            }
        }

        if (options.outHeight > 96) {
            int scale = options.outHeight / 96 + 1;
            if (scale > options.inSampleSize) {
                options.inSampleSize = scale;
            }
        }

        return BitmapFactory.decodeFile(_path, options);
    }



    /**
     * Asks MediaStore for the video's MICRO thumbnail and falls back to the MINI one. Returns null
     * when neither exists. No rotation or scaling happens here.
     */
    public static Bitmap getDecodeSampledBitmapFromResourceForVideo(Context ctx, int targetId, String videoThumbnailFileName) {

        ContentResolver cr = ctx.getContentResolver();
        Bitmap thumb = null;


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        thumb = MediaStore.Video.Thumbnails.getThumbnail(cr, targetId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
        if(thumb != null) return thumb;
        thumb = MediaStore.Video.Thumbnails.getThumbnail(cr, targetId, MediaStore.Video.Thumbnails.MINI_KIND, options);

        return thumb;
    }



    /**
     * The sample factor is the smaller of the two whole-number ratios, so neither side drops below
     * its request by more than the rounding. For example, 4000x3000 with a 1000x1000 request gives
     * min(4, 3) = 3. For an image smaller than the request the ratio is 0, and the decoder treats
     * values up to 1 as no sampling.
     */
    public static Bitmap getDecodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = Math.min(options.outWidth / reqWidth, options.outHeight / reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Sampling is applied when the height exceeds sideLength, and its factor comes from the width
     * as 2 raised to round(log2(width / sideLength)). For width 4000 and side 1000: log2(4) = 2,
     * so the factor is 4. For width 3000: log2(3) ≈ 1.58 rounds to 2, so the factor is also 4 and
     * the decode is 750 wide.
     */
    public static Bitmap bitmapDownResizing(int sideLength, String filePath){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        int scale = 1;
        if (options.outHeight > sideLength) {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(sideLength / (double) options.outWidth) / Math.log(0.5)));
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Same sampling rule as the file-path overload, applied to an in-memory encoded image. A null
     * buffer throws at fileBuffer.length.
     */
    public static Bitmap bitmapDownResizing(int sideLength, byte[] fileBuffer){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, options);

        // Calculate inSampleSize
        int scale = 1;
        if (options.outHeight > sideLength) {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(sideLength / (double) options.outWidth) / Math.log(0.5)));
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        return BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, options);
    }

    /**
     * Scales to exactly outWidth wide, keeping the aspect ratio. resize_ratio works out to
     * outWidth / width; for example, 1000x600 with outWidth 500 gives (500 / 10) / 100 = 0.5 and a
     * 500x300 result. The source is not recycled, and a null source returns null.
     */
    public static Bitmap bitmapFitResizing(int outWidth, Bitmap bitmap){

        Bitmap resize = null;

        if(bitmap != null) {

            float bitmapWidth = (float) bitmap.getWidth();
            float bitmapHeight = (float) bitmap.getHeight();
            float resize_ratio = ((float) outWidth / (bitmapWidth / 100)) / 100;

            resize = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth * resize_ratio), (int) (bitmapHeight * resize_ratio), true);
        }

        return resize;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. Returns null if opening or reading
     * throws IOException; both streams are closed in either case.
     */
    public static byte[] getByteArrayToFile(int buffsize, String filePath) {

        byte[] mybytearray = null;
        FileInputStream fis = null;
//파일을 읽어들일 InputStream 객체
        ByteArrayOutputStream bos = null;
//read 한 내용을 담아둘 output_stream 객체

        try {
            fis = new FileInputStream(filePath);
            bos = new ByteArrayOutputStream();
            byte[] byBuffer = new byte[1024];
            int intReadNum = 0;

            while((intReadNum = fis.read(byBuffer)) != -1){
                bos.write(byBuffer, 0, intReadNum);
            }

            // The extension check ignores case, so "a.JPG" gets the trailing bytes and "a.jpeg"
            // does not. A name without a dot gets none.
            int extensionDotPos = filePath.lastIndexOf(".");
            if(extensionDotPos != -1){
                if("jpg".equals(filePath.substring(extensionDotPos+1).toLowerCase())) {
                    // Append the JPEG end-of-image marker (FF D9)
                    bos.write(255);
                    bos.write(217);
                }
            }

            mybytearray = bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (fis != null)
                    fis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mybytearray;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, creating or overwriting the file at strFilePath,
     * then asks the media scanner to index that path. The scan broadcast is sent whatever the
     * outcome of the write.
     */
    public static boolean SaveBitmapToFileCache(Context context, Bitmap bitmap, String strFilePath) {

        File fileCacheItem = new File(strFilePath);
        boolean isSaved = false;
        OutputStream out = null;

        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            isSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // A failure while closing turns an otherwise successful save into false.
                isSaved = false;
                e.printStackTrace();
            }
        }

        // Let the media scanner pick up the saved file
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strFilePath)));

        return isSaved;
    }


    /**
     * The pixels are expected as 32 bits per pixel, width_ * height_ * 4 bytes, in BMP row order
     * (bottom row first for a positive height). Header fields are written little-endian: the total
     * size at offset 2, the pixel data offset 54 at 10, the info header size 40 at 14, width and
     * height at 18 and 22, 1 plane at 26, 32 bits per pixel at 28, and the pixel byte count at 34.
     */
    public static Bitmap makeBitmapAddHeader(int width_, int height_, byte[] bitmap) {

        // Prepend a 54-byte BMP file header ("BM") and BITMAPINFOHEADER to the raw pixels
        byte[] headbitArray = new byte[bitmap.length + 54];
        ShortToByte( headbitArray, 0, (short) 19778 );
        IntToByte( headbitArray, 2, headbitArray.length );
        IntToByte( headbitArray, 6, 0 );
        IntToByte( headbitArray, 8, 0 );
        IntToByte( headbitArray, 10, 54 );

        IntToByte( headbitArray, 14, 40 );
        IntToByte( headbitArray, 18, width_ );
        IntToByte( headbitArray, 22, height_ );
        ShortToByte( headbitArray, 26, (short) 1 );
        ShortToByte( headbitArray, 28, (short) 32 );

        IntToByte( headbitArray, 30, 0 );
        IntToByte( headbitArray, 34, bitmap.length );
        IntToByte( headbitArray, 38, 0 );
        IntToByte( headbitArray, 42, 0 );
        IntToByte( headbitArray, 46, 0 );

        IntToByte( headbitArray, 50, 0 );
        System.arraycopy( bitmap, 0, headbitArray, 54, bitmap.length );

        // Returns null if the assembled bytes cannot be decoded.
        return BitmapFactory.decodeByteArray( headbitArray, 0, headbitArray.length );
    }



    /**
     * Little-endian: the low byte goes first. 0x1234 becomes 0x34 at pos and 0x12 at pos+1. The
     * caller must leave room for two bytes from pos.
     */
    public static void ShortToByte( byte[] arr, int pos, short val )
    {
        arr[pos] = ( (byte)(val & 0x00FF) );
        arr[pos+1] = ( (byte)( (val & 0xFF00) >>> 8 ) );
    }


    /**
     * Big-endian counterpart of ShortToByte: 0x1234 becomes 0x12 then 0x34.
     */
    public static void ShortToByte2( byte[] arr, int pos, short val )
    {
        arr[pos] = ( (byte)( (val & 0xFF00) >>> 8 ) );
        arr[pos+1] = ( (byte)(val & 0x00FF) );
    }


    /**
     * Little-endian 32-bit write over four bytes from pos. 54 (0x36) becomes 36 00 00 00.
     */
    public static void IntToByte( byte[] arr, int pos, int val )
    {
        arr[pos] = ( (byte)(val & 0x000000FF) );
        arr[pos+1] = ( (byte)( (val & 0x0000FF00) >>> 8 ) );
        arr[pos+2] = ( (byte)( (val & 0x00FF0000) >>> 16 ) );
        arr[pos+3] = ( (byte)( (val & 0xFF000000) >>> 24 ) );
    }


    /**
     * Big-endian counterpart of IntToByte: 0x01020304 becomes 01 02 03 04.
     */
    public static void IntToByte2( byte[] arr, int pos, int val )
    {
        arr[pos] = ( (byte)( (val & 0xFF000000) >>> 24 ) );
        arr[pos+1] = ( (byte)( (val & 0x00FF0000) >>> 16 ) );
        arr[pos+2] = ( (byte)( (val & 0x0000FF00) >>> 8 ) );
        arr[pos+3] = ( (byte)(val & 0x000000FF) );
    }


    /**
     * Converts dp to pixels and rounds to the nearest integer by adding 0.5 before truncating. For
     * example, 10dp at density 2.75 gives 27.5 + 0.5, so 28 pixels.
     */
    public static int getPixelsforDp(Context ctx, float dp){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int pixels = (int) (dp * displayMetrics.density + 0.5f);
        return pixels;
    }

    public static int getPixelsforSp(Context ctx, int sp){
        // applyDimension multiplies by the font scaled density. The int cast truncates rather than
        // rounds.
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
        return pixels;
    }

    public static int getPixelsforSp1(Context ctx, int sp) {
        Resources r = ctx.getResources();
        // This multiplies by scaledDensity, turning sp into pixels. For example, 16 at a
        // scaledDensity of 3.0 gives 48. The fraction is truncated.
        float px = sp * r.getDisplayMetrics().scaledDensity;
        return (int) px;
    }

    /**
     * Screen width in dp: pixels divided by densityDpi / 160. For example, 1080 pixels at 480 dpi
     * gives density 3.0 and a width of 360.
     */
    public static int getWidthDp(Context ctx){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        float density = (float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        int widthDp = (int)(displayMetrics.widthPixels/density);
        return widthDp;
    }

    /**
     * Same conversion as getWidthDp, applied to the screen height in pixels.
     */
    public static int getHeightDp(Context ctx){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        float density = (float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        int heightDp = (int)(displayMetrics.heightPixels/density);
        return heightDp;
    }

    /**
     * Tests the text after the last dot. matches() needs the whole extension to be mp4 or avi in
     * any case: "clip.MP4" is true, "a.mp4.bak" is false. A name with no dot is tested whole, so
     * "mp4" alone is also true.
     */
    public static boolean isVideofile(String file){
        String videoExtension = file.substring(file.lastIndexOf(".") + 1);

        if(videoExtension.matches("(?i)mp4$|(?i)avi$"))
            return true;
        else
            return false;
    }

    /**
     * Same rule as isVideofile, for bmp, jpg or png; "photo.jpeg" is false.
     */
    public static boolean isImagefile(String file){
        String imageExtension = file.substring(file.lastIndexOf(".") + 1);

        if(imageExtension.matches("(?i)bmp$|(?i)jpg$|(?i)png$"))
            return true;
        else
            return false;
    }

    /**
     * Finds the worker task only through an AsyncDrawable on the view. This can still be null if
     * the weakly held task has already been collected.
     */
    private static BitmapWorkerTask getTaskFromImageView(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static int getViewTop(Activity activity, View childView) {
        // childView.getTop() is relative to the child's own parent, so the sum is a position in
        // the window only when that parent is the content view.
        View windowContent = activity.getWindow().findViewById(android.R.id.content);
        return windowContent.getTop() + childView.getTop();
    }

    /**
     * Loads a media thumbnail in the background, caches it and sets it on the ImageView.
     */
    public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so a pending load does not keep a discarded ImageView in memory.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Cache supplied by the caller. Results are stored under the path passed to execute().
         */
        LruCache<String, Bitmap> memoryCache;


        Context context;
        /**
         * MediaStore row ID handed to the MICRO/MINI thumbnail lookups.
         */
        int mediaId = 0;
        int mediaType;
        /**
         * Assigned at the start of doInBackground and compared by cancelPotentialWork.
         */
        private String imagePath;
        private int reqWidth = 0;
        private int reqHeight = 0;

        /**
         * Constructor for MediaStore thumbnails; mediaType picks the image (300) or video (400)
         * path.
         */
        public BitmapWorkerTask(Context context, LruCache<String, Bitmap> memoryCache,
                                ImageView imageView, int mediaId, int mediaType ) {
            this.context = context;
            this.mediaId = mediaId;
            this.mediaType = mediaType;
            this.memoryCache = memoryCache;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * This constructor leaves context null and mediaType 0, so doInBackground runs neither
         * decode branch and its result is null.
         */
        public BitmapWorkerTask(LruCache<String, Bitmap> memoryCache,
                                ImageView imageView, int reqWidth, int reqHeight ) {
            this.memoryCache = memoryCache;
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The first argument is a file path. It is read for EXIF orientation and also used as
            // the cache key.
            imagePath = params[0];
            Bitmap _bitmap = null;

            //check if it's been canceled
            if( isCancelled() ) return null;

            // Stays 0, meaning no rotation, when the EXIF data cannot be read.
            int degreeRotate = 0;
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                degreeRotate = exifOrientationToDegrees(exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 300: image, 400: video
            if( mediaType == 300 ){
                _bitmap = getDecodeSampledBitmapFromResourceForImage(context, mediaId, imagePath );
                _bitmap = Utils.getRotatedBitmap( _bitmap, degreeRotate );

            }
            else if( mediaType == 400 ){
                _bitmap = getDecodeSampledBitmapFromResourceForVideo( context, mediaId, imagePath );
                _bitmap = Utils.getRotatedBitmap( _bitmap, degreeRotate );
            }

            // A null result is not cached, as addBitmapToMemoryCache skips null bitmaps.
            addBitmapToMemoryCache( memoryCache, String.valueOf(params[0]), _bitmap );

            return _bitmap;
        }


        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A task cancelled after decoding does not touch the view, although its bitmap has
            // already been cached.
            if ( isCancelled() )
              bitmap = null;

            // The view may have been garbage-collected while loading, in which case nothing is
            // set.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    /**
     * Placeholder drawable with no image, put on an ImageView while its task runs, so
     * getTaskFromImageView can find that task again. The reference is weak, so the drawable does
     * not keep a finished task alive.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Only the three pure rotations map to 90, 180 and 270 degrees. Normal, undefined, flipped and
     * transposed orientations all give 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        { return 90; }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {  return 180; }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {  return 270; }
        return 0;
    }

    /**
     * False only for the four exact strings "NOK", "CANCEL", "NET" and "NoLogin"; any other text,
     * such as "OK", counts as success. The comparison is case-sensitive, and a null result throws.
     */
    public static boolean checkResult(Context context, String result) {
        boolean isSuccess = true;

        if ( result.equals("NOK") )
            isSuccess = false;

        else if ( result.equals("CANCEL") )
            isSuccess = false;

        else if ( result.equals("NET") )
            isSuccess = false;

        else if ( result.equals("NoLogin") )
            isSuccess = false;

        return isSuccess;
    }

    public static String getPhoneNumber(Context _context) {
        TelephonyManager mgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // May be null or empty, for example when the SIM does not store the number. In that case
        // the fixed default below is used.
        String phoneNum = mgr.getLine1Number();
        if (phoneNum == null || "".equals(phoneNum)) {
            phoneNum = "01012345678";
        }
        if(phoneNum!=null)
            phoneNum = phoneNum.replace("+82","0");
        return phoneNum;
    }

    /**
     * Linear search over all MDSIModelID values, comparing each one's string resource with
     * model_no_full exactly. Returns the first match, or null when the loop runs past the end
     * without a break.
     */
    public static MDSILib.MDSIModelID getMDSIDvrModel(Context context, String model_no_full) {

        MDSILib.MDSIModelID mdsiModelID = null;

        MDSILib.MDSIModelID[] modeles = MDSILib.MDSIModelID.values();
        int i_model = 0;
        for( i_model = 0; i_model < modeles.length; i_model++){

            if( context.getString(modeles[i_model].getName()).equals( model_no_full) )
                break;

        }

        if (i_model >= modeles.length) {
            return null;
        }

        mdsiModelID = modeles[i_model];

        return mdsiModelID;

    }

    /**
     * Does nothing if the path is missing. The result of delete is not reported, and File.delete
     * removes a directory only when it is empty.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    public static boolean isFileExist(String path) {
        File file = new File(path);
        if (file.exists())
            return true;
        return false;
    }

    /**
     * Creates the directory and any missing parents. The message is logged at error level on every
     * creation attempt, whether or not mkdirs succeeds.
     */
    public static void makeDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
            Log.e(logTag, "--> mkdirs " + file.getAbsolutePath());
        }
    }

    /**
     * Both branches build the same tap action: it opens ResultNotification with the extra
     * "selNoti", through a TaskStackBuilder PendingIntent. The API 26+ branch also passes the
     * channel id "channel-01" and sets high priority. The badge number comes from the shared
     * counter, which this overload reads but never changes.
     */
    public static Notification setNotification(Context ctx, String title, String msg, int notificationFlag, int selNoti)
    {



        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if ( Build.VERSION.SDK_INT >= 26){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "channel-01");
            Intent notificationIntent = new Intent(ctx, ResultNotification.class);

            notificationIntent.putExtra("selNoti", selNoti);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
            );

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addNextIntent(notificationIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this method
            // share one PendingIntent. Its selNoti extra is overwritten by the latest call, so
            // tapping an older notification delivers the newest value.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.hellocctv_icon_notification);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            builder.setColor(ContextCompat.getColor(ctx, R.color.blue_default));

            // The counter is incremented by the six-argument setNotification; a count of 1 shows
            // no number.
            if(Properties.noti_eventmsgcnt > 1)
                builder.setNumber(Properties.noti_eventmsgcnt);

            Notification n = builder.build();

            return n;
        }

        else{
            // The channel-less builder constructor is used for releases below API 26.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            Intent notificationIntent = new Intent(ctx, ResultNotification.class);

            notificationIntent.putExtra("selNoti", selNoti);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
            );

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.hellocctv_icon_notification);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            builder.setColor(ContextCompat.getColor(ctx, R.color.blue_default));

            if(Properties.noti_eventmsgcnt > 1)
                builder.setNumber(Properties.noti_eventmsgcnt);

            Notification n = builder.build();

            return n;
        }




    }

    /**
     * Only the event type gets a tap action: it opens ResultNotification through
     * PendingIntent.getActivity with the caller's notificationFlag. Each event call increments the
     * shared counter, and the first event shows no number while the second shows 2. Nothing here
     * resets the counter. Other types stay in the shade when tapped, because auto-cancel is off.
     */
    public static Notification setNotification(Context ctx, String title, String msg, int notificationFlag, int notificationType, int soundID)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

        if(notificationType == Properties.noti_event_type )
        {
            Intent notificationIntent = new Intent(ctx, ResultNotification.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
            PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, notificationFlag);
            builder.setContentIntent(intent);
        }

        builder.setSmallIcon(R.drawable.dvrviewer_launcher);
        builder.setContentTitle(title);
        builder.setContentText(msg);

        // soundID 0: vibrate only, otherwise play the raw sound resource
        if(soundID == 0)
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        else
            builder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundID));

        if (notificationType == Properties.noti_event_type )
        {
            builder.setAutoCancel(true);
            Properties.noti_eventmsgcnt++;
            if(Properties.noti_eventmsgcnt > 1)
                builder.setNumber(Properties.noti_eventmsgcnt);
        }
        else
            builder.setAutoCancel(false);

        Notification n = builder.build();

        return n;
    }

    /**
     * Returns the class name of the top activity of the most recent task. This throws if the list
     * is empty. On newer Android releases getRunningTasks reports only the caller's own tasks.
     */
    public static String getTopActivity(Context ctx){
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        return taskInfo.get(0).topActivity.getClassName();
    }

    /**
     * True when at least one of up to 100 running tasks has its base activity in packageName.
     */
    public static boolean isOnPakage(Context ctx, String packageName){
        int packageFound = 0;
        ActivityManager mngr = (ActivityManager) ctx .getSystemService(Context.ACTIVITY_SERVICE );

        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(100);

        for ( Iterator<ActivityManager.RunningTaskInfo> i = taskList.iterator(); i.hasNext(); ){
            ActivityManager.RunningTaskInfo task = i.next();
            if ( task.baseActivity.getPackageName().equals(packageName) ){
                packageFound++;
            }
        }

        if ( packageFound >= 1 ){
            return true;
        }
        return false;
    }

    /**
     * Stops at the first task whose base activity is in packageName. The result is true only if
     * that task's base activity class is className; later tasks of the same package are not
     * examined.
     */
    public static boolean isOnBaseClass(Context ctx, String packageName, String className){
        ActivityManager mngr = (ActivityManager) ctx .getSystemService(Context.ACTIVITY_SERVICE );

        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(100);

        for ( Iterator<ActivityManager.RunningTaskInfo> i = taskList.iterator(); i.hasNext(); ){
            ActivityManager.RunningTaskInfo task = i.next();
            if ( task.baseActivity.getPackageName().equals(packageName) ){

                if ( task.baseActivity.getClassName().equals(className) ){
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Brings an existing instance of inClass to the front, finishing the activities above it, and
     * reuses it when it is already on top. No FLAG_ACTIVITY_NEW_TASK is added, so ctx is expected
     * to be an Activity.
     */
    public static void clearTopActivity(Context ctx, Class<?> inClass){
        Intent intent = null;

        intent = new Intent(ctx, inClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }

    /**
     * Neither branch returns. true runs pending finalizers and then calls System.exit(0); false
     * kills this process directly by its own pid.
     */
    public static void killApp(boolean killSafely) {
        if (killSafely) {
            System.runFinalizersOnExit(true);
            System.exit(0);
        } else {
            // Kill the application's process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // Checks whether a process with the given name is running.
    public static boolean isRunnigProcess(Context ctx, String process)
    {
        // Becomes true on the first process whose name equals process exactly; the loop stops
        // there.
        boolean isBackground = false;
        ActivityManager mngr = (ActivityManager) ctx .getSystemService(Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> runningProcess = mngr.getRunningAppProcesses();

        for ( ActivityManager.RunningAppProcessInfo runner : runningProcess ){
            if ( runner.processName.equals(process) ) {
                isBackground = true;
                break;
            }
        }

        return isBackground;
    }


    /**
     * Compares each service's fully qualified class name with cls, across at most 100 running
     * services.
     */
    public static boolean isServiceRunning(Context ctx, String cls){
        ActivityManager mngr = (ActivityManager) ctx .getSystemService(Context.ACTIVITY_SERVICE );

        List<ActivityManager.RunningServiceInfo> services = mngr.getRunningServices(100);
        for ( Iterator<ActivityManager.RunningServiceInfo> i = services.iterator(); i.hasNext(); ){
            ActivityManager.RunningServiceInfo service = i.next();

            if ( service.service.getClassName().equals(cls) ){
                return true;
            }
        }

        return false;
    }


    /**
     * Data를 통신사를 이용하도록 하는 함수
     * Toggles mobile data (through reflection) and Wi-Fi to match the requested state.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {

        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Mobile data is toggled only on a device that has it (mobileInfo is null on a Wi-Fi-only
        // one) and when its connected state differs from the request, through the hidden
        // setMobileDataEnabled method reached via reflection. Any reflection failure is printed
        // and otherwise ignored.
        if ( mobileInfo != null && enabled != mobileInfo.isConnected()) {
            try {
                final Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
                final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
                final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Wi-Fi follows the same flag as mobile data: enabling turns both on and disabling turns
        // both off. The check uses the connected state, so a Wi-Fi radio that is on but
        // unconnected is set to enabled again when enabled is true. wifiInfo is used without a
        // null check.
        if ( enabled != wifiInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enabled);
        }
    }

}
