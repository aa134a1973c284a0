/*
 * Plays back recorded DVR video through the native MDSILib player, starting either at a chosen
 * date's first recording or at a chosen event. onCreate reads the DVR, the search mode and the
 * date or event from the intent, fills the time fields, builds the GL surface and starts
 * PlaybackLoadTask, which selects the channel and then posts SetDateTime to uiHandler so
 * SetTimeTask can seek the library. Library callbacks arrive through messageHandler in
 * processMessage, which resizes the surface, updates the time text and reacts to pauses and
 * disconnects. The buttons change playState and playSpeed, and sendPlayCommand turns that pair
 * into a library command. The ready flag gates both handlers, and isCapture is set on the UI
 * thread and read by the renderer on the GL thread.
 */
package com.jalroria.hellocctvp1.search;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalroria.common.ChannelList;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EventListInfo;
import com.jalroria.common.ImageFrameInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.NNetworkUtils;
import com.jalroria.common.PriorityAsyncTask;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.common.custom.Custom_SpinnerAdapter;
import com.jalroria.hellocctvp1.GLRenderer;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.OpenGLSurfaceView;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;
import com.jalroria.hellocctvp1.live.LiveSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.opengles.GL10;

public class SearchPlayer extends Activity implements OpenGLSurfaceView.Listener {
    private static final String TAG = "SearchPlayer";
    /**
     * The what-code for uiHandler's text-dialog branch; it is kept apart from the MessageType
     * codes 0 to 4, which share the same handler.
     */
    private static final int MESSAGE_SHOW_DIALOG = 17294058;

    /**
     * Set to this in onCreate; showExitDialog passes it to finishAffinity.
     */
    private Activity activity;

    private ScaleGestureDetector scaleDetector;
    /**
     * Toggled by the zoom button; while false, joinTouchListener treats every finger lift as a tap
     * that shows or hides the controls.
     */
    private boolean isZoomed = false;
    /**
     * Set on a finger lift while zoomed and cleared by ScaleListener when a pinch scales;
     * ACTION_MOVE computes pan offsets only while it is set.
     */
    private boolean isPanning = false;
    private boolean isPendingTouchBus = false;
    private float lastTouchX = 0, lastTouchY = 0;
    private int mTouchPending = -1;
    /**
     * Tracks whether the title bar and controller are shown; setControllerVisible keeps it in
     * step, and both tap paths read it to choose the opposite state.
     */
    private boolean isControlVisible = true;

    /**
     * Registered with the library in onResume through setResponseHandler, so every library
     * callback passes through processMessage; the speed buttons also post PlaySpeedUpdate here.
     */
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

    /**
     * Built by initSurface; processMessage drops it on an abnormal finish, after which
     * onVideoSizeChanged does nothing.
     */
    protected ChannelInformation _channels = null;
    private View titleBar;
    private RelativeLayout controllerLayout;
    private MDSILib mdsiLib = null;
    private DvrInfo dvrInfo = null;

    private ProgressDialog progressDialog;

    /**
     * Read from the intent's "SearchMode" and compared with the SearchDate and SearchEvent modes
     * to choose the start time, the title bar layout and the initial channel.
     */
    private int searchMode = 0;
    private int year;
    /**
     * Held zero-based: event mode subtracts one from the event's month, while initViews shows
     * month+1 and SetTimeTask receives month+1.
     */
    private int month;
    private int day;
    /**
     * Date mode only: key is a channel number as a string, value is that channel's recording times
     * encoded as hour*100+minute, so 1435 means 14:35.
     */
    private HashMap<String, ArrayList<Integer>> channelMap;
    private EventListInfo eventInfo;

    /**
     * Time strings parsed into SetTimeTask whenever SetDateTime runs; initDateFields and the
     * channel dialog's OK button set them.
     */
    private String hourText = "0";
    private String minuteText = "0";
    private String secondText = "0";

    /**
     * Current spinner positions in the channel dialog; the OK button uses them to pick from
     * channelKeys, hours and minutes.
     */
    private int channelSelection = 0;
    private int hourSelection = 0;
    private int minuteSelection = 0;

    private Spinner channelSpinner;
    private Spinner hourSpinner;
    private Spinner minuteSpinner;

    /**
     * channelKeys is sorted numerically in onCreate; hours and minutes are rebuilt each time a
     * channel or hour is chosen in the dialog.
     */
    private ArrayList<String> channelKeys = null;
    private ArrayList<String> hours = null;
    private ArrayList<String> minutes = null;

    /**
     * Filled by PlaybackTimeUpdate with year, month, day, hour, minute and second at indices 0 to
     * 5.
     */
    private int[] playbackTime;
    /**
     * Kept to powers of two from 1 up to maxPlaySpeed by the speed buttons, which halve or double
     * it.
     */
    private int playSpeed = 1;
    private TextView speedText;
    private TextView titleText;
    private TextView dateText;
    private TextView timeText;
    private Button reverseButton;
    private Button pauseButton;
    private Button playButton;
    private Button speedDownButton;
    private Button speedUpButton;

    /**
     * The codes are ordered so that a code above Play_Pause (2) means forward or reverse playback
     * is running; the back key, the back button and the pause button test for that with a
     * greater-than comparison.
     */
    private enum PlayState {
        Play_None(0),
        Play_Ready(1),
        Play_Pause(2),
        Normal_Play(3),
        Reverse_Play(4);
        private final int code;
        PlayState(int code) {
            this.code = code;
        }
        public int getCode() { return code; }
    }

    /**
     * SetDateTime and SetController are uiHandler what-codes, while Play_Pause and Normal_Play
     * serve as status codes for updateButtons; reverse is passed to updateButtons as the literal
     * 1, not as Reverse_Play's 4.
     */
    private enum MessageType {
        SetDateTime(0),
        SetController(1),
        Play_Pause(2),
        Normal_Play(3),
        Reverse_Play(4);

        private final int msgType;
        MessageType(int msgType) {
            this.msgType = msgType;
        }
        public int getCode() { return msgType; }
    }

    private PlayState playState = PlayState.Play_None;
    /**
     * Starts at 64 and is replaced in onCreate by the maximum speed of the DVR's model.
     */
    private int maxPlaySpeed = 64;
    /**
     * Zero-based channel number; the title shows it plus one, and event mode derives it as
     * channelMask minus one, so a channelMask of 3 gives index 2.
     */
    private int channelIndex = 0;

    /**
     * Last video size reported by a Resize message; setChannelMask zeroes it so the first Resize
     * after a channel change always resizes the surface.
     */
    private int[] surfaceSize = new int[2];

    /**
     * Set true in initSurface or by the surface-ready callback; both handlers drop every message
     * until then.
     */
    private boolean ready = false;
    private Object lock = new Object();

    private Dialog channelDialog;

    /**
     * Written by resizeSurface's UI-thread runnable with the full display size; both capture paths
     * use these as the image size.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Set by the capture button on the UI thread and cleared by ChildRenderer on the GL thread at
     * the start of the next drawn frame.
     */
    private boolean isCapture = false;


    /**
     * Set by the back key and the back button; it makes onPause stop decoding and return instead
     * of sending the task back and finishing, and it lets Resize messages skip the abnormal-finish
     * check.
     */
    private boolean exiting = false;

