/*
 * Shows live video from one camera channel at a time in full screen, paging through a list of
 * selected channel numbers passed in by the launching Intent. Each page change goes through
 * reloadChannel, which shows a placeholder image, sends a one-bit channel mask to the MDSILib
 * instance and posts the page and channel info to the UI handler. Decoder responses arrive on a
 * weak-reference handler: resize messages switch the renderer to live video, audio packets are
 * queued for a background thread that writes them to an AudioTrack, and disconnects return to the
 * DVR detail screen. Side-bar buttons drive capture, pinch zoom, a PTZ pad and presets. Captures
 * are requested by flag and carried out on the GL thread inside the renderer's draw callback.
 */
package com.jalroria.hellocctvp1.live;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroria.common.ChannelList;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.ImageFrameInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.PriorityAsyncTask;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.GLRenderer;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.OpenGLSurfaceView;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.SharedPreferenceData;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;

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
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Activity for the single-channel live view; as the OpenGLSurfaceView listener it receives touch
 * down/up and tap callbacks from the GL surface, and it feeds touches on the surrounding container
 * through surfaceTouchListener.
 */
@SuppressWarnings("deprecation")
public class LivePlayerOne extends Activity implements OpenGLSurfaceView.Listener {
	private final static String TAG = "LivePlayerOne";
	/**
	 * Message code on uiHandler for a finished GL-thread capture; obj carries the text to show in
	 * the dialog.
	 */
	private final static int MSG_CAPTURE_RESULT = 17294057;
	/**
	 * Local PTZ codes from 0 to 10, turned into MDSILib.PTZ_Command values by toPtzCode; any other
	 * value makes toPtzCode return -1 and no command is sent.
	 */
	private final static int PTZ_STOP = 0;
	private final static int PTZ_UP_LEFT = 1;
	private final static int PTZ_UP = 2;
	private final static int PTZ_UP_RIGHT = 3;
	private final static int PTZ_LEFT = 4;
	private final static int PTZ_RIGHT = 5;
	private final static int PTZ_DOWN_LEFT = 6;
	private final static int PTZ_DOWN = 7;
	private final static int PTZ_DOWN_RIGHT = 8;
	private final static int PTZ_ZOOM_IN = 9;
	private final static int PTZ_ZOOM_OUT = 10;
	/**
	 * Copied from mdsiLib.mSampleRate in initViews and used only to size and build the AudioTrack.
	 */
	private int sampleRate;
	private boolean isLoading;
	
	private MDSILib mdsiLib = null;
	
	/**
	 * Set by the back button and back key before finish(); onPause reads it to choose between only
	 * stopping decoding and tearing down the whole library session and process.
	 */
	private boolean isClosing = false;
	/**
	 * True for the one second a ZoomDelayTask sleeps; entering zoom mode is refused while it is
	 * set.
	 */
	private boolean isZoomDelaying = false;
	private boolean isTitleBarShown = true;
	private boolean isSideBarShown = true;
	/**
	 * While true, surface touches go to the scale detector and taps or swipes neither page nor
	 * toggle the bars.
	 */
	private boolean isZoomMode = false;
	/**
	 * Cleared by ScaleListener during a pinch and set again when the finger lifts, so only
	 * single-finger moves count as drags.
	 */
	private boolean isDragEnabled = false;
	/**
	 * Tracks whether the title and side bars are on screen; each plain tap flips it and slides
	 * both bars.
	 */
	private boolean isControlsShown = true;
	private boolean isPresetShown = false;
	private boolean isPtzShown = false;
	/**
	 * False from a PTZ button press until STOP is sent; page changes and closing the PTZ or preset
	 * panel send STOP when it is false so the camera is not left moving.
	 */
	private boolean isPtzStopped = true;
	
	private View titleBar = null;
	private View sideBar = null;
	private View ptzView = null;
	private View presetView = null;
	
	private TextView pageTitle = null;
	private TextView allPageNum = null;
	private TextView curPageNum = null;
	
	/**
	 * Set to the display size by resizeSurfaceView on the UI thread and used as the capture bitmap
	 * size; both stay 0 until the first resize.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Last frame size reported for the shown channel; selectChannel resets it to 0,0 so the first
	 * Resize message after a page change always resizes the surface.
	 */
	private int[] videoSize = {0, 0};
	private boolean isSurfaceReady = false;
	
	private byte[] audioData;
	
	/**
	 * Created once in initViews as a streaming mono 16-bit PCM track; the audio thread writes to
	 * it and pauses or restarts it.
	 */
	private AudioTrack audioTrack = null;
	private boolean isMuted = false;
	
	/**
	 * Zero-based index into selChannels; nextPage and prevPage wrap it in both directions, and it
	 * is returned to the caller in the "PageNum" result extra.
	 */
	private int pageNum = 0;
	private ArrayList<ChannelList> channelList;
	/**
	 * Zero-based channel numbers; selectChannel sets only slot 0 (or leaves it -1) and the other
	 * slots stay -1. Slot 0 is the target of PTZ and preset commands.
	 */
	private int channelIndexes[] = { -1, -1, -1, -1 };
	/**
	 * One-based channel numbers as strings from the "SelChannelList" extra, one per page; may be
	 * null when the extra is absent.
	 */
	private String[] selChannels = null;
	private float touchDownX = 0.0f;
	private float swipeDistance = 0.0f;
	private float lastTouchX = 0.0f;
	private float lastTouchY = 0.0f;
	
	/**
	 * swipeDistance is down X minus up X. Down at 500 and up at 800 gives -300, below -200, so
	 * prevPage runs; down at 800 and up at 500 gives 300 and nextPage runs; anything from -200 to
	 * 200 counts as a tap.
	 */
	private final int SWIPE_PREV_DISTANCE = -200;
	private final int SWIPE_NEXT_DISTANCE = 200;
	
	private ProgressDialog progressDialog;
	/**
	 * Set by the Capture button on the UI thread and consumed by LiveRenderer.onDrawFrame on the
	 * GL thread, where the pixels can be read.
	 */
	private boolean captureRequested = false;
	/**
	 * Pairs the GL surface with its LiveRenderer; set to null when onPause tears the session down.
	 */
	protected ChannelInformation _channels = null;
	
	/**
	 * Registered with the library in every onResume; its messages are routed to handleMdsiResponse
	 * on the main thread.
	 */
	private final LiveHandler responseHandler = new LiveHandler(this);
	/**
	 * These two codes share uiHandler with MSG_CAPTURE_RESULT, so all three values must stay
	 * distinct.
	 */
	private final int MSG_PAGE_INFO = 1;
	private final int MSG_CHANNEL_INFO = 2;
	
	private ScaleGestureDetector scaleDetector = null;
	
	private AudioThread audioThread = null;
	private boolean isPaused = false;
	/**
	 * Created lazily by AudioThread.enqueue; as a Vector each add, get and remove is synchronized,
	 * since the main-thread handler adds and the audio thread removes.
	 */
	Vector<byte[]> audioQueue;
	
	private final int PERMISSION_REQUEST_CODE = 100;
	
	/**
	 * Built during construction on the main thread, so it runs on the main looper; background
	 * tasks and the GL thread post page, channel and capture results here to touch views.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CAPTURE_RESULT)
			{
				View v = sideBar.findViewById(R.id.btnCapture);
				v.setBackgroundResource(R.drawable.btn_live_capture_nor);

				String resultMessage = (String) msg.obj;
				String msgDialog = String.format(resultMessage);
				DialogUtils.DialogOK(LivePlayerOne.this, msgDialog);
			}
			else if (msg.what == MSG_PAGE_INFO) {
				// arg1 is the one-based current page and arg2 the total, shown as for example "3 "
				// and "/ 5".
				int nowNum = msg.arg1;
				int allNum = msg.arg2;
				
				String nowPageNum = nowNum + " ";
				curPageNum.setText(nowPageNum);
				
				String allPageText = "/ " + allNum;
				allPageNum.setText(allPageText);
			}
			else if (msg.what == MSG_CHANNEL_INFO) {
				ChannelList channel = (ChannelList) msg.obj;
				
				// resetControls runs first so no panel or zoom state carries over from the
				// previous channel; then bPTZ equal to 1 enables PTZ and preset, and bExist equal
				// to 1 enables capture and zoom.
				pageTitle.setText(channel.name);
				resetControls();
				if (channel.bPTZ == 1) setPtzPresetEnabled(true);
				else setPtzPresetEnabled(false);
				if (channel.bExist == 1) setCaptureZoomEnabled(true);
				else setCaptureZoomEnabled(false);
			}
		}
	};

	@Override
	public void OnTouchDown(MotionEvent ev)
	{
		// Paired with OnTouchUp to measure a horizontal swipe on the GL surface.
		touchDownX = ev.getX();
	}

	@Override
	public void OnTouchUp(MotionEvent ev) {
		// Same swipe rule as surfaceTouchListener: beyond -200 goes back a page, beyond 200 goes
		// forward, and the stored values are cleared for the next gesture.
		swipeDistance = touchDownX - ev.getX();
		if (swipeDistance < SWIPE_PREV_DISTANCE) {
			prevPage();
		}
		else if (swipeDistance > SWIPE_NEXT_DISTANCE) {
			nextPage();
		}
		
		touchDownX = 0.0f;
		swipeDistance = 0.0f;
	}

	@Override
	public void onDoubleTap(int channel) {
	}

	/**
	 * Ignored in zoom mode. Hiding the bars also starts a ZoomDelayTask, so zoom mode cannot be
	 * entered for one second after the bars go away.
	 */
	@Override
	public void onSingleTap(int channel) {
		if (isZoomMode) return;
		if (isControlsShown) {
			new ZoomDelayTask().execute();
			isControlsShown = false;
			slideTitleBar(false);
			slideSideBar(false);
		}
		else {
			isControlsShown = true;
			slideTitleBar(true);
			slideSideBar(true);
		}
	}

	/**
	 * Back closes the screen with the same steps as the back key: pause and flush audio, mark
	 * closing, stop decoding and return RESULT_OK with the current page.
	 */
	private View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.titlebtnback:
				// Audio is paused, the queue emptied and the track flushed before finishing so no
				// queued samples keep playing after the screen closes.
				if (audioThread != null) {
					audioThread.requestPause();
					audioQueue.removeAllElements();
					audioTrack.pause();
					audioTrack.flush();
					audioTrack.stop();
				}
				// Must be set before finish() so onPause takes the path that only stops decoding.
				isClosing = true;
				mdsiLib.nStopDecoding();
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				intent.putExtra("PageNum", pageNum);
				finish();
				break;
			case R.id.titlePrevPage:
				prevPage();
				break;
			case R.id.titleNextPage:
				nextPage();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Each case chooses a button and a drawable that are applied after the switch; targetId starts
	 * as the normal PTZ drawable, which is what the PTZ button gets when its panel closes.
	 */
	private View.OnClickListener sideBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			View targetView = null;
			int targetId = R.drawable.btn_live_ptz_nor;