    /**
     * Renderer for the playback surface: after the base class draws, each frame either draws
     * decoded video or the library's sequence image for its channel, and it takes a pending
     * screenshot first because reading the frame buffer has to happen on the GL thread.
     */
    private class ChildRenderer extends GLRenderer {
        public ChildRenderer(int channel, Context context, boolean bSurfaceImageDraw) {
            super(channel, context, bSurfaceImageDraw);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            super.onDrawFrame(gl);

            // SetSurfaceImageDraw(true) in onVideoSizeChanged selects this video branch;
            // loadPlaybackImage sets it false so the blank sequence image is drawn until video
            // arrives.
            if (_bSurfaceImageDraw) {
                if (isCapture) {
                    isCapture = false;
                    // PixelCopy exists from API 24; older devices read pixels back with
                    // glReadPixels.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        saveScreenshotFromWindow();
                    } else {
                        captureScreenshotGl();
                    }

                }

                System.out.println("onDrawFrame calling");
                // The channel is reduced modulo 4 before drawing, so channel 5 draws with 1.
                if (mdsiLib != null) mdsiLib.nDrawVideo(channelIndex % 4);
            } else {
                if (mdsiLib != null) mdsiLib.nSequenceimageDraw(_channel);
            }
        }
    }

    /**
     * Turns the asynchronous PixelCopy request into a blocking call: the caller holds this
     * object's monitor, issues the request, and waits up to one second for the result, which
     * arrives on a separate handler thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static class PixelCopyHelper implements PixelCopy.OnPixelCopyFinishedListener {
        private static Handler handler;
        private int copyResult = -1;

        static {
            HandlerThread handlerThread = new HandlerThread("PixelCopyHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        /**
         * The caller must hold the monitor, as both copyFrom methods do; if no result arrives
         * within 1000 ms, wait returns normally and copyResult is still -1, which the caller
         * treats as a failed copy.
         */
        private int awaitResult() {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                System.out.println("PixelCopy request didn't complete within 1s");
            }
            return copyResult;
        }

        public int copyFrom(Surface surface, Bitmap target) {
            synchronized (this) {
                // The request is issued while holding the monitor, and the callback needs that
                // monitor to store its result, so the result cannot be delivered before wait
                // releases it and starts listening.
                PixelCopy.request(surface, target, this, handler);
                return awaitResult();
            }
        }

        public int copyFrom(SurfaceView surfaceView, Bitmap target) {
            synchronized (this) {
                PixelCopy.request(surfaceView, target, this, handler);
                return awaitResult();
            }
        }

        @Override
        public void onPixelCopyFinished(int copyResult) {
            synchronized (this) {
                this.copyResult = copyResult;
                notify();
            }
        }
    }

    /**
     * Runs on the GL thread from onDrawFrame: copies the surface into a bitmap of surfaceWidth by
     * surfaceHeight, writes it as a quality-100 JPEG named IMG_yyyyMMdd_HHmmss.jpg under
     * IMAGE_PATH, tells the media scanner, and reports the outcome through uiHandler because
     * dialogs must be shown on the UI thread.
     */
    private void saveScreenshotFromWindow() {
        final SearchPlayer.PixelCopyHelper pixelCopyHelper = new SearchPlayer.PixelCopyHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String getTime = sdf.format(new Date());
            String jpgName = "IMG_" + getTime + ".jpg";
            String result = Properties.IMAGE_PATH + jpgName;

            // The size comes from resizeSurface and must be non-zero when capture is pressed,
            // because Bitmap.createBitmap rejects a zero width or height.
            Bitmap screenShot = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
            // A copy that failed or timed out leaves the bitmap empty: nothing is saved, and the
            // failure is shown.
            if (pixelCopyHelper.copyFrom(_channels.glView, screenShot) != PixelCopy.SUCCESS) {
                if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, getString(R.string.savescreenshotfail)));
                return;
            }

            File imagePath = new File(Properties.IMAGE_PATH);
            // If the directory cannot be made, opening the stream throws FileNotFoundException,
            // which the catch below reports in a dialog.
            if (!imagePath.exists()) imagePath.mkdirs();
            // The stream is closed before the media scanner is told, and by the try when writing
            // fails.
            try (FileOutputStream out = new FileOutputStream(result)) {
                screenShot.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));
                // The dialog names the file under CAPTURE_PATH, not under IMAGE_PATH, which is
                // where it was written.
                if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, String.format(getString(R.string.savescreenshot), Properties.CAPTURE_PATH + jpgName)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, e.getLocalizedMessage()));
            } catch (IOException e) {
                e.printStackTrace();
                if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Tells the library to decode one channel: the bitmask sets only that channel's bit, so
     * channel 3 gives 1<<3 = 8, and the array lists the channel in slot 0 with -1 in the rest. It
     * also zeroes surfaceSize so the next Resize resizes the surface.
     */
    private void setChannelMask(int chNum) {
        NLog.e(TAG, "SearchPLayer setChannelMaskNum channel = " + chNum);
        int[] channelMask = {-1, -1, -1, -1};

        channelMask[0] = chNum;

        surfaceSize[0] = 0;
        surfaceSize[1] = 0;
        int resultMask = 0 | (1 << chNum);

        NLog.e(TAG, "SearchPLayer setChannelMaskNum -> libMdsi.nSetChannelMask resultMask = "+chNum);
        mdsiLib.nSetChannelMask(0, 0, resultMask, channelMask);
    }

    /**
     * Returns at once when either the surface or the input size is zero.
     */
    private void computeScale(int widthIn, int heightIn){
        if (surfaceWidth == 0 || surfaceHeight == 0 || widthIn == 0 || heightIn == 0) {
            return;
        }

        if(widthIn <= surfaceWidth && heightIn <= surfaceHeight){
            if(widthIn <  surfaceWidth && heightIn < surfaceHeight) {
                float scaleX = (float)surfaceWidth / (float)widthIn;
                float scaleY = (float)surfaceHeight / (float)heightIn;

                if(scaleY <= 1 && scaleX <= 1){
                    return;
                }
                else if(scaleY <= scaleX){
                } else if(scaleX >= scaleY){
                }
            }
            else{
            }
        }else{
            float scaleX = (float)widthIn / (float)surfaceWidth;
            float scaleY = (float)heightIn / (float)surfaceHeight;

            if(scaleY <= 1 && scaleX <= 1){
                return;
            }	else if(scaleY <= scaleX){
            } else if(scaleX >= scaleY){
            }
        }
    }

    /**
     * Sizes the layout's GL surface, makes this activity its touch listener, and attaches a
     * renderer: the one held by _channels when it exists, otherwise a plain GLRenderer.
     */
    private void setSurfaceLayout(int surface, int sX, int sY){
        GLSurfaceView glSurface = (GLSurfaceView) findViewById(surface);
        ViewGroup.LayoutParams params = glSurface.getLayoutParams();
        // During onCreate the container has not been laid out yet and reports 0 for both sizes, so
        // this yields width -1 (the value of MATCH_PARENT) and height 0 until resizeSurface sets
        // the display size.
        params.width = sX - 1; params.height = sY;
        glSurface.setLayoutParams(params);

        OpenGLSurfaceView openGLView = (OpenGLSurfaceView)glSurface;
        openGLView.setListener(this);

        if(_channels != null) {
            _channels.setGLView(openGLView);
        }
        else{
            openGLView.setRenderer(new GLRenderer());
        }
    }

    // Constructor
    public SearchPlayer() {}

    /**
     * Pairs the renderer with the view it draws into; the constructor builds a view that is not
     * added to any layout here, and setGLView then moves the renderer onto the layout's surface.
     */
    protected class ChannelInformation{
        private OpenGLSurfaceView glView = null;
        private GLRenderer renderer;

        public ChannelInformation(GLRenderer renderer) {
            glView = new OpenGLSurfaceView(getApplicationContext());
            this.renderer = renderer;
            glView.setRenderer(renderer);
        }

        public void setGLView(OpenGLSurfaceView glSurface){
            this.glView = glSurface;
            glView.setRenderer(renderer);
        }

        /**
         * Passes the new frame size to the renderer and asks the current view to draw a frame with
         * it.
         */
        public void videoUpdate(int width, int height ){
            renderer.setVideoSize(width, height);

            if(glView != null) glView.requestRender();
        }
    }

    /**
     * Runs on the main thread through WeakMessageHandler and dispatches on the library's
     * Handler_Type indices; messages that arrive before ready is set are dropped.
     */
    private void processMessage(Message msg) {
        if(!ready) return;
        if(msg.what == MDSILib.Handler_Type.Resize.getIndex()) {
            ImageFrameInfo imageInfo = (ImageFrameInfo)msg.obj;
            NLog.d(TAG, "SearchPlayer Handler_Type.Resize >  imageInfo.iWidth = "+imageInfo.iWidth + " imageInfo.iHeight = "+imageInfo.iHeight);
            // Resizes only when the reported size differs from the last one; resizeSurface then
            // applies the full display size whatever size it is given.
            if(surfaceSize[0] != imageInfo.iWidth || surfaceSize[1] != imageInfo.iHeight)
            {
                surfaceSize[0] = imageInfo.iWidth;
                surfaceSize[1] = imageInfo.iHeight;
                resizeSurface(R.id.surface, surfaceSize[0], surfaceSize[1] );
            }

            // When the library is active and the user is not leaving with back, a global flag set
            // false by onPause marks an abnormal finish; the surface holder is then dropped and
            // the video is never switched on.
            if(mdsiLib != null && (!exiting)){
                NLog.d(TAG, "SearchPlayer 비정상 종료 mNormalTerminator Check....0");
                if(Properties.getAppNormalFinish() == false) {
                    _channels = null;
                    NLog.e(TAG, "SearchPlayer 비정상 종료 mLiveSurfaceView MainDrawThread Close !!");
                    return;
                }
            }
            onVideoSizeChanged(imageInfo.iWidth, imageInfo.iHeight);
        } else if(msg.what == MDSILib.Handler_Type.GetPlaybackDayStatus.getIndex()){
            // dayStatus holds 1440 bytes per channel, one for each minute of the day, and arg1 is
            // the channel count, so the array must be at least arg1*1440 long. Each non-zero
            // minute is stored as hour*100+minute: offset 875 in a channel's block gives 14*100+35
            // = 1435.
            HashMap<String, ArrayList<String>> channelTime = new HashMap<String, ArrayList<String>>();
            byte[] dayStatus = (byte[])msg.obj;

            for(int i=0; i<msg.arg1; i++){
                boolean hasData = false;
                ArrayList<String> dayTimeList = new ArrayList<String>();
                for(int j=i*1440; j<(i*1440)+1440; j++){
                    if(dayStatus[j] != 0x00){
                        hasData = true;
                        dayTimeList.add("" + (((j-(i*1440))/60)*100 + ((j-(i*1440))%60)));
                    }
                }
                if(hasData){
                    NLog.d("TAG", "i = " + i);

                    channelTime.put("" + i, dayTimeList);
                }

                NLog.d("TAG", "i = " + i);
            }

        } else if (msg.what == MDSILib.Handler_Type.PlaybackTimeUpdate.getIndex()) {
            // The library sends the current playback position as six ints: year, month, day, hour,
            // minute, second.
            playbackTime = (int[])msg.obj;
            NLog.d(TAG, "sTime year = " + playbackTime[0] + " month = " + playbackTime[1] + " day = " + playbackTime[2]);
            NLog.d(TAG, "sTime hour = " + playbackTime[3] + " minute = " + playbackTime[4] + " second = " + playbackTime[5]);

            NLog.d(TAG, "========> sTime hour = " + playbackTime[3] + " minute = " + playbackTime[4] + " second = " + playbackTime[5]);
            NLog.d(TAG, "Handler_Type.PlaybackTimeUpdate  pStatus = " + playState);

            String strHour;
            String strMinute;
            String strSecond;

            // A value below 10 gets a leading zero, so 7 becomes "07 " and 12 stays "12 "; a
            // zero-padded second gets no trailing space.
            if(playbackTime[3]/10 >= 1)
                strHour = "" +playbackTime[3] + " ";
            else
                strHour = "0" +playbackTime[3] + " ";

            if(playbackTime[4]/10 >= 1)
                strMinute = "" +playbackTime[4] + " ";
            else
                strMinute = "0" +playbackTime[4] + " ";

            if(playbackTime[5]/10 >= 1)
                strSecond = "" +playbackTime[5] + " ";
            else
                strSecond = "0" +playbackTime[5];

            // The month is shown as the library sends it, while initViews adds one to the
            // zero-based field.
            dateText.setText(playbackTime[0] + " "+ getString(R.string.year) + "  "+ playbackTime[1]+ " " + getString(R.string.month) + "  "+ playbackTime[2] + " " +getString(R.string.day));
            timeText.setText(strHour + getString(R.string.colon)  + " "+ strMinute + getString(R.string.colon) + " " + strSecond);

        } else if (msg.what == MDSILib.Handler_Type.PlaybackDisconnected.getIndex()) {
            NLog.d(TAG, "SearchPlayer PlaybackDisconnected  is called !!");
            // The progress dialog is closed before the notice is shown; on OK, a lost network
            // leads to the exit dialog, and otherwise the app returns to the DVR detail screen
            // with the activities above it cleared.
            dismissProgress();
            // End 팝업 처리
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!NNetworkUtils.isAvailableNetwork(SearchPlayer.this)) {
                        NLog.e(TAG, "SearchPlayer PlaybackDisconnected  is not available Network (Wifi, 3/4G) !!");
                        showExitDialog(R.string.network_connectopenfail);
                    }
                    else {
                        Utils.clearTopActivity(SearchPlayer.this, DvrDetail.class);
                    }
                }
            };
            DialogUtils.DialogOK(this, R.string.progress_disconnectedfinish, dialogListener);
        } else if (msg.what == MDSILib.Handler_Type.PlaybackPauseReason.getIndex()) {
            // The reason arrives as a boxed int; whatever its value, the steps after the reason
            // checks run the same way.
            int msgType = (int)msg.obj;
            if(msgType == MDSILib.PlaybackPauseReason.Unknown.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.UserRequest.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.EndOfData.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.Step.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.Overwritten.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.ReadFail.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.NearJump.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.CancelAVI.getIndex()){

            }else if(msgType == MDSILib.PlaybackPauseReason.NextRequest.getIndex()){
            }else if(msgType == MDSILib.PlaybackPauseReason.EndofRequest.getIndex()){
            }
            NLog.e(TAG, "SearchPlayer PlaybackPauseReason msgType = " + msgType);

            // The channel button goes back to its normal look, because the channel dialog opens
            // only while playback is paused.
            titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select);

            playState = PlayState.Play_Pause;
            // For the TOA and TBT site targets, the pause command is sent back to the library,
            // because playState is now Play_Pause.
            if (Properties.TargetSite == Properties.GetSite.TOA || Properties.TargetSite == Properties.GetSite.TBT)
                sendPlayCommand();
            // Buttons are re-enabled before the pause highlight is set, since updateButtons
            // changes only the one button it highlights.
            enableButtons();
            updateButtons(MessageType.Play_Pause.getCode());

        } else if (msg.what == MDSILib.Handler_Type.PlaySpeedUpdate.getIndex()) {
            // The label reads the playSpeed field, which the click handler has already changed
            // before posting, not msg.arg1.
            speedText.setText(playSpeed + " X");
            NLog.e(TAG, "SearchPlayer PlaySpeedUpdate PaySpeed = " + playSpeed + " X");
        }
    }

    private final int initialValue = 0;
    /**
     * Holds only a weak reference, so queued library messages do not keep a closed activity in
     * memory; once the activity is collected, messages are dropped. The no-argument constructor
     * binds it to the looper of the creating thread, here the main thread, because it is created
     * in a field initializer.
     */
    private static class WeakMessageHandler extends Handler {
        private final WeakReference<SearchPlayer> activityRef;
        public WeakMessageHandler(SearchPlayer activity) {
            super();
            activityRef = new WeakReference<SearchPlayer>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchPlayer activity = this.activityRef.get();
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }

    /**
     * The channel key must be a decimal string; otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    private void selectChannel(String chNum){
        int channel = Integer.parseInt(chNum);
        setChannelMask(channel);
    }

    /**
     * Fills the hour spinner with the distinct hours in lTime. Only neighbouring duplicates are
     * skipped, so the times must be in ascending order: [905, 930, 1410] gives "9" and "14".
     * Choosing an hour rebuilds the minute list, and the previous position is kept unless the new
     * list is shorter.
     */
    private void populateHours(final ArrayList<Integer> lTime) {
        hours = null;
        hours = new ArrayList<String>();

        int previousHour = -1;
        for (int i=0; i< lTime.size(); i++){
            int hour = lTime.get(i)/100;

            if(previousHour != hour){
                hours.add(""+hour);
                previousHour = hour;
            }
        }

        String[] hourArray = new String[hours.size()];
        hours.toArray(hourArray);

        Custom_SpinnerAdapter adapter = new Custom_SpinnerAdapter(this,	android.R.layout.simple_spinner_item, hourArray);
        hourSpinner.setPromptId(R.string.hour);
        hourSpinner.setAdapter(adapter);
        hourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hourSelection = position;
                // Changing the hour rebuilds the minute spinner from the same channel's times.
                populateMinutes(lTime, hours.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // A saved position past the end of the new list falls back to the last hour.
        if(hourSelection > hours.size() - 1){
            hourSpinner.setSelection(hours.size() - 1);
        }
        else{
            hourSpinner.setSelection(hourSelection);
        }
    }

    /**
     * Fills the minute spinner with the minutes of the times whose hour matches selectedHour; with
     * hour "14" and times 1405 and 1435 it yields "5" and "35", unpadded, and these strings become
     * minuteText when OK is pressed.
     */
    private void populateMinutes(final ArrayList<Integer> lTime, String selectedHour) {
        minutes = null;
        minutes = new ArrayList<String>();

        int minute = -1;
        for (int i=0; i< lTime.size(); i++){
            int time = lTime.get(i);
            int hour = time/100;

            if(hour >= Integer.parseInt(selectedHour) && hour < Integer.parseInt(selectedHour)+1){
                minute =  time%100;
                minutes.add(""+minute);
            }
            else if(hour >= Integer.parseInt(selectedHour)+100)
                break;
        }

        String[] minuteArray = new String[minutes.size()];
        minutes.toArray(minuteArray);

        Custom_SpinnerAdapter adapter = new Custom_SpinnerAdapter(this,	android.R.layout.simple_spinner_item, minuteArray);
        minuteSpinner.setPromptId(R.string.minute);
        minuteSpinner.setAdapter(adapter);
        minuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                minuteSelection = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // A saved position past the end of the new list falls back to the last minute.
        if(minuteSelection > minutes.size() - 1){
            minuteSpinner.setSelection(minutes.size() - 1);
        }
        else{
            minuteSpinner.setSelection(minuteSelection);
        }
    }

    @SuppressWarnings("deprecation")
    private void setControllerVisible(boolean show) {
        if (show) {
            TranslateAnimation titleAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, 0.0f);
            titleAnimation.setDuration(300);
            titleAnimation.setFillAfter(true);
            titleBar.setVisibility(View.VISIBLE);
            titleBar.startAnimation(titleAnimation);

            TranslateAnimation animation2 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation2.setDuration(300);
            animation2.setFillAfter(true);
            controllerLayout.setVisibility(View.VISIBLE);
            controllerLayout.startAnimation(animation2);
            isControlVisible = true;
        } else {
            TranslateAnimation titleAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.f);
            titleAnimation.setDuration(300);
            titleAnimation.setFillAfter(false);
            titleBar.startAnimation(titleAnimation);
            titleBar.setVisibility(View.GONE);

            TranslateAnimation animation2 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.f);
            animation2.setDuration(300);
            animation2.setFillAfter(false);
            controllerLayout.startAnimation(animation2);
            controllerLayout.setVisibility(View.GONE);
            isControlVisible = false;
        }
    }

    /**
     * Returns false only when a foreground process lists this package, or, on KitKat and earlier,
     * when the top activity of the most recent task belongs to this package; onPause uses the
     * answer to decide whether to tear down the library.
     */
    private boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo reProcess : runningProcesses) {
                if (reProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : reProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * Closes the loading dialog and clears the field, so a second call does nothing.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void OnTouchDown(MotionEvent event) {
    }

    @Override
    public void OnTouchUp(MotionEvent event) {
    }

    @Override
    public void onDoubleTap(int pointerCount) {
    }

    /**
     * Toggles the controls, the same as a finger lift on the unzoomed container in
     * joinTouchListener.
     */
    @Override
    public void onSingleTap(int pointerCount) {
        if(isControlVisible)
            setControllerVisible(false);
        else
            setControllerVisible(true);
    }

    /**
     * Gives the button for a status its pressed look: 2 pause, 3 play, 1 reverse, 4 speed down, 5
     * speed up. It changes only that button, so callers run enableButtons first to reset the
     * others; for the ADNDX model, playing in one direction also disables the other direction's
     * button.
     */
    private void updateButtons(int pStatus) {
        if(pStatus == MessageType.Play_Pause.getCode()) {
            pauseButton.setBackgroundResource(R.drawable.btn_player_pause_ro);

        } else if(pStatus == MessageType.Normal_Play.getCode()) {
            playButton.setBackgroundResource(R.drawable.btn_player_play_ro);

            if(Utils.getMDSIDvrModel(this, dvrInfo.DvrType) == MDSILib.MDSIModelID.MDSI_MODELID_ADNDX) {
                reverseButton.setBackgroundResource(R.drawable.btn_player_reverse_disable);
                reverseButton.setClickable(false);
                reverseButton.setFocusable(false);
            }
        } else if(pStatus == 1) { // reverse
            reverseButton.setBackgroundResource(R.drawable.btn_player_reverse_ro);

            if(Utils.getMDSIDvrModel(this, dvrInfo.DvrType) == MDSILib.MDSIModelID.MDSI_MODELID_ADNDX) {
                playButton.setBackgroundResource(R.drawable.btn_player_play_disable);
                playButton.setClickable(false);
                playButton.setFocusable(false);
            }
        } else if(pStatus == 4) { // speeddown
            speedDownButton.setBackgroundResource(R.drawable.btn_player_speeddown_ro);
        } else if(pStatus == 5) { // speedup
            speedUpButton.setBackgroundResource(R.drawable.btn_player_speedup_ro);
        }
    }

    /**
     * Switches the renderer from the blank sequence image to decoded video, then passes it the new
     * frame size.
     */
    private void onVideoSizeChanged(int width, int height) {
        if(_channels != null) {
            _channels.renderer.SetSurfaceImageDraw(true);
            _channels.videoUpdate(width, height);
        }
    }

    /**
     * Layout changes must run on the UI thread, and this is also called from PlaybackLoadTask's
     * background thread, so the work is posted. The surface always takes the full display size,
     * and surfaceWidth and surfaceHeight change only when the runnable runs.
     */
    private void resizeSurface(final int id, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point displaySize = getDisplaySize();
                GLSurfaceView glSurfaceView = (OpenGLSurfaceView)findViewById(id);
                ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();
                params.width = displaySize.x;
                params.height = displaySize.y;
                glSurfaceView.setLayoutParams(params);
                surfaceWidth = displaySize.x;
                surfaceHeight = displaySize.y;
            }
        });
    }

    /**
     * Called from the surface callback once a capture is saved; it restores the capture button's
     * normal look and shows the saved path.
     */
    private void showCaptureDialog(String path) {
        findViewById(R.id.btncapture).setBackgroundResource(R.drawable.btn_player_capture_nor);
        DialogUtils.DialogOK(SearchPlayer.this, String.format(getString(R.string.savescreenshot), path));
    }

    /**
     * Changes only the enabled state, while enableButtons and disableButtons change the look,
     * clickability and focus; the two mechanisms are separate.
     */
    private void setControlsEnabled(boolean isEnable) {
        reverseButton.setEnabled(isEnable);
        pauseButton.setEnabled(isEnable);
        playButton.setEnabled(isEnable);
        speedDownButton.setEnabled(isEnable);
        speedUpButton.setEnabled(isEnable);
    }

    /**
     * Disables the five playback buttons for about one second after each click; onPreExecute and
     * onPostExecute run on the UI thread, and the sleep runs on a worker.
     */
    private class ControlLockTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            setControlsEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try { Thread.sleep(1000);
            } catch (InterruptedException e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            setControlsEnabled(true);
            super.onPostExecute(param);
        }
    }

    /**
     * Runs on the GL thread inside onDrawFrame so that the current frame buffer can be read.
     * glReadPixels returns rows bottom-up in RGBA byte order, which on little-endian devices reads
     * as 0xAABBGGRR ints, so red and blue are swapped to get Bitmap's ARGB and the rows are
     * flipped.
     */
    private void captureScreenshotGl() {
        int b[]=new int[surfaceWidth*surfaceHeight];
        int bt[]=new int[surfaceWidth*surfaceHeight];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for(int i=0, k=0; i<surfaceHeight; i++, k++)
        {
            for(int j=0; j<surfaceWidth; j++)
            {
                int pix=b[i*surfaceWidth+j];
                // For pix 0xFF102030 (red 0x30, blue 0x10): pb = 0x10, pr = 0x300000, and pix1 =
                // 0xFF002000 | 0x300000 | 0x10 = 0xFF302010, which is ARGB with the same red and
                // blue.
                int pb=(pix>>16)&0xff;
                int pr=(pix<<16)&0x00ff0000;
                int pix1=(pix&0xff00ff00) | pr | pb;
                // k always equals i, so source row i lands at surfaceHeight-i-1; with a height of
                // 480, row 0 becomes row 479.
                bt[(surfaceHeight-k-1)*surfaceWidth+j]=pix1;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(bt, surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String getTime = sdf.format(new java.util.Date());
        String jpgName = "IMG_"+getTime+".jpg";
        String result = Properties.IMAGE_PATH+jpgName;

        File imagePath = new File(Properties.IMAGE_PATH);
        if(!imagePath.exists())
            imagePath.mkdirs();
        // The stream is closed before the media scanner is told, and by the try when writing fails.
        try (FileOutputStream out = new FileOutputStream(result)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));
            if(uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, String.format(getString(R.string.savescreenshot), Properties.CAPTURE_PATH+jpgName)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(uiHandler!=null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, e.getLocalizedMessage()));
        }catch (IOException e) {
            e.printStackTrace();
            if(uiHandler!=null) uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, e.getLocalizedMessage()));
        }
    }

    @SuppressWarnings("deprecation")
    private void showExitDialog(int messageRes) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                ActivityCompat.finishAffinity(activity);
                System.runFinalizersOnExit(true);
                System.exit(0);
            }
        };
        DialogUtils.DialogYesNo(SearchPlayer.this, R.string.end, messageRes, dialogListener, null);
    }

    private ArrayList<ChannelList> getChannelList() {
        return mdsiLib.getChannel();
    }

    @SuppressWarnings("deprecation")
    private Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();

        try {
            Method getSize = Display.class.getMethod("getSize", Point.class);
            getSize.invoke(display, displaySize);
            return displaySize;
        } catch (NoSuchMethodException e) { e.printStackTrace();
        } catch (InvocationTargetException e) { e.printStackTrace();
        } catch (IllegalAccessException e) { e.printStackTrace(); }
        displaySize.x = display.getWidth();
        displaySize.y = display.getHeight();
        return displaySize;
    }

    /**
     * Binds the playback widgets and shows channel number plus one, the date with month+1, and the
     * start time from the time fields. It needs initDateFields to have run first, and it leaves
     * the playback buttons disabled until a pause report or SetController enables them.
     */
    private void initViews() {
        speedText = (TextView)findViewById(R.id.txplayspeed);
        speedText.setText(playSpeed + " X");
        titleText = (TextView)findViewById(R.id.txplaytitle);
        dateText = (TextView)findViewById(R.id.txplaydate);
        timeText = (TextView)findViewById(R.id.txplaytime);
        titleText.setText(getString(R.string.channel) + "  " + (channelIndex + 1));
        dateText.setText(year + " " + getString(R.string.year) + "  " + (month+1) + " " + getString(R.string.month) + "  " + day + " " + getString(R.string.day));
        String strHour;
        String strMinute;
        String strSecond;

        // Same padding rule as processMessage: hour "9" becomes "09 ", minute "5" becomes "05 ",
        // and second "0" becomes "00" with no trailing space.
        if(Integer.parseInt(hourText)/10 >= 1)
            strHour = "" +Integer.parseInt(hourText) + " ";
        else
            strHour = "0" +Integer.parseInt(hourText) + " ";

        if(Integer.parseInt(minuteText)/10 >= 1)
            strMinute = "" +Integer.parseInt(minuteText) + " ";
        else
            strMinute = "0" +minuteText + " ";

        if(Integer.parseInt(secondText)/10 >= 1)
            strSecond = "" +secondText + " ";
        else
            strSecond = "0" +secondText;

        timeText.setText(strHour + getString(R.string.colon)  + " "+ strMinute + getString(R.string.colon) + " " + strSecond);

        reverseButton = (Button)findViewById(R.id.btnrev);
        pauseButton = (Button)findViewById(R.id.btnpause);
        playButton = (Button)findViewById(R.id.btnplay);
        speedDownButton = (Button)findViewById(R.id.btnspeeddown);
        speedUpButton = (Button)findViewById(R.id.btnspeedup);
        reverseButton.setOnClickListener(playbackClickListener);
        pauseButton.setOnClickListener(playbackClickListener);
        playButton.setOnClickListener(playbackClickListener);
        speedDownButton.setOnClickListener(playbackClickListener);
        speedUpButton.setOnClickListener(playbackClickListener);

        findViewById(R.id.btncapture).setOnClickListener(controlClickListener);
        findViewById(R.id.btnzoom).setOnClickListener(controlClickListener);
        // The buttons start disabled; the controller swallows touches so taps on it do not reach
        // the video container and toggle the controls.
        disableButtons();
        controllerLayout = (RelativeLayout)findViewById(R.id.rlController);
        controllerLayout.setOnTouchListener(consumeTouchListener);
    }

    /**
     * Builds a renderer for channel 0 in sequence-image mode, attaches it to the layout's surface,
     * opens the handlers by setting ready, and starts PlaybackLoadTask on the shared priority
     * pool. Results of that task reach widgets only through posted messages, which run after
     * onCreate has finished initViews.
     */
    private void initSurface() {
        _channels = null;

        findViewById(R.id.rljoinview).setOnTouchListener(joinTouchListener);

        _channels  = new ChannelInformation(new ChildRenderer(0, SearchPlayer.this, false));
        setSurfaceLayout(R.id.surface, findViewById(R.id.rljoinview).getWidth(), findViewById(R.id.rljoinview).getHeight());

        ready = true;

        new PlaybackLoadTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Date mode starts at the first recorded time of the lowest channel key, so 905 gives hour
     * "9", minute "5" and second "0"; event mode uses the event's own hour, minute and second.
     * channelKeys must already be sorted.
     */
    private void initDateFields() {
        if (searchMode == Properties.SearchPlaybackMode.SearchDate.getMode()) {
            int firstTime = channelMap.get(channelKeys.get(0)).get(0);
            hourText = "" + firstTime/100;
            minuteText = "" + firstTime%100;
            secondText = "0";
        } else if (searchMode == Properties.SearchPlaybackMode.SearchEvent.getMode()) {
            hourText = ""+eventInfo.date[3];
            minuteText = ""+eventInfo.date[4];
            secondText = ""+eventInfo.date[5];
        }
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.TitleBar);

        // In date mode the channel button is wired up but looks disabled; its handler opens the
        // dialog only while paused. Event mode hides it. Any other mode only makes the bar swallow
        // touches.
        if (searchMode == Properties.SearchPlaybackMode.SearchDate.getMode()) {
            ((TextView)titleBar.findViewById(R.id.PageTitle)).setText(R.string.dvrsearchplayback_title);
            titleBar.findViewById(R.id.titlebtnback).setOnClickListener(controlClickListener);
            titleBar.findViewById(R.id.titlebtnmenu).setVisibility(View.GONE);
            titleBar.findViewById(R.id.titlechannel).setOnClickListener(controlClickListener);
            titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select_disable);
        } else if (searchMode == Properties.SearchPlaybackMode.SearchEvent.getMode()) {
            ((TextView)titleBar.findViewById(R.id.PageTitle)).setText(R.string.dvreventplayback_title);
            titleBar.findViewById(R.id.titlebtnback).setOnClickListener(controlClickListener);
            titleBar.findViewById(R.id.titlebtnmenu).setVisibility(View.GONE);
            titleBar.findViewById(R.id.titlechannel).setVisibility(View.GONE);
        } else {
            titleBar.setOnTouchListener(consumeTouchListener);
            return;
        }

        titleBar.findViewById(R.id.titleNextPage).setVisibility(View.GONE);
        titleBar.findViewById(R.id.titlePrevPage).setVisibility(View.GONE);
        titleBar.findViewById(R.id.titleAllPageNum).setVisibility(View.GONE);
        titleBar.findViewById(R.id.titleCurPageNum).setVisibility(View.GONE);

        // Returning true from the touch listener keeps taps on the bar from reaching the video
        // container below.
        titleBar.setOnTouchListener(consumeTouchListener);
    }

    /**
     * Gives all five playback buttons their disabled look and makes them neither clickable nor
     * focusable.
     */
    private void disableButtons() {
        reverseButton.setBackgroundResource(R.drawable.btn_player_reverse_disable);
        reverseButton.setClickable(false);
        reverseButton.setFocusable(false);
        pauseButton.setBackgroundResource(R.drawable.btn_player_pause_disable);
        pauseButton.setClickable(false);
        pauseButton.setFocusable(false);
        playButton.setBackgroundResource(R.drawable.btn_player_play_disable);
        playButton.setClickable(false);
        playButton.setFocusable(false);
        speedDownButton.setBackgroundResource(R.drawable.btn_player_speeddown_disable);
        speedDownButton.setClickable(false);
        speedDownButton.setFocusable(false);
        speedUpButton.setBackgroundResource(R.drawable.btn_player_speedup_disable);
        speedUpButton.setClickable(false);
        speedUpButton.setFocusable(false);
    }

    /**
     * Restores the normal look, clickability and focus of all five buttons; it clears any
     * highlight set earlier by updateButtons.
     */
    private void enableButtons() {
        reverseButton.setBackgroundResource(R.drawable.btn_player_reverse_nor);
        reverseButton.setClickable(true);
        reverseButton.setFocusable(true);
        pauseButton.setBackgroundResource(R.drawable.btn_player_pause_nor);
        pauseButton.setClickable(true);
        pauseButton.setFocusable(true);
        playButton.setBackgroundResource(R.drawable.btn_player_play_nor);
        playButton.setClickable(true);
        playButton.setFocusable(true);
        speedDownButton.setBackgroundResource(R.drawable.btn_player_speeddown_nor);
        speedDownButton.setClickable(true);
        speedDownButton.setFocusable(true);
        speedUpButton.setBackgroundResource(R.drawable.btn_player_speedup_nor);
        speedUpButton.setClickable(true);
        speedUpButton.setFocusable(true);
    }

    /**
     * Shows the blank camera image while a channel is being set up: the surface is resized, the
     * renderer returns to sequence-image mode with the image's size, and the library is told to
     * decode channelIndex. Video drawing resumes when the library's next Resize reaches
     * onVideoSizeChanged.
     */
    private void loadPlaybackImage() {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.hellocctv_cam_blank);
        resizeSurface(R.id.surface, bitmap.getWidth(), bitmap.getHeight());
        _channels.renderer.SetSurfaceImageDraw(false);
        _channels.videoUpdate(bitmap.getWidth(), bitmap.getHeight());
        setChannelMask(channelIndex);
    }

    /**
     * Maps playState and playSpeed to a library command. Entry 0 of SearchPlayCommand is sent for
     * pause. Otherwise the first later entry whose speed matches is used for forward play, and the
     * entry after it for reverse, so if speed 2 matches at index 3, forward sends [3] and reverse
     * sends [4]. In Play_None or Play_Ready, or when no speed matches, 0 is sent.
     */
    private void sendPlayCommand() {
        int playCommand = 0;
        MDSILib.SearchPlayCommand[] playCommands = MDSILib.SearchPlayCommand.values();
        if (playState != PlayState.Play_Pause) {
            for (int i=1; i< playCommands.length; i++) {
                if (playCommands[i].getSpeed() == playSpeed) {
                    if(playState == PlayState.Normal_Play) {
                        playCommand = playCommands[i].getCommand();
                    } else if(playState == PlayState.Reverse_Play) {
                        playCommand = playCommands[i+1].getCommand();
                    }
                    break;
                }
            }
        } else {
            playCommand = playCommands[0].getCommand();
        }

        NLog.d(TAG, "setPalybackCommand SetPlaybackCommandAsyncTask  pStatus = " + playState + " playCommand = " + playCommand);

        if(mdsiLib!=null) mdsiLib.nSearchCommand(playCommand);
    }

    /**
     * Sends one search command from a worker thread instead of the caller's thread.
     */
    private class PlaybackCommandTask extends AsyncTask<Void, Void, Void>{
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int command = -1;

        public PlaybackCommandTask(int command){
            this.command = command;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (mdsiLib != null) {
                mdsiLib.nSearchCommand(command);
                NLog.d(TAG, "SetPlaybackCommandAsyncTask setCommand = " + command);
            } else {
                NLog.e(TAG, "SetPlaybackCommandAsyncTask setCommand is fail : " + command);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Seeks the library to a time; the month must already be one-based. A cancellable progress
     * dialog is shown, nSearchSetTime runs on a worker, playState becomes Play_Ready, and
     * onPostExecute closes the dialog.
     */
    private class SetTimeTask extends AsyncTask<Void, Void, Void>{
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;

        public SetTimeTask(int year, int month, int day, int hour, int minute, int second){
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;

            NLog.d(TAG, "sTime year = " + year + " month = " + month + " day = " + day);
            NLog.d(TAG, "sTime hour = " + hour + " minute = " + minute + " setSecond = " + second);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SearchPlayer.this, getString(R.string.waiting), getString(R.string.dataloading_wait), false, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, so onPostExecute does not run; the
                    // dialog is closed by its own cancellation.
                    cancel(true);
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(mdsiLib!=null){
                mdsiLib.nSearchSetTime(year, month, day, hour, minute, second);
                NLog.e(TAG, "SetTimePlaybackAsyncTask  libMdsi.nSearchSetTime hour = " + hour + " minute = " + minute + " setSecond = " + second);
            }

            // Written on the worker thread; uiHandler waits on get(), so the state is Play_Ready
            // before that handler continues.
            playState = PlayState.Play_Ready;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Runs the channel setup off the UI thread, then posts SetDateTime 100 ms later so the seek
     * follows the channel selection.
     */
    private class PlaybackLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            loadPlaybackImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Message msg = new Message();
            msg.what = MessageType.SetDateTime.getCode();

            // uiHandler drops this if ready is false, but both callers start the task only after
            // setting ready.
            uiHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * A pinch that scales stops panning and consumes the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isPanning = false;
            float scaleFactor = detector.getScaleFactor();

            return true;
        }
    }

    /**
     * Handles the title-bar and tool buttons: back pauses any running playback and finishes with
     * RESULT_OK; the channel button opens the selection dialog only while paused; zoom toggles the
     * view's zoom mode and resets the scale when turned off; capture sets the flag that the
     * renderer reads on its next frame.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.titlebtnback:
                    exiting = true;
                    // A code above Play_Pause means forward or reverse playback, so a pause
                    // command is sent before leaving.
                    if(playState.getCode() > PlayState.Play_Pause.getCode()){
                        playState = PlayState.Play_Pause;
                        sendPlayCommand();
                        enableButtons();
                    }

                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.titlechannel:
                    if(playState.getCode() == PlayState.Play_Pause.getCode()) {
                        channelDialog = new Dialog(SearchPlayer.this);
                        channelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        channelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        channelDialog.setContentView(R.layout.custom_spinner_popup);

                        // The spinner fields are rebound to each new dialog, so the populate
                        // methods always fill the dialog that is on screen.
                        channelSpinner = (Spinner)channelDialog.findViewById(R.id.spinchannel);
                        hourSpinner = (Spinner)channelDialog.findViewById(R.id.spinhour);
                        minuteSpinner = (Spinner)channelDialog.findViewById(R.id.spinminute);

                        setupChannelSpinner();
                        channelDialog.findViewById(R.id.ok).setOnClickListener(dialogClickListener);
                        channelDialog.findViewById(R.id.cancel).setOnClickListener(dialogClickListener);
                        channelDialog.show();
                    }
                    break;
                case R.id.btnzoom:
                    if (isZoomed) {
                        _channels.glView.resetZoomScale();
                        isZoomed = false;
                        findViewById(R.id.btnzoom).setBackgroundResource(R.drawable.btn_player_zoom_nor);
                    } else {
                        isZoomed = true;
                        findViewById(R.id.btnzoom).setBackgroundResource(R.drawable.btn_player_zoom_ro);
                    }
                    _channels.glView.setZoomMode(isZoomed);
                    break;
                case R.id.btncapture:
                    findViewById(R.id.btncapture).setBackgroundResource(R.drawable.btn_player_capture_ro);
                    isCapture = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every click first locks the playback buttons for a second. The speed buttons halve or double
     * playSpeed within 1 to maxPlaySpeed, so 8 becomes 16 going up and 64 stays 64 at a maximum of
     * 64, then resend the command for the current state even when the speed did not change.
     */
    private View.OnClickListener playbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ControlLockTask().execute();
            switch (v.getId()) {
                case R.id.btnspeeddown:
                    if (playSpeed > 1) {
                        playSpeed = playSpeed / 2;

                        Message msg = new Message();
                        msg.what = MDSILib.Handler_Type.PlaySpeedUpdate.getIndex();
                        msg.arg1 = playSpeed;
                        messageHandler.sendMessage(msg);

                        sendPlayCommand();
                    } else {
                        sendPlayCommand();
                    }
                    break;
                case R.id.btnspeedup:
                    if (playSpeed < maxPlaySpeed) {
                        playSpeed = playSpeed * 2;

                        Message msg = new Message();
                        msg.what = MDSILib.Handler_Type.PlaySpeedUpdate.getIndex();
                        msg.arg1 = playSpeed;
                        messageHandler.sendMessage(msg);

                        sendPlayCommand();
                    } else {
                        sendPlayCommand();
                    }
                    break;
                case R.id.btnrev:
                    // Switching from forward to reverse passes through Play_Pause, so the check
                    // below starts reverse in the same click; a second reverse click does nothing.
                    if(playState.getCode() == PlayState.Normal_Play.getCode()) {
                        playState = PlayState.Play_Pause;
                        enableButtons();
                    } else if (playState.getCode() == PlayState.Reverse_Play.getCode()) {
                        break;
                    }

                    if(playState.getCode() == PlayState.Play_Ready.getCode() ||
                            playState.getCode() == PlayState.Play_Pause.getCode()) {
                        titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select_disable);

                        playState = PlayState.Reverse_Play;
                        sendPlayCommand();
                        enableButtons();
                        updateButtons(1);
                    }
                    break;
                case R.id.btnpause:
                    // Pausing disables all five buttons; they return when the library reports a
                    // pause reason, whose branch in processMessage re-enables them.
                    if(playState.getCode() > PlayState.Play_Pause.getCode()) {
                        titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select_disable);

                        playState = PlayState.Play_Pause;
                        sendPlayCommand();
                        disableButtons();
                    }
                    break;
                case R.id.btnplay:
                    // Mirrors the reverse button: reverse first drops to Play_Pause so forward
                    // starts in the same click, and a second play click does nothing.
                    if(playState.getCode() == PlayState.Reverse_Play.getCode()) {
                        playState = PlayState.Play_Pause;
                        enableButtons();
                    } else if (playState.getCode() == PlayState.Normal_Play.getCode()) {
                        break;
                    }

                    if(playState.getCode() == PlayState.Play_Ready.getCode() ||
                            playState.getCode() == PlayState.Play_Pause.getCode()) {
                        titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select_disable);

                        playState = PlayState.Normal_Play;
                        sendPlayCommand();
                        enableButtons();
                        // playState is Normal_Play here, whose code 3 is the play status that
                        // updateButtons highlights.
                        updateButtons(playState.getCode());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a network, only the exit dialog is shown and no layout is set.
        super.onCreate(savedInstanceState);

        activity = this;

        NLog.e(TAG, "MAIN THREAD PRIORITY : " + Thread.currentThread().getPriority());

        // 앱 사용 불가 네트워크 요청 팝업 처리
        if(!NNetworkUtils.isAvailableNetwork(this)) {
            NLog.e(TAG, "SearchCalendar onCreate is not available Network (Wifi, 3/4G) !!");
            showExitDialog(R.string.network_connectopenfail);
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.searchplayer);

        // Reuses the library instance if one exists, otherwise creates one, then registers
        // callbacks and starts decoding before any playback setup.
        mdsiLib = MDSILib.getMDSIInstance();
        if(mdsiLib == null)
            mdsiLib = MDSILib.getNewInstance();
        MDSILib.setCallbackRegister();

        if(mdsiLib != null) {
            NLog.d(TAG, "SearchPlayer onCreate > libMdsi.nStartDecoding............");
            mdsiLib.nStartDecoding();
        }

        Intent intent = getIntent();
        if (intent != null) {
            dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
            searchMode = intent.getIntExtra("SearchMode", 0);

            NLog.d(TAG, "SearchPlayer onCreate > getIntent > DvrInfo : %s", dvrInfo);

            if (searchMode == Properties.SearchPlaybackMode.SearchDate.getMode()) {
                year = intent.getIntExtra("selYear", -1);
                month = intent.getIntExtra("selMonth", -1);
                day = intent.getIntExtra("selDay", -1);
                channelMap = (HashMap<String, ArrayList<Integer>>) intent.getSerializableExtra("ChannelList");
                Set<String> set = channelMap.keySet();
                channelKeys = new ArrayList<>(set);

                // Single-digit keys get a leading zero so one- and two-digit channels sort by
                // value: "2" against "10" compares "02" with "10", so channel 2 comes first.
                Collections.sort(channelKeys, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        //숫자 크기 비교앞에 0을 붙여써 해결하기 위해서
                        if (lhs.length() < 2)
                            lhs = "0" + lhs;

                        if (rhs.length() < 2)
                            rhs = "0" + rhs;

                        return lhs.compareTo(rhs);
                    }
                });

                // The lowest channel with recordings becomes the first channel shown.
                channelIndex = Integer.parseInt(channelKeys.get(0));

            } else if (searchMode == Properties.SearchPlaybackMode.SearchEvent.getMode()) {
                eventInfo = (EventListInfo) intent.getSerializableExtra("EventListInfo");

                year = eventInfo.date[0];
                // The event's month is made zero-based here and is shown and sent as month+1
                // again.
                month = eventInfo.date[1] - 1;
                day = eventInfo.date[2];
                channelIndex = eventInfo.channelMask - 1;
            }
        } else {
            NLog.e(TAG, "SearchPlayer onCreate > getIntent is null !");
        }

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // initDateFields must run before initViews, which prints the time fields, and initTitleBar
        // before initViews, because both bind views that later handlers use.
        initDateFields();
        initTitleBar();
        initSurface();
        initViews();

        maxPlaySpeed = Utils.getMDSIDvrModel(this, dvrInfo.DvrType).getMaxPlaySpeed();

        // 이미지 세팅
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.hellocctv_cam_blank);
        // The blank image is handed to the library, which the renderer then draws through
        // nSequenceimageDraw before video arrives.
        mdsiLib.nSequenceimageSet(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same path as the title-bar back button; finish has already been
        // requested when super.onKeyDown handles the same key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exiting = true;
            if(playState.getCode() > PlayState.Play_Pause.getCode()){
                playState = PlayState.Play_Pause;
                sendPlayCommand();
                enableButtons();
            }

            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When the app has gone to the background, the library connection is closed and its search
     * instance deleted. When leaving with back, decoding stops only if a site is connected, and
     * the method returns. Otherwise the abnormal-finish flag is cleared. In both the background
     * case and the non-back case, the task moves back and this screen finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean isBackground = isAppInBackground(this);

        if(isBackground == true) {
            mdsiLib.setReadyFragment(false);
            if(mdsiLib != null) {
                mdsiLib.nDisconnectSite();
                MDSILib.search_deleteInstance();
                mdsiLib = null;
            }
        } else {
            if(mdsiLib != null) mdsiLib.setReadyFragment(false);
            if(exiting) {
                NLog.e(TAG, "SearchPlayer onPause > libMdsi.nStopDecoding............0");
                if(mdsiLib!=null) {
                    String nStopDecodingStatus  ="";
                    if(MDSILib.status_Site_ConnectedMDSI == true)
                    {
                        NLog.e(TAG, "SearchPlayer onPause > libMdsi.nStopDecoding............1");
                        mdsiLib.nStopDecoding();
                        nStopDecodingStatus = "SearchPlayer onPause > libMdsi.nStopDecoding Call............2";
                    }
                    else {
                        nStopDecodingStatus = "SearchPlayer onPause > libMdsi.nStopDecoding not Call............3";
                    }
                    NLog.e(TAG, nStopDecodingStatus);
                }
                return;
            } else {
                NLog.d(TAG, "SearchPlayer onPause > Properties.normalFinish false");
                Properties.setAppNormalFinish(false);
                mdsiLib.setReadyFragment(false);
            }
        }
        moveTaskToBack(true);
        finish();
    }

    /**
     * Recreates the library if onPause released it, and routes its callbacks to messageHandler
     * again. playState is reset to Play_None, so play commands send 0 until a seek sets
     * Play_Ready.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mdsiLib == null)
            mdsiLib = MDSILib.getNewInstance();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mdsiLib != null) {
            mdsiLib.setResponseHandler(messageHandler, this);
            mdsiLib.setReadyFragment(true);
        }
        playState = PlayState.Play_None;
    }

    /**
     * OK reloads the channel only when it changed, takes the hour and minute strings from the
     * current lists, remembers the channel position for the next dialog, and posts SetDateTime to
     * seek. The channel button and playback buttons stay disabled until the library reports a
     * pause. There is no break after OK, so it falls through to close the dialog just as cancel
     * does.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok:
                    int selectedChannel = Integer.parseInt(channelKeys.get(channelSelection));
                    if (selectedChannel != channelIndex){
                        channelIndex = Integer.parseInt(channelKeys.get(channelSelection));
                        loadPlaybackImage();
                    }
                    hourText = hours.get(hourSelection);
                    minuteText = minutes.get(minuteSelection);

                    savedChannelSelection = channelSelection;
                    savedHourSelection = hourSelection;
                    savedMinuteSelection = minuteSelection;

                    Message msg = new Message();
                    msg.what = MessageType.SetDateTime.getCode();
                    uiHandler.sendMessage(msg);

                    titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select_disable);

                    disableButtons();
                case R.id.cancel:
                default:
                    channelDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * The saved channel position is restored when the dialog next opens.
     */
    private int savedChannelSelection = 0;
    private int savedHourSelection = 0;
    private int savedMinuteSelection = 0;

    /**
     * Lists channels one-based, so key "0" shows as "1". The spinner reports its initial selection
     * to the listener, which fills the hour list and, through it, the minute list for that
     * channel.
     */
    private void setupChannelSpinner() {
        String[] channelArray = new String[channelKeys.size()];
        channelKeys.toArray(channelArray);

        for (int index=0; index<channelArray.length; index++) {
            channelArray[index] =  "" + (Integer.parseInt(channelArray[index]) + 1);
        }

        Custom_SpinnerAdapter adapter = new Custom_SpinnerAdapter(this, android.R.layout.simple_spinner_item, channelArray);
        channelSpinner.setPromptId(R.string.channel_name);
        channelSpinner.setAdapter(adapter);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channelSelection = position;
                populateHours(channelMap.get(channelKeys.get(position)));
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        channelSpinner.setSelection(savedChannelSelection);
    }

    /**
     * Created on the main thread by a field initializer, so its messages run there. SetDateTime
     * refreshes the title and time text, then runs SetTimeTask and blocks on get() until the seek
     * returns. Non-numeric time fields raise NumberFormatException, which is only logged.
     * MESSAGE_SHOW_DIALOG shows the text posted by the capture paths.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!ready) return;

            if (msg.what == MessageType.SetDateTime.getCode()) {
                try {
                    titleText.setText(getString(R.string.channel) + "  " + (channelIndex + 1));
                    String strHour;
                    String strMinute;
                    String strSecond;

                    if(Integer.parseInt(hourText)/10 >= 1)
                        strHour = "" +Integer.parseInt(hourText) + " ";
                    else
                        strHour = "0" +Integer.parseInt(hourText) + " ";

                    if(Integer.parseInt(minuteText)/10 >= 1)
                        strMinute = "" +Integer.parseInt(minuteText) + " ";
                    else
                        strMinute = "0" +minuteText + " ";

                    if(Integer.parseInt(secondText)/10 >= 1)
                        strSecond = "" +secondText + " ";
                    else
                        strSecond = "0" +secondText;

                    timeText.setText(strHour + getString(R.string.colon)  + " "+ strMinute + getString(R.string.colon) + " " +strSecond);

                    NLog.e(TAG, "handleMessage Handler_Message.SetDateTime ====================> SetTimePlaybackAsyncTask called");
                    SetTimeTask taskSetTime = new SetTimeTask(year, month+1, day, Integer.parseInt(hourText), Integer.parseInt(minuteText), Integer.parseInt(secondText));
                    taskSetTime.execute().get();

                } catch (NumberFormatException ne) {
                    NLog.e(TAG, "SetTimePlaybackAsyncTask play error");
                    ne.printStackTrace();
                } catch (InterruptedException e) {
                    NLog.e(TAG, "SetTimePlaybackAsyncTask play error");
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    NLog.e(TAG, "SetTimePlaybackAsyncTask play error");
                    e.printStackTrace();}
            } else if (msg.what == MessageType.SetController.getCode()) {
                enableButtons();
                updateButtons(MessageType.Play_Pause.getCode());
                // SetController puts the screen into the same paused state as a library pause
                // report: buttons enabled, pause highlighted, channel button normal.
                playState = PlayState.Play_Pause;

                titleBar.findViewById(R.id.titlechannel).setBackgroundResource(R.drawable.live_channel_select);
            }
            else if (msg.what == MESSAGE_SHOW_DIALOG) {
                findViewById(R.id.btncapture).setBackgroundResource(R.drawable.btn_player_capture_nor);
                // The message text is passed to String.format as the format string with no
                // arguments.
                String result = String.format((String)msg.obj);
                DialogUtils.DialogOK(SearchPlayer.this, result);
            }
        }
    };

    /**
     * Swallows every touch so that taps on the title bar or controller never reach the video
     * container beneath.
     */
    private View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * When not zoomed, a finger lift toggles the controls and all events are consumed. When
     * zoomed, events feed the pinch detector, a lift sets isPanning, and each move computes the
     * offset from the previous point and then stores the new point.
     */
    private View.OnTouchListener joinTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isZoomed) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        if(isControlVisible)
                            setControllerVisible(false);
                        else
                            setControllerVisible(true);
                        break;
                }
                return true;
            }

            if (isZoomed) {
                scaleDetector.onTouchEvent(event);
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    final float xp = scaleDetector.getFocusX(), yp = scaleDetector.getFocusY();

                    return true;
                case MotionEvent.ACTION_UP:
                    if (isZoomed) {
                        isPanning = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && isPanning) {
                        float dx = event.getX() - lastTouchX;
                        float dy = event.getY() - lastTouchY;

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * When a surface reports ready, this opens the handlers and starts the same channel setup as
     * initSurface; a finished capture shows its file under CAPTURE_PATH.
     */
    public LiveSurfaceView.ChildSurfaceCallback readySurfaceViewCallback = new LiveSurfaceView.ChildSurfaceCallback() {
        @Override
        public void readySurfaceCb(int idx) {
            ready = true;
            new PlaybackLoadTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void captureScreenCb(String path) {
            showCaptureDialog(Properties.CAPTURE_PATH+path);
        }
    };
}