			switch (id) {
				case R.id.btnCapture:
					// Only raises the flag; the capture runs on the next GL frame, and the button
					// keeps its pressed drawable until the result handler restores it.
					captureRequested = true;
					targetView = sideBar.findViewById(R.id.btnCapture);
					targetId = R.drawable.btn_live_capture_ro;
					break;
				case R.id.btnZoom:
					if (isZoomMode) {
						isZoomMode = false;
						setZoomMode(isZoomMode);
						targetView = sideBar.findViewById(R.id.btnZoom);
						targetId = R.drawable.btn_live_zoom_nor;
					} else {
						// Entering zoom waits until the one-second delay after hiding the bars has
						// passed; leaving zoom is always allowed.
						if (isZoomDelaying) return;
						new ZoomDelayTask().execute();
						isZoomMode = true;
						setZoomMode(isZoomMode);
						targetView = sideBar.findViewById(R.id.btnZoom);
						targetId = R.drawable.btn_live_zoom_ro;
					}
					break;
				case R.id.btnPTZ:
					// The PTZ and preset panels are never open together: opening or closing either
					// first closes the other, sending STOP if the camera was moving.
					if (isPresetShown) {
						isPresetShown = false;
						presetView.setVisibility(View.GONE);
						sideBar.findViewById(R.id.btnPreset).setBackgroundResource(R.drawable.btn_live_preset_nor);
					}
					if (isPtzShown) {
						if (!isPtzStopped) {
							sendPtzCommand(PTZ_STOP);
							isPtzStopped = true;
						}
						isPtzShown = false;
						ptzView.setVisibility(View.GONE);
						targetView = sideBar.findViewById(R.id.btnPTZ);
					} else {
						isPtzShown = true;
						ptzView.setVisibility(View.VISIBLE);
						targetView = sideBar.findViewById(R.id.btnPTZ);
						targetId = R.drawable.btn_live_ptz_ro;
					}
					break;
				case R.id.btnPreset:
					if (isPtzShown) {
						if (!isPtzStopped) {
							sendPtzCommand(PTZ_STOP);
							isPtzStopped = true;
						}
						isPtzShown = false;
						ptzView.setVisibility(View.GONE);
						sideBar.findViewById(R.id.btnPTZ).setBackgroundResource(R.drawable.btn_live_ptz_nor);
					}
					if (isPresetShown) {
						isPresetShown = false;
						presetView.setVisibility(View.GONE);
						targetView = sideBar.findViewById(R.id.btnPreset);
						targetId = R.drawable.btn_live_preset_nor;
					} else {
						isPresetShown = true;
						presetView.setVisibility(View.VISIBLE);
						targetView = sideBar.findViewById(R.id.btnPreset);
						targetId = R.drawable.btn_live_preset_ro;
					}
					break;
				default:
					break;
			}
			if (targetView != null)
				targetView.setBackgroundResource(targetId);
		}
	};
	
	/**
	 * A press highlights the button and sends one movement command; a release restores the
	 * drawable and sends STOP for any button. Returning true consumes the press so the release
	 * reaches this listener too.
	 */
	private View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eve = event.getAction();
			if (eve == MotionEvent.ACTION_DOWN) {
				isPtzStopped = false;
				switch (v.getId()) {
				case R.id.btnptzupleft:
					v = findViewById(R.id.btnptzupleft);
					v.setBackgroundResource(R.drawable.ptz_upleft_ro);
					sendPtzCommand(PTZ_UP_LEFT);
					break;
				case R.id.btnptzup:
					v = findViewById(R.id.btnptzup);
					v.setBackgroundResource(R.drawable.ptz_up_ro);
					sendPtzCommand(PTZ_UP);
					break;
				case R.id.btnptzupright:
					v = findViewById(R.id.btnptzupright);
					v.setBackgroundResource(R.drawable.ptz_upright_ro);
					sendPtzCommand(PTZ_UP_RIGHT);
					break;
				case R.id.btnptzleft:
					v = findViewById(R.id.btnptzleft);
					v.setBackgroundResource(R.drawable.ptz_left_ro);
					sendPtzCommand(PTZ_LEFT);
					break;
				case R.id.btnptzright:
					v = findViewById(R.id.btnptzright);
					v.setBackgroundResource(R.drawable.ptz_right_ro);
					sendPtzCommand(PTZ_RIGHT);
					break;
				case R.id.btnptzdownleft:
					v = findViewById(R.id.btnptzdownleft);
					v.setBackgroundResource(R.drawable.ptz_downleft_ro);
					sendPtzCommand(PTZ_DOWN_LEFT);
					break;
				case R.id.btnptzdown:
					v = findViewById(R.id.btnptzdown);
					v.setBackgroundResource(R.drawable.ptz_down_ro);
					sendPtzCommand(PTZ_DOWN);
					break;
				case R.id.btnptzdownright:
					v = findViewById(R.id.btnptzdownright);
					v.setBackgroundResource(R.drawable.ptz_downright_ro);
					sendPtzCommand(PTZ_DOWN_RIGHT);
					break;
				case R.id.btnptzzoomin:
					v = findViewById(R.id.btnptzzoomin);
					v.setBackgroundResource(R.drawable.ptz_zoom_plus_ro);
					sendPtzCommand(PTZ_ZOOM_IN);
					break;
				case R.id.btnptzzoomout:
					v = findViewById(R.id.btnptzzoomout);
					v.setBackgroundResource(R.drawable.ptz_zoom_minus_ro);
					sendPtzCommand(PTZ_ZOOM_OUT);
					break;
				default:
					break;
				
				}
			} else if (eve == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.btnptzupleft:
					v = findViewById(R.id.btnptzupleft);
					v.setBackgroundResource(R.drawable.ptz_upleft);
					break;
				case R.id.btnptzup:
					v = findViewById(R.id.btnptzup);
					v.setBackgroundResource(R.drawable.ptz_up);
					break;
				case R.id.btnptzupright:
					v = findViewById(R.id.btnptzupright);
					v.setBackgroundResource(R.drawable.ptz_upright);
					break;
				case R.id.btnptzleft:
					v = findViewById(R.id.btnptzleft);
					v.setBackgroundResource(R.drawable.ptz_left);
					break;
				case R.id.btnptzright:
					v = findViewById(R.id.btnptzright);
					v.setBackgroundResource(R.drawable.ptz_right);
					break;
				case R.id.btnptzdownleft:
					v = findViewById(R.id.btnptzdownleft);
					v.setBackgroundResource(R.drawable.ptz_downleft);
					break;
				case R.id.btnptzdown:
					v = findViewById(R.id.btnptzdown);
					v.setBackgroundResource(R.drawable.ptz_down);
					break;
				case R.id.btnptzdownright:
					v = findViewById(R.id.btnptzdownright);
					v.setBackgroundResource(R.drawable.ptz_downright);
					break;
				case R.id.btnptzzoomin:
					v = findViewById(R.id.btnptzzoomin);
					v.setBackgroundResource(R.drawable.ptz_zoom_plus);
					break;
				case R.id.btnptzzoomout:
					v = findViewById(R.id.btnptzzoomout);
					v.setBackgroundResource(R.drawable.ptz_zoom_minus);
					break;
				default:
					break;
				}
				// STOP is sent on every release, whatever the button, so a movement lasts only
				// while a finger is down.
				sendPtzCommand(PTZ_STOP);
				isPtzStopped = true;
			}
			return true;
		}
	};
	
	/**
	 * Buttons 1 to 10 map to zero-based presets 0 to 9, with any other id falling back to 0; the
	 * preset is sent for the channel in slot 0 of channelIndexes.
	 */
	private View.OnClickListener presetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int preset;
			switch (v.getId()) {
				case R.id.btnPreset1:
					preset = 0;
					break;
				case R.id.btnPreset2:
					preset = 1;
					break;
				case R.id.btnPreset3:
					preset = 2;
					break;
				case R.id.btnPreset4:
					preset = 3;
					break;
				case R.id.btnPreset5:
					preset = 4;
					break;
				case R.id.btnPreset6:
					preset = 5;
					break;
				case R.id.btnPreset7:
					preset = 6;
					break;
				case R.id.btnPreset8:
					preset = 7;
					break;
				case R.id.btnPreset9:
					preset = 8;
					break;
				case R.id.btnPreset10:
					preset = 9;
					break;
				default:
					preset = 0;
					break;
			}
			mdsiLib.nPresetCommand(channelIndexes[0], preset);
		}
	};
	
	/**
	 * Consumes every touch on the title and side bars so presses there are not read as surface
	 * taps or swipes.
	 */
	private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * In zoom mode every event also goes to the scale detector, and a down records the position
	 * for dragging; outside zoom a down records the X for swipe detection.
	 */
	private View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {
		@Override
        public boolean onTouch(View v, MotionEvent event) { 
            float x = 0.0f;
            float y = 0.0f;
            float tempX = 0.0f;
            float tempY = 0.0f;
            
            if (isZoomMode) scaleDetector.onTouchEvent(event);
            int touchAction = event.getActionMasked();
            switch (touchAction) {
            case MotionEvent.ACTION_DOWN :
        		if (isZoomMode) {
        			lastTouchX = event.getX();
        			lastTouchY = event.getY();
        		} else touchDownX = event.getX();
        		return true;
            case MotionEvent.ACTION_MOVE :
            	// Moves are tracked only when no pinch is in progress and dragging is allowed,
            	// keeping lastTouchX and lastTouchY at the newest position.
            	if (!scaleDetector.isInProgress()) {
            		 if (isZoomMode && isDragEnabled) {
                         x = event.getX();
                         y = event.getY();
                         
                         tempX = lastTouchX;
                         tempY = lastTouchY;
                         
                         lastTouchX = event.getX();
                         lastTouchY = event.getY();
                    }
           		 }
            	return true;
            case MotionEvent.ACTION_POINTER_DOWN :
                float f_x = scaleDetector.getFocusX();
                float f_y = scaleDetector.getFocusY();
                return true;
            case MotionEvent.ACTION_UP :
                if (isZoomMode) {
                	// Re-enables dragging after a pinch, since ScaleListener.onScale clears it
                	// while the fingers scale.
                	isDragEnabled = true;
                    return true;
                }
            	// Outside zoom mode the release either pages by the swipe rule or, for a short
            	// move, toggles the bars as onSingleTap does.
            	swipeDistance = touchDownX - event.getX();
        		if (swipeDistance < SWIPE_PREV_DISTANCE) prevPage();
        		else if (swipeDistance > SWIPE_NEXT_DISTANCE) nextPage();
        		else {
        			if (isControlsShown) {
        				new ZoomDelayTask().execute();
        				isControlsShown = false;
        				slideTitleBar(false);
        				slideSideBar(false);
        			}
        			else {
        				isControlsShown = true;
        				slideTitleBar(true);
        				slideSideBar(true);
        			}
        		}
        		return true;
            }
            return false;
        }
	};
	
	/**
	 * Public callback for LiveSurfaceView: a finished capture shows its path under CAPTURE_PATH,
	 * and a ready surface triggers a fresh channel load on the thread pool.
	 */
	public LiveSurfaceView.ChildSurfaceCallback readySurfaceViewCallback = new LiveSurfaceView.ChildSurfaceCallback() {
		@Override
		public void captureScreenCb(String fileName) {
			showCaptureResult(Properties.CAPTURE_PATH + fileName);
		}
		@Override
		public void readySurfaceCb(int channel)
		{
			isSurfaceReady = true;
			new PreviewLoadTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
	
	/**
	 * Leaves zoom mode and closes both panels; the PTZ button drawable is left to
	 * setPtzPresetEnabled, which the MSG_CHANNEL_INFO branch calls right after.
	 */
	private void resetControls() {
		isZoomMode = false;
		setZoomMode(isZoomMode);
		sideBar.findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_live_zoom_nor);
		ptzView.setVisibility(View.GONE);
		isPtzShown = false;
		sideBar.findViewById(R.id.btnPreset).setBackgroundResource(R.drawable.btn_live_preset_nor);
		presetView.setVisibility(View.GONE);
		isPresetShown = false;
	}
	
	/**
	 * Shows the current page from scratch: pauses audio, sizes the surface, switches the renderer
	 * to the placeholder image until a Resize message switches it back, then posts page info and
	 * selects the channel. Runs on a background thread from PreviewLoadTask and on the main thread
	 * from nextPage and prevPage.
	 */
	private void reloadChannel() {
		if (audioTrack != null) {
			if (audioThread != null) {
				audioThread.requestPause();
			}
		}
		
		// The blank image is decoded only to pass its width and height on.
		Bitmap sequenceBmp = BitmapFactory.decodeResource(getResources(), R.drawable.hellocctv_cam_blank);
		resizeSurfaceView(R.id.surface, sequenceBmp.getWidth(), sequenceBmp.getHeight());
		// With surface image drawing off, LiveRenderer calls nSequenceimageDraw instead of
		// nDrawVideo on each frame.
		_channels.renderer.SetSurfaceImageDraw(false);
		_channels.videoUpdate(sequenceBmp.getWidth(), sequenceBmp.getHeight());
		updatePageInfo(pageNum, selChannels);
		selectChannel(pageNum, selChannels);
	}
	
	/**
	 * Runs reloadChannel off the main thread; its view changes reach the UI through uiHandler and
	 * runOnUiThread. Started from initChannelView and again when the surface reports ready.
	 */
	private class PreviewLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() { super.onPreExecute(); }
		
		@Override
		protected Void doInBackground(Void... params) {
			
			reloadChannel();
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) { super.onPostExecute(result); }
		@Override
		protected void onCancelled() { super.onCancelled(); }
	}
	
	/**
	 * Holds isZoomDelaying true for about one second; onPreExecute and onPostExecute run on the
	 * main thread, so the flag is read and written there. An interrupted sleep ends the delay
	 * early.
	 */
	private class ZoomDelayTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			onZoomStateChanged(false);
			isZoomDelaying = true;
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onZoomStateChanged(true);
			isZoomDelaying = false;
			super.onPostExecute(result);
		}
	}
	private void onZoomStateChanged(boolean enabled) {
	}

	/**
	 * Leaving zoom first resets the view's zoom scale; entering also allows dragging straight
	 * away.
	 */
	private void setZoomMode(boolean shouldEnable) {
		if (!shouldEnable) _channels.glView.resetZoomScale();
		
		isZoomMode = shouldEnable;
		isDragEnabled = shouldEnable;
			
		_channels.glView.setZoomMode(shouldEnable);
	}

	private void nextPage() {
		NLog.d(TAG, "setNextPage()");
		
		// PTZ commands go to the channel in slot 0, which is about to change, so a running
		// movement is stopped first.
		if (!isPtzStopped) {
			sendPtzCommand(PTZ_STOP);
			isPtzStopped = true;
		}
		
		// Wraps past the last page: with 4 pages, page 3 goes to 0.
		int nextPage = pageNum + 1;
		if (selChannels.length > nextPage)
			pageNum = nextPage;
		else
			pageNum = 0;
		reloadChannel();
	}
	
	private void prevPage() {
		NLog.d(TAG, "setPrevPage()");
		
		if (!isPtzStopped) {
			sendPtzCommand(PTZ_STOP);
			isPtzStopped = true;
		}
		
		// Wraps below zero: with 4 pages, page 0 goes to 3.
		int prevPage = pageNum - 1;
		if (prevPage < 0)
			pageNum = selChannels.length - 1;
		else
			pageNum = prevPage;
		reloadChannel();
	}
	
	/**
	 * Couples a GL surface with its renderer. The constructor attaches the renderer to a view
	 * built in code; setupGlView then swaps in the surface from the layout through setGLView,
	 * which attaches the same renderer.
	 */
	protected class ChannelInformation {
		private OpenGLSurfaceView glView = null;
		private GLRenderer renderer = null;
		
		public ChannelInformation(GLRenderer glRenderer) {
			glView = new OpenGLSurfaceView(getApplicationContext());
			renderer = glRenderer;
			glView.setRenderer(renderer);
		}
		
		public void setGLView(OpenGLSurfaceView glView) {
			this.glView = glView;
			this.glView.setRenderer(renderer);
		}
		

		/**
		 * Hands the new size to the renderer and asks the attached view for a redraw.
		 */
		public void videoUpdate(int width, int height) {
			renderer.setVideoSize(width, height);
			
			if (glView != null) glView.requestRender();
		}
	}
	
	/**
	 * With no selection the title reads "1 / 1"; otherwise cur is zero-based, so cur 2 of 5 pages
	 * shows "3 / 5". Posted to uiHandler because reloadChannel may run on a background thread.
	 */
	private void updatePageInfo(int cur, String[] sel) {
		Message msg = new Message();
		msg.what = MSG_PAGE_INFO;
		
		int allpage = 0;
		if (sel == null) {
			allpage = 1;
			
			msg.arg1 = 1;
			msg.arg2 = allpage;
		} else {
			allpage = sel.length;
			
			msg.arg1 = cur + 1;
			msg.arg2 = allpage;
		}
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Enables or disables Capture and Zoom together, changing focusability and drawable to match.
	 */
	private void setCaptureZoomEnabled(boolean enabled) {
		if (enabled) {
			sideBar.findViewById(R.id.btnCapture).setEnabled(true);
			sideBar.findViewById(R.id.btnCapture).setFocusable(true);
			sideBar.findViewById(R.id.btnCapture).setBackgroundResource(R.drawable.btn_live_capture_nor);
			sideBar.findViewById(R.id.btnZoom).setEnabled(true);
			sideBar.findViewById(R.id.btnZoom).setFocusable(true);
			sideBar.findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_live_zoom_nor);
		}
		else {
			sideBar.findViewById(R.id.btnCapture).setEnabled(false);
			sideBar.findViewById(R.id.btnCapture).setFocusable(false);
			sideBar.findViewById(R.id.btnCapture).setBackgroundResource(R.drawable.btn_live_capture_disable);
			sideBar.findViewById(R.id.btnZoom).setEnabled(false);
			sideBar.findViewById(R.id.btnZoom).setFocusable(false);
			sideBar.findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_live_zoom_disable);
		}
	}
	/**
	 * Enables or disables PTZ and Preset together, in the same way as setCaptureZoomEnabled.
	 */
	private void setPtzPresetEnabled(boolean enabled) {
		if (enabled) {
			sideBar.findViewById(R.id.btnPTZ).setEnabled(true);
			sideBar.findViewById(R.id.btnPTZ).setFocusable(true);
			sideBar.findViewById(R.id.btnPTZ).setBackgroundResource(R.drawable.btn_live_ptz_nor);
			sideBar.findViewById(R.id.btnPreset).setEnabled(true);
			sideBar.findViewById(R.id.btnPreset).setFocusable(true);
			sideBar.findViewById(R.id.btnPreset).setBackgroundResource(R.drawable.btn_live_preset_nor);
		}
		else {
			sideBar.findViewById(R.id.btnPTZ).setEnabled(false);
			sideBar.findViewById(R.id.btnPTZ).setFocusable(false);
			sideBar.findViewById(R.id.btnPTZ).setBackgroundResource(R.drawable.btn_live_ptz_disable);
			sideBar.findViewById(R.id.btnPreset).setEnabled(false);
			sideBar.findViewById(R.id.btnPreset).setFocusable(false);
			sideBar.findViewById(R.id.btnPreset).setBackgroundResource(R.drawable.btn_live_preset_disable);
		}
	}

	/**
	 * Static handler holding only a weak reference, so pending library messages do not keep a
	 * finished activity alive; messages arriving after it is collected are dropped.
	 */
	private static class LiveHandler extends Handler
	{
		private final WeakReference<LivePlayerOne> client;

		public LiveHandler(LivePlayerOne client)
		{
			this.client = new WeakReference<LivePlayerOne>(client);
		}

		@Override
		public void handleMessage(Message msg)
		{
			LivePlayerOne client = this.client.get();
			if (client != null)
			{
				client.handleMdsiResponse(msg);
			}
		}
	}

	private void handleMdsiResponse(Message msg)
	{
		if (msg.what == MDSILib.Handler_Type.Resize.getIndex()) 
		{
			// Only frames whose decodeNum matches the shown channel count. Right after
			// selectChannel videoSize is 0,0, so a first 1920x1080 frame resizes the surface; a
			// later frame of the same size skips the resize but still switches the renderer to
			// live video.
			NLog.d(TAG, "handleMessage Handler_Type.Resize");
			
			ImageFrameInfo frameInfo = (ImageFrameInfo) msg.obj;
			if (channelIndexes[0] != -1)
			{
				if (channelIndexes[0] == frameInfo.decodeNum)
				{
					if (videoSize[0] != frameInfo.iWidth || videoSize[1] != frameInfo.iHeight)
					{
						videoSize[0] = frameInfo.iWidth;
						videoSize[1] = frameInfo.iHeight;
						resizeSurfaceView(R.id.surface, videoSize[0], videoSize[1]);
					}
					updateVideoSize(frameInfo.iWidth, frameInfo.iHeight);
				}
			}
		}
		else if (msg.what == MDSILib.Handler_Type.AudioUpdate.getIndex())
		{
			// Ignored once paused. The audio thread starts on the first packet, is woken if it is
			// waiting after a pause request, and the packet's byte array is queued for playback.
			NLog.d(TAG, "handleMessage Handler_Type.AudioUpdate");
			if (isPaused) return;
			System.out.println("receive audio frame = " + SharedPreferenceData.receive_audio_channel);
			if (audioThread == null)
			{
				audioThread = new AudioThread();
				audioThread.start();
			}
			if (audioThread.isWaiting())
			{
				audioThread.resumeAudio();
			}
			audioThread.enqueue((byte[]) msg.obj);
		}
		else if (msg.what == MDSILib.Handler_Type.LiveDisconnected.getIndex()) {
			// A lost connection shows a dialog whose OK clears back to the DvrDetail activity.
			NLog.d(TAG, "handleMessage Handler_Type.LiveDisconnected");
			DialogUtils.DialogOK(LivePlayerOne.this, R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.clearTopActivity(LivePlayerOne.this, DvrDetail.class);
				}
			});
		}
	}
	
	/**
	 * Reads the page and channel list from the Intent and creates the scale detector before
	 * initViews, because initViews wires the surface touch listener that uses it and starts the
	 * first channel load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		NLog.e(TAG, "LIvePlayerOne onCreate");
		setContentView(R.layout.liveplayerone);

		if (mdsiLib == null)
		{
			mdsiLib = MDSILib.getInstance();
		}

		Intent intent = getIntent();
		pageNum = intent.getIntExtra("PageNum", 0);
		selChannels = intent.getStringArrayExtra("SelChannelList");
		

		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		initViews();
	}

	@Override
	protected void onDestroy() {
		NLog.e(TAG, "LivePlayerOne onDestroy");
		// The AudioTrack is released only here; it is created once per activity in initViews.
		if (audioTrack != null) audioTrack.release();
		super.onDestroy();
	}

	/**
	 * The handler is registered on every resume so library responses reach this screen, and the
	 * screen stays on while it is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		NLog.e(TAG, "LIvePlayerOne onResume");
		if (mdsiLib != null) {
			mdsiLib.setResponseHandler(responseHandler);
			mdsiLib.setReadyFragment(true);
		}
	}

	/**
	 * Once paused, audio packets are ignored from then on, as nothing in this class sets isPaused
	 * back to false. The branches below decide between a full teardown and only stopping decoding.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NLog.e(TAG, "LIvePlayerOne onPause");

		// In the background, the live session is closed, the library instance deleted, the task
		// moved back and the process ended.
		if (isAppInBackground(this)) {
			mdsiLib.setReadyFragment(false);
			if (mdsiLib != null) {
				_channels = null;
				mdsiLib.nCloseLive();
				mdsiLib.nDisconnectSite();
				MDSILib.live_deleteInstance();
				mdsiLib = null;
			}
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			intent.putExtra("PageNum", pageNum);
			moveTaskToBack(true);
			finish();
			// Ends the whole app process right after finish().
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			if (mdsiLib != null) mdsiLib.setReadyFragment(false);
			// When not closing through Back, the screen was covered by something else, and the
			// same full teardown runs; when closing through Back only decoding stops, and the
			// audio thread is interrupted.
			if (!isClosing) {
				setResult(RESULT_CANCELED, new Intent());
				if (mdsiLib != null) {
					_channels = null;
					mdsiLib.nCloseLive();
					mdsiLib.nDisconnectSite();
					MDSILib.live_deleteInstance();
					mdsiLib = null;	
				}
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else
				mdsiLib.nStopDecoding();
			if (audioThread != null)
				audioThread.interrupt();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED; both of the first two results
		// must be granted for the first message to be chosen.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			Toast.makeText(this, grantResults[0] == 0 && grantResults[1] == 0
					? "\uad8c\ud55c \uc5ec\ubd80 \ud655\uc778 \ub418\uc5c8\uc2b5\ub2c8\ub2e4. \n\ub2e4\uc74c\ubd80\ud130 \ucea1\uccd0\uac00 \uac00\ub2a5\ud569\ub2c8\ub2e4."
					: "\uad8c\ud55c \uc5ec\ubd80 \ud56d\uc0c1 \uac70\uc808", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Showing slides the bar down from one bar height above into place over 300 ms and keeps the
	 * end position; hiding starts the upward slide and sets the bar GONE at once.
	 */
	private void slideTitleBar(boolean bShow) {
		if (bShow)
    	{
			TranslateAnimation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF,	0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	 
	        animation.setDuration(300);
	        animation.setFillAfter(true);
	 
	        titleBar.setVisibility(View.VISIBLE);
	        titleBar.startAnimation(animation);
	        isTitleBarShown = true;
    	}
    	else
    	{
    		TranslateAnimation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF,	0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
	 
	        animation.setDuration(300);
	        animation.setFillAfter(false);

            titleBar.startAnimation(animation);
            titleBar.setVisibility(View.GONE);
            isTitleBarShown = false;
    	}
	}
	
	/**
	 * Same as slideTitleBar but sliding horizontally in from and out to the left by one bar width.
	 */
	private void slideSideBar(boolean bShow) {
		if (bShow)
    	{
			TranslateAnimation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF,	-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	 
	        animation.setDuration(300);
	        animation.setFillAfter(true);
	 
	        sideBar.setVisibility(View.VISIBLE);
	        sideBar.startAnimation(animation);
	        isSideBarShown = true;
    	}
    	else
    	{
    		TranslateAnimation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF,	0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	 
	        animation.setDuration(300);
	        animation.setFillAfter(false);

            sideBar.startAnimation(animation);
            sideBar.setVisibility(View.GONE);
            isSideBarShown = false;
    	}
	}
	
	/**
	 * Writes a whole packet to the track, logging and swallowing any error from the write.
	 */
	private void writeAudio(byte[] audio) {
		if (audioTrack != null) {
			try {
				audioTrack.write(audio, 0, audio.length);
			} catch (Throwable t) {
				Utils.dLog(TAG, "Playback Failed");
			}
		}
	}
	
	/**
	 * Starts at true and clears it when this package is found. Above KitKat it looks for a
	 * foreground-importance process listing this package; on KitKat and older it compares the
	 * package of the top activity in the first running task.
	 */
	private boolean isAppInBackground(Context context) {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] activeProcesses = processInfo.pkgList;
					for (String activeProcess : activeProcesses) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		}
		else {
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				isInBackground = false;
			}
		}
		return isInBackground;
	}
	/**
	 * Converts the local code and sends it for the channel in slot 0; a code that maps to -1 sends
	 * nothing.
	 */
	private void sendPtzCommand(int cmd) {
		int ptz = 0x00;
		ptz = toPtzCode(cmd);
		NLog.e(TAG, "ptz = " + ptz);
		if (ptz != -1)
			mdsiLib.nPTZCommand(ptz, channelIndexes[0]);
	}
	/**
	 * For example PTZ_UP, value 2, returns MDSILib.PTZ_Command.pUP.getValue(), while 11 returns
	 * -1.
	 */
	private int toPtzCode(int ptz) {
		MDSILib.PTZ_Command retCommand = null;
		if (ptz == PTZ_STOP)
		{
			retCommand = MDSILib.PTZ_Command.pSTOP;
		} else if (PTZ_UP_LEFT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pUP_LEFT;
		} else if (PTZ_UP == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pUP;
		} else if (PTZ_UP_RIGHT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pUP_RIGHT;
		} else if (PTZ_LEFT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pLEFT;
		} else if (PTZ_RIGHT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pRIGHT;
		} else if (PTZ_DOWN_LEFT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pDOWN_LEFT;
		} else if (PTZ_DOWN == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pDOWN;
		} else if (PTZ_DOWN_RIGHT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pDOWN_RIGHT;
		} else if (PTZ_ZOOM_IN == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pZOOM_IN;
		} else if (PTZ_ZOOM_OUT == ptz)
		{
			retCommand = MDSILib.PTZ_Command.pZOOM_OUT;
		} else
		{
			return -1;
		}
		return retCommand.getValue();
	}
	/**
	 * Restores the Capture button and shows the savescreenshot text formatted with the given path.
	 */
	private void showCaptureResult(String capPath) {
		View v = sideBar.findViewById(R.id.btnCapture);
		v.setBackgroundResource(R.drawable.btn_live_capture_nor);

		String msgDialog = String.format(getString(R.string.savescreenshot), capPath);
		DialogUtils.DialogOK(LivePlayerOne.this, msgDialog);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void checkFrameScale(int width, int height) {
		if (surfaceWidth != 0 && surfaceHeight != 0 && width != 0 && height != 0) {
			if (width <= surfaceWidth && height <= surfaceHeight) {
				if (width < surfaceWidth && height < surfaceHeight) {
					float scaleX = (float) surfaceWidth / width;
					float scaleY = (float) surfaceHeight / height;
					if (scaleY > 1.0f || scaleX > 1.0f) {
						int compare = scaleY > scaleX ? 1 : scaleY == scaleX ? 0 : -1;
					}
				}
			} else {
				float scaleX = (float) width / surfaceWidth;
				float scaleY = (float) height / surfaceHeight;
				if (scaleY > 1.0f || scaleX > 1.0f) {
					int compare = scaleY > scaleX ? 1 : scaleY == scaleX ? 0 : -1;
				}
			}
		}
	}

	private void setImageFrame(int vNum, int[] frame, int width, int height) {
		NLog.d(TAG, "LivePlayerOne setImageFrame vNum = " + vNum);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Runs the same closing steps as the title Back button, then still passes the key on to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (audioThread != null) {
				audioThread.requestPause();
				audioQueue.removeAllElements();
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
			}
			isClosing = true;
			mdsiLib.nStopDecoding();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			intent.putExtra("PageNum", pageNum);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Capture path for Android N and later, run on the GL thread from onDrawFrame. PixelCopy fills
	 * a surface-sized bitmap, blocking up to one second, then the bitmap is written as a
	 * quality-100 JPEG named IMG_ plus a yyyyMMdd_HHmmss timestamp under IMAGE_PATH, a media scan
	 * is broadcast and the result text is posted to uiHandler.
	 */
	private void captureScreenshot() {
		PixelCopyHelper pixelCopyHelper = new PixelCopyHelper();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String capPath = Properties.IMAGE_PATH;
			String filename = "IMG_" + timeStamp + ".jpg";
			String imgPath = capPath + filename;
			Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
			int result = pixelCopyHelper.copyFromView(_channels.glView, bitmap);
			File path = new File(capPath);
			// Creates any missing folders so the file can be opened.
			if (!path.exists())
				path.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(imgPath)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imgPath)));
				if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, String.format(getString(R.string.savescreenshot), Properties.CAPTURE_PATH + filename)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, e.getLocalizedMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, e.getLocalizedMessage()));
			}
		}
	}
	/**
	 * Capture path before Android N, run on the GL thread from onDrawFrame because glReadPixels
	 * needs the current GL context. It reads the surface-sized framebuffer, reorders each pixel
	 * into a Bitmap int, flips rows and saves a PNG, then reports like captureScreenshot.
	 */
	private void captureGlScreenshot() {
		int[] glFrame = new int[(surfaceWidth*surfaceHeight)];
		int[] glBitmapBuffer = new int[(surfaceWidth*surfaceHeight)];
		
		IntBuffer frameBuffer = IntBuffer.wrap(glFrame);
		frameBuffer.position(0);
		
		GLES20.glReadPixels( 0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
		
		// swap the red and blue channels and flip the rows vertically
		for (int i = 0; i < surfaceHeight; i++) {
			for (int j = 0; j < surfaceWidth; j++) {
				// Bits 0-7 move to 16-23 and bits 16-23 move to 0-7, with the other two bytes
				// kept. Example: 0xFF332211 gives r 0x110000, b 0x33 and gb 0xFF002200, so tmp is
				// 0xFF112233.
				int rgb = glFrame[i * surfaceWidth + j];
		        int r = ((rgb << 16) & 0xFF0000 );
		        int b = (rgb >> 16) & 0xFF;
		        int gb = rgb & 0xFF00FF00;
		        int tmp = r | gb | b;
		        
		        // GL rows start at the bottom, so source row i goes to row height-1-i; with a
		        // height of 1080, row 0 becomes row 1079.
		        glBitmapBuffer[(surfaceHeight - i - 1) * surfaceWidth + j] = tmp;
		    }
		}
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String capPath = Properties.IMAGE_PATH;
		String filename = "IMG_" + timeStamp + ".png";
		String imgPath = capPath + filename;
		Bitmap bitmap = Bitmap.createBitmap(glBitmapBuffer, surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        File path = new File(capPath);
        if(!path.exists())
            path.mkdirs();
		// The stream is closed by try-with-resources; any FileNotFoundException or IOException
		// text is posted to the result dialog.
		try (FileOutputStream fos = new FileOutputStream(imgPath)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			getApplicationContext().sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse( "file://" +  imgPath)));
			if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, String.format(getString(R.string.savescreenshot), Properties.CAPTURE_PATH + filename)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, e.getLocalizedMessage()));
		} catch (IOException e) {
			e.printStackTrace();
			if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CAPTURE_RESULT, e.getLocalizedMessage()));
		}
	}
	
	private ArrayList<ChannelList> getChannelList()
	{
		// Fetched again on every selectChannel, so the list follows the library's current data.
		return mdsiLib.getChannel();
	}

	/**
	 * Calls Display.getSize through reflection and returns the filled point; if the lookup or call
	 * fails it falls back to the older getWidth and getHeight.
	 */
	private Point getDisplaySize() {
		Point outSize = null;
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		
		outSize = new Point();
		try {
			Method getSizeMethod = Display.class.getMethod("getSize", Point.class);

			getSizeMethod.invoke(display, outSize);
			return outSize;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		outSize.x = display.getWidth();
		outSize.y = display.getHeight();
		return outSize;
	}

	/**
	 * Finds the bars and panels and attaches their listeners, hides the PTZ and preset panels,
	 * builds the GL channel view (which starts the first load) and creates the AudioTrack. mdsiLib
	 * must already be set, as onCreate does before calling this.
	 */
	private void initViews()
	{
		titleBar = findViewById(R.id.TitleBar);
		pageTitle = (TextView) titleBar.findViewById(R.id.PageTitle);
		titleBar.findViewById(R.id.titlebtnback).setOnClickListener(titleClickListener);
		titleBar.findViewById(R.id.titlebtnmenu).setVisibility(View.GONE);
		titleBar.findViewById(R.id.titlechannel).setVisibility(View.INVISIBLE);
		titleBar.findViewById(R.id.titlechannel).setClickable(false);
		titleBar.findViewById(R.id.titlechannel).setFocusable(false);
		titleBar.findViewById(R.id.titleNextPage).setOnClickListener(titleClickListener);
		titleBar.findViewById(R.id.titlePrevPage).setOnClickListener(titleClickListener);

		titleBar.setOnTouchListener(blockTouchListener);

		allPageNum = (TextView) titleBar.findViewById(R.id.titleAllPageNum);
		curPageNum = (TextView) titleBar.findViewById(R.id.titleCurPageNum);

		sideBar = findViewById(R.id.SideBar);

		sideBar.findViewById(R.id.btnCapture).setOnClickListener(sideBarClickListener);
		sideBar.findViewById(R.id.btnPTZ).setOnClickListener(sideBarClickListener);
		sideBar.findViewById(R.id.btnPreset).setOnClickListener(sideBarClickListener);
		sideBar.findViewById(R.id.btnZoom).setOnClickListener(sideBarClickListener);


		sideBar.setOnTouchListener(blockTouchListener);
		
		ptzView = findViewById(R.id.rlPTZView);
		findViewById(R.id.btnptzupleft).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzup).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzupright).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzleft).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzright).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzdownleft).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzdown).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzdownright).setOnTouchListener(ptzTouchListener);

		findViewById(R.id.btnptzzoomout).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btnptzzoomin).setOnTouchListener(ptzTouchListener);

		presetView = findViewById(R.id.rlPresetView);
		findViewById(R.id.btnPreset1).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset2).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset3).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset4).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset5).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset6).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset7).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset8).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset9).setOnClickListener(presetClickListener);
		findViewById(R.id.btnPreset10).setOnClickListener(presetClickListener);

		ptzView.setVisibility(View.GONE);
		presetView.setVisibility(View.GONE);

		initChannelView();
		
		sampleRate = mdsiLib.mSampleRate;
		NLog.e(TAG, "LIvePlayerOne libMdsi sampleSize = %d", sampleRate);
		// The smallest buffer the platform accepts for this rate and format becomes the track's
		// buffer size.
		int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (audioTrack == null) {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			// Ends with play(), so the track is already playing when the audio thread first writes
			// to it.
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.play();
		}
	}
	
	private void initChannelView()
	{
		// Surface touches are handled on the container that holds the GL view.
		findViewById(R.id.rljoinview).setOnTouchListener(surfaceTouchListener);
		_channels = new ChannelInformation(new LiveRenderer(0, this, false));
		// Called from onCreate, before the first layout, so the container's width and height are
		// still 0 here; resizeSurfaceView later sets the surface to the display size.
		setupGlView(R.id.surface, findViewById(R.id.rljoinview).getWidth(), findViewById(R.id.rljoinview).getHeight());
		
		new PreviewLoadTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Sizes the layout's GL surface, registers this activity as its listener and attaches the
	 * channel renderer to it.
	 */
	private void setupGlView(int viewId, int width, int height)
	{
		OpenGLSurfaceView glview = (OpenGLSurfaceView) findViewById(viewId);
		ViewGroup.LayoutParams layoutParams = glview.getLayoutParams();
		layoutParams.width = width - 1;
		layoutParams.height = height;
		glview.setLayoutParams(layoutParams);
		glview.setListener(this);
		if ( _channels != null ) { _channels.setGLView(glview); }
		else {
			glview.setRenderer(new GLRenderer());
		}
	}
	/**
	 * Entries in sel are one-based, so "3" gives index 2 and mask 1<<2, which is 4; a "0" entry
	 * gives index -1 and mask 0. The same mask goes to video and audio selection.
	 */
	private void selectChannel(int index, String[] sel) {
		int[] indexes = { -1, -1, -1, -1 };
		int mask = 0;
		
		channelList = getChannelList();
		
		if (sel == null)
		{
			mask = 0;
		}
		else if ( sel.length > index )
		{
			indexes[0] = Integer.parseInt(sel[index]) - 1;
			
			if (indexes[0] == -1)
			{
				mask = 0;
			}
			else
			{				
				mask = (1 << indexes[0]);
			}
		}
		
		channelIndexes = indexes;
		
		NLog.d(TAG, "siteInfo resultMask = " + mask);

		mdsiLib.nSetChannelMask(0, 0, mask, channelIndexes);
		mdsiLib.nSetAudioChannelMask(0, mask);
		
		// Cleared so the next Resize message for the new channel always resizes the surface.
		videoSize[0] = 0; videoSize[1] = 0;
		
		Message msg = new Message();
		msg.what = MSG_CHANNEL_INFO;
		// channelIndexes[0] is -1 when sel is null or index is past its end, and also for a "0"
		// entry; get(-1) then throws.
		msg.obj = channelList.get(channelIndexes[0]);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Posts to the main thread because callers include the background load task; the surface takes
	 * the full display size, which is stored as surfaceWidth and surfaceHeight for captures.
	 */
	private void resizeSurfaceView(int resource, int width, int height)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				Point outSize = getDisplaySize();
				
				GLSurfaceView glView = (OpenGLSurfaceView) findViewById(resource);
				ViewGroup.LayoutParams lp = glView.getLayoutParams();
				lp.width = outSize.x;
				lp.height = outSize.y;
				glView.setLayoutParams(lp);
				surfaceWidth = lp.width;
				surfaceHeight = lp.height;
			}
		});
	}
	
	/**
	 * Switches the renderer from the placeholder image back to live video and passes the frame
	 * size on.
	 */
	private void updateVideoSize(int width, int height){
		if( _channels != null ){
			_channels.renderer.SetSurfaceImageDraw(true);
			_channels.videoUpdate(width, height);
		}
	}

	/**
	 * Plays queued audio packets in order until interrupted. A pause request empties the queue,
	 * stops the track and blocks on lock until resumeAudio; waiting tells the handler that the
	 * thread needs waking.
	 */
	private class AudioThread extends Thread
	{
		private boolean pauseRequested = false;
		private byte[] buffer = null;
		private boolean waiting = false;

		private Object lock = new Object();

		public AudioThread()
		{

		}

		/**
		 * Creates the shared queue on the first packet and appends at the tail; the thread plays
		 * from the head.
		 */
		public void enqueue(byte[] audio)
		{
			if (audioQueue == null)
			{
				audioQueue = new Vector<byte[]>();
			}
			audioQueue.add(audio);
		}

		public boolean isWaiting()
		{
			return waiting;
		}

		/**
		 * Clears the pause flag, restarts the track and wakes the thread blocked in lock.wait().
		 */
		public void resumeAudio()
		{
			synchronized (lock)
			{
				pauseRequested = false;
				audioTrack.play();
				lock.notifyAll();
			}
		}

		/**
		 * Only sets the flag; the thread empties the queue and stops the track at the top of its
		 * next loop.
		 */
		public void requestPause()
		{
			synchronized (lock)
			{
				pauseRequested = true;
			}
		}

		@Override
		public void run()
		{
			try
			{
				// An interrupt while blocked in lock.wait() throws InterruptedException, which the
				// outer catch handles, ending the thread.
				while (!Thread.currentThread().isInterrupted())
				{
					waiting = false;
					System.out.println("AudioThread non Stop#1");
					synchronized (lock)
					{
						while (pauseRequested)
						{
							waiting = true;
							System.out.println("AudioThread lock#1");
							audioQueue.removeAllElements();
							audioTrack.pause();
							audioTrack.flush();
							audioTrack.stop();
							lock.wait();
							System.out.println("AudioThread lock#2");
						}
					}

					// The head packet is removed only after it has been written, so packets play
					// in arrival order.
					if (audioQueue != null && audioQueue.isEmpty() == false)
					{
						byte[] mAudioData = audioQueue.get(0);
						if (mAudioData != null)
						{
							System.out.println("AudioThread non Stop#2");
							if (audioTrack != null && mAudioData.length > 0)
							{
								System.out.println("AudioData_Length = " + mAudioData.length);
								audioTrack.write(mAudioData, 0, mAudioData.length);
								System.out.println("AudioThread write#2");
								audioQueue.remove(0);
								System.out.println("AudioThread write#3");
							}
						}
					}
				}
				System.out.println("AudioThread non Stop#3");

			} catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("AudioThread exception!");
			} finally
			{
				System.out.println("AudioThread finally!");
			}
		}
	}

	/**
	 * Turns the asynchronous PixelCopy.request into a blocking call: the request's callback runs
	 * on a shared HandlerThread while the caller waits on this object's monitor for up to one
	 * second. copyResult starts at -1, so -1 comes back if no callback arrives in time.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private static class PixelCopyHelper implements PixelCopy.OnPixelCopyFinishedListener {

		private static Handler callbackHandler;

		private int copyResult = -1;

		/**
		 * Object.wait needs the monitor, so this is called only from inside the synchronized
		 * blocks of the copy methods.
		 */
		private int awaitCopyResult() {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				System.out.println("PixelCopy request didn't complete within 1s");
			}
			return copyResult;
		}

		public PixelCopyHelper() {
		}

		public int copyFromSurface(Surface source, Bitmap dest) {
			synchronized (this) {
				PixelCopy.request(source, dest, this, callbackHandler);
				return awaitCopyResult();
			}
		}

		public int copyFromView(SurfaceView source, Bitmap dest) {
			synchronized (this) {
				PixelCopy.request(source, dest, this, callbackHandler);
				return awaitCopyResult();
			}
		}

		@Override
		public void onPixelCopyFinished(int i) {
			// Stores the result and wakes the waiting caller; it runs on the helper thread, which
			// is why the caller's wait can be woken.
			synchronized (this) {
				copyResult = i;
				notify();
			}
		}

		static {
			// One HandlerThread is started when the class loads and shared by every helper for
			// copy callbacks.
			HandlerThread thread = new HandlerThread("PixelCopyHelper");
			thread.start();
			callbackHandler = new Handler(thread.getLooper());
		}
	}
	
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {		
		public ScaleListener() {
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Stops dragging while a pinch is scaling; ACTION_UP in surfaceTouchListener allows it
			// again.
			isDragEnabled = false;
			detector.getScaleFactor();
			return true;
		}
    }

	/**
	 * Draws each frame on the GL thread after the base renderer: the placeholder image while
	 * surface image drawing is off, otherwise live video, with any pending capture taken first.
	 */
	private class LiveRenderer extends GLRenderer
	{
		public LiveRenderer(int channel, Context context, boolean bSurfaceImageDraw)
		{
			super(channel, context, bSurfaceImageDraw);
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			super.onDrawFrame(gl);
			
			if ( _bSurfaceImageDraw == false )
			{
				System.out.println("sequence image draw");
				if (mdsiLib != null) mdsiLib.nSequenceimageDraw(_channel);
			}
			else
			{
				if ( captureRequested )
				{
					// Cleared before capturing so one button press writes exactly one file; the
					// API level picks the capture method.
					captureRequested = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) captureScreenshot();
					else captureGlScreenshot();
				}
				
				// selectChannel puts the shown channel in slot 0 of channelIndexes, on every page.
				if (mdsiLib != null) mdsiLib.nDrawVideo(0);
			}
		}
	}
}
