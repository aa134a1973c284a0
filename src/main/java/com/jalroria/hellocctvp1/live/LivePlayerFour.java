/*
 * Shows up to four live camera channels at a time from the native MDSILib library, each slot drawn
 * by its own OpenGL view and renderer. onCreate creates the library and reads the DvrInfo from the
 * intent, then builds the title bar and the four slots. A background task connects to the site,
 * and library replies come back through MdsiHandler into handleMdsiResponse, which opens live,
 * applies the saved channel filter and switches slots from the placeholder image to video as
 * frames arrive. Paging state lives in selChannelList, curPage and pageChannels: setChannelMask
 * turns the current page into a channel bitmask and title messages for uiHandler. Swipes and taps
 * page through the list or open LivePlayerOne, and onPause either keeps the session for that
 * screen or closes it.
 */
package com.jalroria.hellocctvp1.live;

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
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.common.ChannelList;
import com.jalroria.common.ContentListInfo;
import com.jalroria.common.CustomPopupAdapter;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.ImageFrameInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.GLRenderer;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.OpenGLSurfaceView;
import com.jalroria.hellocctvp1.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Activity for the four-way live view; as an OpenGLSurfaceView.Listener it receives taps and touch
 * down/up events from the four GL views, and these drive the same paging and single-channel logic
 * as the layout touch listener.
 */
public class LivePlayerFour extends Activity implements OpenGLSurfaceView.Listener {

    // 초기화
    // UI
    private Button btnBack;
    private Button btnChannel;
    private Button btnPrevPage;
    private Button btnNextPage;
    private ArrayList<ContentListInfo> channelItems;
    private CustomPopupAdapter channelAdapter;
    private ProgressDialog progressDialog;
    private Dialog channelDialog;

    private TextView txAllPageNum;
    private TextView txCurPageNum;
    /**
     * The arrays in this class are sized to four either through this constant or through
     * four-element literals (videoSizes, surfaceReady, pageChannels, the reset in
     * applyChannelFilter), and the layout ids surface0..3, playtitle0..3, playptz0..3 and
     * rljoinview0..3 follow the same count, so all of these must change together.
     */
    private final int splitCount = 4; // 한 화면의 분할 갯수

    // Var
    private DvrInfo dvrInfo = null;
    private MDSILib libMdsi = null;
    /**
     * True when a fresh site connection is needed; set to false after returning from
     * LivePlayerOne, so slots are only reset to the current page instead of reconnecting.
     */
    private boolean needConnect = true;
    /**
     * Set just before LivePlayerOne is started so that onPause skips closing live and
     * disconnecting; onResume clears it again.
     */
    private boolean isOpeningSingle = false;
    private TextView[] channelTitles = new TextView[splitCount];
    private TextView[] channelPtzLabels = new TextView[splitCount];

    private int streamType = 0; // 코덱 타입 변수(Main / Sub)

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Last width and height reported for each slot; Resize messages compare against these so a
     * surface is resized only when the size changes, and setChannelMask zeroes them so the first
     * frame after a page change always counts as a change.
     */
    private int[][] videoSizes = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

    /**
     * Filled in per slot by readySurfaceViewCallback; the connection or view reset starts only
     * when all four are true, and onActivityResult clears them.
     */
    private boolean[] surfaceReady = { false, false, false, false };
    /**
     * Zero-based page index; page p shows entries p*4 through p*4+3 of selChannelList, so with ten
     * channels page 2 shows entries 8 and 9.
     */
    private int curPage = 0; // 선택 채널 페이지
    /**
     * Zero-based channel number shown in each slot, or -1 for an empty slot; taps on a slot
     * holding -1 do not open the single view.
     */
    private int[] pageChannels = { -1, -1, -1, -1 };
    /**
     * One-based channel numbers as strings, parsed from a comma-separated filter: "1, 3, 5"
     * becomes ["1", "3", "5"].
     */
    private String[] selChannelList; // 선택된 채널 리스트
    private ArrayList<ChannelList> channelList;
    /**
     * Index 0 stands for the select-all row and index n for one-based channel n, so the array has
     * one more entry than there are channels.
     */
    private boolean[] channelChecked;
    /**
     * Tag of the slot ("0" to "3") under the last ACTION_DOWN; empty means no slot tap is pending,
     * and a drag past either swipe threshold empties it.
     */
    private String touchViewId = "";

    private float touchDownX = 0;

    private float touchDeltaX = 0;

    /**
     * Both swipe tests use downX minus upX: below -200 (finger moved right) means the previous
     * page, above 200 the next. Down at 500 and up at 250 gives 250, so the next page.
     */
    private final int swipePrevThreshold = -200;
    private final int swipeNextThreshold = 200;

    private static final String TAG = "LivePlayerFour";

    // Handler
    private final MdsiHandler responseHandler = new MdsiHandler(this);
    private final int MSG_PAGE_NUM = 1;
    private final int MSG_CHANNEL_TITLE = 2;

    private final int REQUEST_LIVE_ONE = 111;

    private RegisterSiteTask registerSiteTask = null;

    /**
     * Pairs a slot's GL view with its renderer. The constructor builds a view from the application
     * context only to hold the renderer until setGLView rebinds the same renderer to the layout's
     * view.
     */
    protected class ChannelInformation {
        private OpenGLSurfaceView glView = null;
        private GLRenderer renderer;

        public ChannelInformation(GLRenderer r) {
            glView = new OpenGLSurfaceView(LivePlayerFour.this.getApplicationContext());
            renderer = r;
            glView.setRenderer(renderer);
        }

        public void setGLView(OpenGLSurfaceView view) {
            glView = view;
            glView.setRenderer(renderer);
        }

        /**
         * Hands the frame size to the renderer and requests a redraw, which runs
         * ChannelRenderer.onDrawFrame for this slot.
         */
        public void videoUpdate(int width, int height) {
            renderer.setVideoSize(width, height);
            if (null != glView) {
                glView.requestRender();
            }
        }
    }

    /**
     * Indexed by slot 0..3; rebuilt by initChannelViews, which clears it first, and set to null
     * when onPause tears the app down from the background.
     */
    protected List<ChannelInformation> _channels = null;

    /**
     * Nulling the field makes repeated calls harmless, since the several error paths and the
     * cancel button can each call this.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDoubleTap(int channel) {
    }

    // 페이지 상태(스테이트)
    private enum ConnectionState {
        None, RegisterSite, OpenLive
    }

    private ConnectionState connectionState = ConnectionState.None;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the views it touches are updated on the UI thread even when messages are sent
     * from elsewhere.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PAGE_NUM) {
                int curPageNum = msg.arg1;
                int allPageNum = msg.arg2;

                // arg1 is the one-based current page and arg2 the total page count, as filled in
                // by setPageNum.
                txCurPageNum.setText(curPageNum + " ");
                txAllPageNum.setText("/ " + allPageNum);
            }
            else if (msg.what == MSG_CHANNEL_TITLE) {
                int channelId = msg.arg1;
                String channelStr = (String) msg.obj;
                String isPTZStr;
                // arg2 of 1 marks a PTZ channel and shows its label; 0 clears the label for that
                // slot.
                if (msg.arg2 == 1)
                    isPTZStr = "PTZ";
                else
                    isPTZStr = "";
                channelTitles[channelId].setText(channelStr);
                channelPtzLabels[channelId].setText(isPTZStr);
            }
        }
    };

    /**
     * Row 0 of the dialog list is the select-all row and row n is one-based channel n, so the row
     * position doubles as the channel number written into the selection text.
     */
    private AdapterView.OnItemClickListener channelItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Toggling select-all: when it was unchecked, every row is checked and the text is
            // rebuilt as "1, 2, ..., n"; otherwise every row is unchecked and the text is cleared.
            if (position == 0) {
                if (!channelAdapter.getChecked(position)) {
                    channelAdapter.setAllChecked(true);
                    clearSelectChannel();
                    for (int i = 1; i < channelAdapter.getCount(); i++)
                        addSelectChannel(i + "");

                } else {
                    channelAdapter.setAllChecked(false);
                    clearSelectChannel();

                }
            } else {
                channelAdapter.setChecked(position);

                if (channelAdapter.getChecked(position))
                    addSelectChannel(position + "");
                else
                    removeSelectChannel(position + "");

                // Keeps the select-all row in step with the other rows by flipping it whenever its
                // checked state disagrees with the adapter's all-checked result.
                if ((!channelAdapter.isAllCheckedTrue() && channelAdapter.getChecked(0)) || (channelAdapter.isAllCheckedTrue() && !channelAdapter.getChecked(0))) {
                    channelAdapter.setChecked(0);
                }
            }
            channelAdapter.notifyDataSetChanged();
        }

    };

    /**
     * The dialog's selection text is what gets applied: OK resets to the first page and passes it
     * to applyChannelFilter, while both OK and Cancel close the dialog.
     */
    private View.OnClickListener popupButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                TextView selectList = (TextView) channelDialog.findViewById(R.id.txChannelList);
                String strSelectList = selectList.getText().toString();
                curPage = 0;
                applyChannelFilter(strSelectList);
            }
            channelDialog.dismiss();
        }
    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.titlebtnback:
                    finish();
                    break;
                case R.id.titlechannel:
                    // A new dialog, item list and adapter are built on each open, so the
                    // checkboxes always start from the saved dvrInfo.SetChannel rather than from a
                    // previous unsaved choice.
                    channelDialog = new Dialog(LivePlayerFour.this);
                    channelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    channelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    channelDialog.setContentView(R.layout.custom_checkbox_list_popup);

                    ListView listView = (ListView) channelDialog.findViewById(R.id.channelList);

                    channelItems = new ArrayList<ContentListInfo>();
                    channelAdapter = new CustomPopupAdapter(LivePlayerFour.this, R.layout.popup_list_view_row, channelItems);
                    listView.setAdapter(channelAdapter);

                    // 리스트 아이템 만들기
                    makeChannelListItems();
                    listView.setOnItemClickListener(channelItemClickListener);
                    channelDialog.setCanceledOnTouchOutside(false);

                    channelDialog.findViewById(R.id.ok).setOnClickListener(popupButtonClickListener);
                    channelDialog.findViewById(R.id.cancel).setOnClickListener(popupButtonClickListener);

                    channelDialog.show();
                    break;
                case R.id.titlePrevPage:
                    setPrevPage();
                    break;
                case R.id.titleNextPage:
                    setNextPage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only records which slot the finger went down on, and leaves the event unconsumed so it can
     * go on to the enclosing layout's swipe handling.
     */
    private View.OnTouchListener channelTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchViewId = (String) v.getTag();
                    NLog.d(TAG, "touchViewId = " + touchViewId);
                    break;
            }
            return false;
        }
    };

    /**
     * Returning true on ACTION_DOWN is what lets this listener receive the later MOVE and UP
     * events of the same gesture.
     */
    private View.OnTouchListener layoutTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once the drag passes either threshold the pending slot tap is dropped, so
                    // the gesture can no longer open the single view even if the finger comes
                    // back.
                    if (touchDownX - event.getX() > swipeNextThreshold || touchDownX - event.getX() < swipePrevThreshold) {
                        touchViewId = "";
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    touchDeltaX = touchDownX - event.getX();
                    if (touchDeltaX < swipePrevThreshold) {
                        setPrevPage();
                    } else if (touchDeltaX > swipeNextThreshold) {
                        setNextPage();
                    } else {
                        // x값의 변화량이 일정치 이하이거나 채널 리스트에 없는 경우 화면 전환을 하지 않는다.
                        if (!(("").equals(touchViewId))) {
                            if (pageChannels[Integer.parseInt(touchViewId)] != -1) {
                                isOpeningSingle = true;
                                if (libMdsi != null) {
                                    libMdsi.nStopDecoding();
                                } else {
                                    // 에러메세지로 빠진다.
                                    NLog.e(TAG, "LivePlayerFour onTouch > libMdsi.nStopDecoding(); call fail !!");
                                }
                                NLog.d(TAG, "touchViewId = " + touchViewId);
                                Intent intent = new Intent(LivePlayerFour.this, LivePlayerOne.class);
                                // Index into selChannelList for the tapped slot: page 1, slot 2
                                // gives 1*4+2 = 6.
                                intent.putExtra("PageNum", ((curPage * splitCount) + Integer.parseInt(touchViewId)));
                                intent.putExtra("SelChannelList", selChannelList);
                                startActivityForResult(intent, REQUEST_LIVE_ONE);
                            }
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    // 영상 크기와 화면 크기의 비율을 비교한다. 결과는 사용되지 않는다.
    private void checkVideoScale(int viewId, int width, int height) {
        if (viewWidth != 0 && viewHeight != 0 && width != 0 && height != 0) {
            float widthRatio;
            float heightRatio;
            if (width <= viewWidth && height <= viewHeight) {
                if (width >= viewWidth || height >= viewHeight) {
                    return;
                }
                widthRatio = (float) viewWidth / width;
                heightRatio = (float) viewHeight / height;
            } else {
                widthRatio = (float) width / viewWidth;
                heightRatio = (float) height / viewHeight;
            }
            if (!(heightRatio > 1.0F) && !(widthRatio > 1.0F)) {
                return;
            }
            int compare = heightRatio > widthRatio ? 1 : heightRatio == widthRatio ? 0 : -1;
        }
    }

    /**
     * Slot is vNum modulo four, so vNum 6 updates slot 2.
     */
    private void setImageFrame(int vNum, int[] frame, int width, int height) {
        NLog.d(TAG, "setImageFrame vNum = " + vNum);
        if (_channels != null) {
            _channels.get(vNum % splitCount).videoUpdate(width, height);

        }
    }

    /**
     * Each frame draws either the placeholder image set on the library or the decoded video for
     * this renderer's slot, chosen by _bSurfaceImageDraw; resetChannelView sets it to false and a
     * Resize reply sets it to true.
     */
    private class ChannelRenderer extends GLRenderer {
        public ChannelRenderer(int channel, Context context, boolean bSurfaceImageDraw) {
            super(channel, context, bSurfaceImageDraw);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            super.onDrawFrame(gl);
            if (!_bSurfaceImageDraw) {
                System.out.println("sequence image draw");
                if (libMdsi != null) {
                    libMdsi.nSequenceimageDraw(_channel);
                }
            }
            else {
                if (libMdsi != null) {
                    libMdsi.nDrawVideo(_channel);
                }
            }
        }
    }

    /**
     * Runs on the main thread through MdsiHandler and acts on msg.what, one branch per library
     * reply type.
     */
    private void handleMdsiResponse(Message msg) {
        if (msg.what == MDSILib.Handler_Type.SiteConnected.getIndex()) {
            connectionState = ConnectionState.RegisterSite;
            NLog.d(TAG, "LivePlayerFour mMDSIResponseHandler pStatus = RegisterSite : " + connectionState);
            // Live is opened with streamType, which stays 0 unless the DVR model supports a sub
            // stream and the intent supplied "SelStream".
            libMdsi.nOpenLive(streamType);
        } else if (msg.what == MDSILib.Handler_Type.GetSiteInfo.getIndex()
                || msg.what == MDSILib.Handler_Type.GetChannelInfo.getIndex()) {
            dismissProgress();
            // State None here means the user cancelled the connection, so the page is not moved to
            // OpenLive and no filter is applied.
            if (connectionState != ConnectionState.None) {
                connectionState = ConnectionState.OpenLive;
                NLog.d(TAG, "LivePlayerFour mMDSIResponseHandler pStatus = OpenLive : " + connectionState);

                // With isAddModify "1", the filter is rebuilt from every channel the library
                // reports, one-based: chNum 0, 1, 2 gives "1, 2, 3, " and the trailing comma and
                // space are cut off. With no channels the stored filter is left as it was.
                if ("1".equals(dvrInfo.isAddModify)) {
                    StringBuilder filter = new StringBuilder("");

                    ArrayList<ChannelList> channels = getChannelList();

                    for (ChannelList chl : channels) {
                        filter.append((chl.chNum + 1) + ", ");
                    }
                    if (filter.length() > 2) {
                        dvrInfo.SetChannel = filter.substring(0, filter.length() - 2);
                    } else {
                        NLog.d(TAG, "tempList size = " + channels.size());
                    }
                }

                // 필터 채널 리스트가 존재하는 경우
                if (!"".equals(dvrInfo.SetChannel)) {
                    applyChannelFilter(dvrInfo.SetChannel);
                }
            }
        } else if (msg.what == MDSILib.Handler_Type.Resize.getIndex()) {
            ImageFrameInfo stFrameInfo = (ImageFrameInfo) msg.obj;
            // Only frames for the current page are used: page 1 accepts surface numbers 4 to 7,
            // which map to slots 0 to 3 by modulo four.
            if (stFrameInfo.surfaceNum >= (curPage * splitCount) && stFrameInfo.surfaceNum < (curPage * splitCount) + splitCount) {
                if (videoSizes[stFrameInfo.surfaceNum % splitCount][0] != stFrameInfo.iWidth
                        || videoSizes[stFrameInfo.surfaceNum % splitCount][1] != stFrameInfo.iHeight) {
                    videoSizes[stFrameInfo.surfaceNum % splitCount][0] = stFrameInfo.iWidth;
                    videoSizes[stFrameInfo.surfaceNum % splitCount][1] = stFrameInfo.iHeight;
                    // The slot's GL view is looked up by the name "surface" plus the slot index,
                    // matching the ids used in initChannelViews.
                    int resId = getResources().getIdentifier("surface" + (stFrameInfo.surfaceNum % splitCount), "id",
                            getPackageName());

                    resizeSurface(resId, stFrameInfo.iWidth, stFrameInfo.iHeight);
                }
                if (_channels != null) {
                    // The first frame for a slot switches its renderer from the placeholder image
                    // to live video.
                    _channels.get(stFrameInfo.surfaceNum % splitCount).renderer.SetSurfaceImageDraw(true);
                    _channels.get(stFrameInfo.surfaceNum % splitCount).videoUpdate(stFrameInfo.iWidth, stFrameInfo.iHeight);
                }
            }

        } else if (msg.what == MDSILib.Handler_Type.OpenLiveSessionError.getIndex()) {

            dismissProgress();

            // Each error reply closes the progress dialog and shows an OK dialog whose button
            // finishes the activity.
            DialogUtils.DialogOK(this, R.string.progress_connectopenfail, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (msg.what == MDSILib.Handler_Type.OpenMobileSessionError.getIndex()) {
            dismissProgress();

            DialogUtils.DialogOK(this, R.string.progress_connectopenmobilefail, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (msg.what == MDSILib.Handler_Type.LiveDisconnected.getIndex()) {
            // Reacts only while OpenLive. onPause calls nCloseLive and then lowers the state in
            // one pass, and queued handler messages run only after it returns, so a disconnect
            // caused by that close finds the state already lowered.
            if (connectionState == ConnectionState.OpenLive) {
                dismissProgress();

                // 사용자의 임의로 종료한 상태가 아닌 경우
                connectionState = ConnectionState.RegisterSite;
                NLog.d(TAG, "LivePlayerFour mMDSIResponseHandler pStatus = RegisterSite : " + connectionState);
                DialogUtils.DialogOK(this, R.string.progress_disconnectedfinish, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } else if (msg.what == MDSILib.Handler_Type.NetworkConnectError.getIndex()) {
            dismissProgress();
            DialogUtils.DialogOK(this, R.string.progress_connectopenfail, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    /**
     * The library's channel list; callers index it by zero-based channel number, which is one less
     * than the numbers shown to the user.
     */
    private ArrayList<ChannelList> getChannelList() {
        return libMdsi.getChannel();
    }

    /**
     * Calls Display.getSize through reflection and falls back to the older getWidth and getHeight
     * when the method is missing or the call fails.
     */
    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        try {
            Method method = Display.class.getMethod("getSize", new Class[] { Point.class });
            method.invoke(display, size);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            size.x = display.getWidth();
            size.y = display.getHeight();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            size.x = display.getWidth();
            size.y = display.getHeight();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Decoding is stopped before the slots are rebuilt. A non-empty string becomes the new
     * selChannelList and filter; an empty one blanks all four slots, sends an all-zero mask and
     * clears the saved filter.
     */
    private void applyChannelFilter(String str) {
        libMdsi.nStopDecoding();

        if (!("").equals(str)) {
            // Spaces are stripped before splitting, so "1, 3, 5" and "1,3,5" give the same list. A
            // string such as "," splits to an empty array, which leaves the slots unchanged.
            selChannelList = str.replace(" ", "").split(",");// 채널 필터 선택 시 진입.
            if (selChannelList.length > 0) {
                resetChannelView(false);
            }
            dvrInfo.SetChannel = str;
        } else {
            pageChannels = new int[] { -1, -1, -1, -1 };
            libMdsi.nSetChannelMask(0, 0, 0, pageChannels);
            dvrInfo.SetChannel = "";

            for (int i = 0; i < splitCount; i++) {
                Message msg = new Message();
                msg.what = MSG_CHANNEL_TITLE;
                msg.obj = "";
                msg.arg1 = i;
                msg.arg2 = 0;
                uiHandler.sendMessage(msg);

                videoSizes[i][0] = 0;
                videoSizes[i][1] = 0;
            }
        }
    }

    /**
     * Wires the title-bar buttons to titleClickListener, hides the channel and menu buttons, and
     * ends with initChannelViews, which needs _channels to exist already (onCreate creates it
     * first).
     */
    private void initTitleBar() {
        View titleView = findViewById(R.id.TitleBar);
        TextView title = (TextView) titleView.findViewById(R.id.PageTitle);
        title.setText(R.string.dvrlive_title);

        btnBack = (Button) titleView.findViewById(R.id.titlebtnback);
        btnBack.setOnClickListener(titleClickListener);

        btnChannel = (Button) titleView.findViewById(R.id.titlechannel);
        btnChannel.setOnClickListener(titleClickListener);
        btnChannel.setBackgroundResource(R.drawable.live_channel_select);
        btnChannel.setVisibility(View.GONE);

        btnPrevPage = (Button) titleView.findViewById(R.id.titlePrevPage);
        btnPrevPage.setOnClickListener(titleClickListener);

        btnNextPage = (Button) titleView.findViewById(R.id.titleNextPage);
        btnNextPage.setOnClickListener(titleClickListener);

        View menuView = titleView.findViewById(R.id.titlebtnmenu);
        menuView.setVisibility(View.GONE);

        txAllPageNum = (TextView) titleView.findViewById(R.id.titleAllPageNum);
        txCurPageNum = (TextView) titleView.findViewById(R.id.titleCurPageNum);

        initChannelViews();
    }

    /**
     * For each slot, the views are found by name plus index; the touch area is tagged with the
     * slot index string that the touch listener later parses. A renderer is created per slot and
     * bound to the layout's GL view.
     */
    private void initChannelViews() {

        RelativeLayout llf = (RelativeLayout) findViewById(R.id.llFragment);

        _channels.clear();
        for (int i = 0; i < splitCount; i++) {
            int rlResId = getResources().getIdentifier("rljoinview" + i, "id", getPackageName());
            View rljoinview = findViewById(rlResId);

            int titleId = getResources().getIdentifier("playtitle" + i, "id", getPackageName());

            int ptzId = getResources().getIdentifier("playptz" + i, "id", getPackageName());

            int surfaceId = getResources().getIdentifier("surface" + i, "id", getPackageName());

            rljoinview.setTag(i + "");
            rljoinview.setOnTouchListener(channelTouchListener);

            channelTitles[i] = (TextView) findViewById(titleId);
            channelPtzLabels[i] = (TextView) findViewById(ptzId);

            _channels.add(new ChannelInformation(new ChannelRenderer(i, this, false)));
            // Uses the container's width and height as measured at this point; setupSurfaceView
            // sets the GL view one pixel narrower than that.
            setupSurfaceView(surfaceId, i, llf.getWidth(), llf.getHeight());
        }

        // The response handler is registered before the connect task starts, so the first
        // SiteConnected reply reaches this activity.
        if (needConnect && libMdsi != null) {
            libMdsi.setResponseHandler(responseHandler);
            libMdsi.setReadyFragment(true);
        }

        if (needConnect) {
            // Holding the task in the field keeps this path from starting a second one while one
            // is still held.
            if (registerSiteTask == null) {
                registerSiteTask = new RegisterSiteTask();
                registerSiteTask.execute();
            }
        } else {
            resetChannelView(false);
        }
        llf.setOnTouchListener(layoutTouchListener);
    }

    /**
     * Marks a slot's surface as ready; when all four are ready it either starts a new connect task
     * or, when coming back from the single view, resets the slots for the current page.
     */
    public LiveSurfaceView.ChildSurfaceCallback readySurfaceViewCallback = new LiveSurfaceView.ChildSurfaceCallback() {

        @Override
        public void readySurfaceCb(int vNum) {
            surfaceReady[vNum] = true;
            boolean bAll = true;
            for (int i = 0; i < surfaceReady.length; i++) {
                if (!surfaceReady[i]) {
                    bAll = false;
                    break;
                }
            }
            if (bAll) {
                if (needConnect) {
                    registerSiteTask = new RegisterSiteTask();
                    registerSiteTask.execute();
                } else {
                    resetChannelView(false);
                }
            }
        }

        @Override
        public void captureScreenCb(String fileName) {

        }
    };

    /**
     * The dialog's txChannelList text is the selection that OK applies, so clearing it clears the
     * choice.
     */
    private void clearSelectChannel() {
        TextView selectList = (TextView) channelDialog.findViewById(R.id.txChannelList);
        selectList.setText("");
    }

    /**
     * Builds the select-all row and then one row per channel labelled chNum+1, pre-checking rows
     * from dvrInfo.SetChannel. With SetChannel "2, 4" and four channels, entries 2 and 4 are
     * checked, the text becomes "2, 4", and select-all stays unchecked because 4 differs from 2.
     */
    private void makeChannelListItems() {
        String strCurrChannel = "";
        ArrayList<ChannelList> channels;
        channels = getChannelList();

        if (channels != null) {
            channelChecked = new boolean[channels.size() + 1];
            strCurrChannel = dvrInfo.SetChannel;

            String[] savedChannels = strCurrChannel.replace(" ", "").split(",");
            for (int i = 0; i < channels.size(); i++) {
                channelChecked[i] = false;
            }

            // Select-all is judged only by comparing the number of saved entries with the number
            // of channels.
            boolean isAllChecked = channels.size() == savedChannels.length;

            // 제일 윗줄의 전체 체크 관련 부분
            ContentListInfo listInfo = new ContentListInfo();
            listInfo.setItem1("#");
            listInfo.setItem2(getString(R.string.selete_all));
            listInfo.setCheckBox(isAllChecked);

            channelItems.add(listInfo);

            for (int i = 0; i < savedChannels.length; i++) {
                if (!("").equals(savedChannels[i])) {
                    // Entries of zero or less are skipped; valid ones index channelChecked
                    // directly as one-based channel numbers, which fits because the array has
                    // size+1 entries.
                    if (Integer.parseInt(savedChannels[i]) > 0) {
                        channelChecked[Integer.parseInt(savedChannels[i])] = true;
                        addSelectChannel(savedChannels[i]);
                    }
                }
            }

            for (int i = 0; i < channels.size(); i++) {
                ContentListInfo item = new ContentListInfo();
                item.setItem1((channels.get(i).chNum + 1) + "");
                item.setItem2(channels.get(i).name);
                // Row for channel i+1 reads channelChecked[i+1], lining the one-based numbers up
                // with the rows after select-all.
                item.setCheckBox(channelChecked[i + 1]);
                channelItems.add(item);
            }

        }
    }

    private void setNextPage() {
        NLog.d(TAG, "setNextPage()");
        // With no filter applied, or four or fewer channels, everything fits on one page, so
        // paging does nothing.
        if (selChannelList == null || selChannelList.length <= splitCount) { // 1,2,3,4장 이하이면 이전, 다음 페이지 이동이 없음
            return;
        }
        // Moves forward while entries remain beyond the current page, otherwise wraps to page 0.
        // With ten channels, page 1 goes to 2 since 10 > 8, and page 2 wraps to 0 since 10 is not
        // above 12.
        int pageNum = 0;
        if (selChannelList.length > ((curPage + 1) * splitCount)) {
            pageNum = curPage + 1;
        } else {
            pageNum = 0;
        }
        curPage = pageNum;

        // Decoding stops before the slots are reset so the old page's channels are not drawn into
        // the new page's slots.
        libMdsi.nStopDecoding();
        resetChannelView(false);
    }

    private void setPrevPage() {
        NLog.d(TAG, "setPrevPage()");
        if (selChannelList == null || selChannelList.length <= splitCount) { // 1,2,3,4장 이하이면 이전, 다음 페이지 이동이 없음
            return;
        }
        int pageNum = 0;
        // Page 0 wraps to the last page, (length-1)/4: ten channels give 9/4 = 2.
        if ((curPage - 1) < 0) {
            pageNum = (selChannelList.length - 1) / splitCount;
        } else {
            pageNum = curPage - 1;
        }
        curPage = pageNum;
        libMdsi.nStopDecoding();
        resetChannelView(false);
    }

    @Override
    public void OnTouchDown(MotionEvent event) {
        touchDownX = event.getX();
    }

    @Override
    public void OnTouchUp(MotionEvent event) {
        touchDeltaX = touchDownX - event.getX();
        if (touchDeltaX < swipePrevThreshold) {
            setPrevPage();
        } else if (touchDeltaX > swipeNextThreshold) {
            setNextPage();
        }
        touchDownX = 0;
        touchDeltaX = 0;
    }

    /**
     * _channels must already hold an entry for viewNum, as initChannelViews adds it just before
     * this call; the layout's view then takes over that entry's renderer.
     */
    private void setupSurfaceView(int viewId, int viewNum, int width, int height) {
        OpenGLSurfaceView glView = (OpenGLSurfaceView) findViewById(viewId);
        ViewGroup.LayoutParams lp = glView.getLayoutParams();
        lp.width = width - 1;
        lp.height = height;
        glView.setLayoutParams(lp);
        glView.setListener(this);
        if (_channels.get(viewNum) != null) {
            _channels.get(viewNum).setGLView(glView);
        } else {
            glView.setRenderer(new GLRenderer());
        }
    }

    /**
     * Posted to the UI thread because it is also reached from handler and reset paths; the view's
     * layout size is set to the full screen size from getScreenSize.
     */
    private void resizeSurface(int id, int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getScreenSize();
                OpenGLSurfaceView glView = (OpenGLSurfaceView) findViewById(id);
                ViewGroup.LayoutParams lp = glView.getLayoutParams();
                lp.width = size.x;
                lp.height = size.y;
                glView.setLayoutParams(lp);

            }
        });
    }

    @Override
    protected void onDestroy() {
        NLog.d(TAG, "LivePlayerFour onDestroy");
        super.onDestroy();
    }

    /**
     * When the app has gone to the background everything is torn down and the process ends.
     * Otherwise, unless the single view is being opened, the session is closed and the activity
     * finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NLog.d(TAG, "LivePlayerFour onPause");

        if (isAppBackground(this)) {
            registerSiteTask.cancel(true);
            registerSiteTask = null;
            _channels.clear();
            _channels = null;
            libMdsi.setReadyFragment(false);
            if (libMdsi != null) {
                libMdsi.nCloseLive();
                libMdsi.nDisconnectSite();
                MDSILib.live_deleteInstance();
                libMdsi = null;
            }
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid()); // 어플 종료
        } else {
            if (libMdsi != null) {
                libMdsi.setReadyFragment(false);
            }
            if (!isOpeningSingle) {
                // The three checks run in one pass: from OpenLive, live is closed, then the state
                // falls through RegisterSite to None and the site is disconnected.
                if (connectionState == ConnectionState.OpenLive) {
                    if (libMdsi != null) {
                        libMdsi.nCloseLive();
                        NLog.e(TAG, "LivePlayerFour onDestroy > libMdsi.nCloseLive(); call success !!");
                    } else {
                        NLog.e(TAG, "LivePlayerFour onDestroy > libMdsi.nCloseLive(); call fail !!");
                    }
                    connectionState = ConnectionState.RegisterSite;
                }
                if (connectionState == ConnectionState.RegisterSite) {
                    connectionState = ConnectionState.None;
                }
                if (connectionState == ConnectionState.None) {
                    if (libMdsi != null) {
                        registerSiteTask.cancel(true);
                        registerSiteTask = null;
                        libMdsi.nDisconnectSite();
                        MDSILib.live_deleteInstance();
                        libMdsi = null;
                        NLog.e(TAG, "LivePlayerFour onDestroy > libMdsi.nUnInitMDSILib(); call success !!");
                    } else {
                        NLog.e(TAG, "LivePlayerFour onDestroy > libMdsi.nUnInitMDSILib(); call fail !!");
                    }
                }
                finish();
            }
        }
    }

    // 이 앱이 포그라운드에 없으면 true
    private boolean isAppBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isBackground = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isBackground = false;
            }
        }

        return isBackground;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK finishes this screen; the request check below still runs
        // afterwards.
        if (resultCode != RESULT_OK) {
            finish();
        }
        if (requestCode == REQUEST_LIVE_ONE) {
            // Returning from the single view reuses the existing connection: needConnect is false
            // and surfaceReady is cleared so the next all-ready callback resets the slots instead
            // of reconnecting.
            needConnect = false;
            for (int i = 0; i < surfaceReady.length; i++) {
                surfaceReady[i] = false;
            }
            if (data == null) {
                onBackPressed();
                return;
            }
            int pageNum = data.getIntExtra("PageNum", 0);
            // The single view's position in the list maps back to a page: PageNum 6 gives page 1.
            curPage = (pageNum / splitCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library is created and initialized before initTitleBar, because initChannelViews
        // registers the handler on it and starts the connect task.
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.liveplayerfour);

        needConnect = true;
        if (libMdsi == null) {
            libMdsi = MDSILib.getNewInstance();
            // 라이브러리 초기화 함수 이벤트 리스너 등록 함수
            libMdsi.nInitMDSILib();
            MDSILib.setCallbackRegister();
            NLog.e(TAG, "LivePlayerFour onCreate > MDSILib.getNewInstance() > nInitMDSILib call !!");
        }
        Intent intent = getIntent();
        if (intent != null) {
            dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
            NLog.d(TAG, "LivePlayerFour onCreate > getIntent > dvrInfo : %s", dvrInfo);
        } else {
            NLog.e(TAG, "LivePlayerFour onCreate > getIntent is null !");
        }
        // dvrInfo is read from the intent above and must be present here, as its DvrType selects
        // the model.
        if (Utils.getMDSIDvrModel(this, dvrInfo.DvrType).getSubStream()) {
            streamType = intent.getIntExtra("SelStream", 0);
        }

        _channels = new ArrayList<ChannelInformation>();
        initTitleBar();

        Bitmap sequenceBmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.hellocctv_cam_blank);
        // The blank camera bitmap is handed to the library as the placeholder that ChannelRenderer
        // draws until video arrives.
        libMdsi.nSequenceimageSet(sequenceBmp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NLog.e(TAG, "LivePlayerFour onResume");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (libMdsi == null) {
            needConnect = true;
            libMdsi = MDSILib.getNewInstance();
            libMdsi.nInitMDSILib();
        }
        if (libMdsi != null) {
            libMdsi.setResponseHandler(responseHandler);
            libMdsi.setReadyFragment(true);
            resetChannelView(false);
        }
        isOpeningSingle = false;
    }

    @Override
    public void onSingleTap(int channel) {
        System.out.println("onSingleTap calling");
        if (pageChannels[channel] != -1) {
            isOpeningSingle = true;
            if (libMdsi != null) {
                libMdsi.nStopDecoding();
            } else {
                NLog.e(TAG, "LivePlayerFour onTouch > libMdsi.nStopDecoding(); call fail !!");
            }
            Intent intent = new Intent(this, LivePlayerOne.class);
            intent.putExtra("PageNum", curPage * splitCount + channel);
            intent.putExtra("SelChannelList", selChannelList);
            startActivityForResult(intent, REQUEST_LIVE_ONE);
        }
    }

    /**
     * Each slot is sized to the screen, switched to the placeholder and given the bitmap's size.
     * isFilter true shows "1 / 1" and sends an empty mask; false uses the current page of
     * selChannelList.
     */
    private void resetChannelView(final boolean isFilter) {
        Bitmap sequenceBmp = BitmapFactory.decodeResource(getResources(), R.drawable.hellocctv_cam_blank);

        for (int i = 0; i < splitCount; i++) {
            int resId = getResources().getIdentifier("surface" + i, "id", getPackageName());
            resizeSurface(resId, sequenceBmp.getWidth(), sequenceBmp.getHeight());
            _channels.get(i).renderer.SetSurfaceImageDraw(false);
            _channels.get(i).videoUpdate(sequenceBmp.getWidth(), sequenceBmp.getHeight());
        }

        if (isFilter) {
            setPageNum(curPage, null);
            setChannelMask(curPage, null);
        } else {
            setPageNum(curPage, selChannelList);
            setChannelMask(curPage, selChannelList);
        }
    }

    /**
     * Converts the page's one-based entries to zero-based channels and sets one mask bit each. For
     * ["1","3","5","6","8"], page 0 gives [0,2,4,5] and mask 1+4+16+32 = 53; page 1 gives
     * [7,-1,-1,-1] and mask 128.
     */
    private void setChannelMask(int pageNum, String[] selStrData) {
        int[] pageData = { -1, -1, -1, -1 };
        int mask = 0;

        channelList = getChannelList();

        if (selStrData != null) {
            if (selStrData.length > splitCount * pageNum) {
                for (int i = splitCount * pageNum, selNum = 0; i < selStrData.length && selNum < splitCount; i++, selNum++) {
                    pageData[selNum] = Integer.parseInt(selStrData[i]) - 1;
                }

                for (int i = 0; i < pageData.length; i++) {

                    if (pageData[i] != -1) {
                        // Java masks int shift counts to five bits, so a zero-based channel of 32
                        // would set the same bit as channel 0.
                        mask |= 1 << pageData[i];
                        Message msg = new Message();
                        msg.what = MSG_CHANNEL_TITLE;
                        msg.obj = channelList.get(pageData[i]).name;
                        msg.arg1 = i;

                        if (channelList.get(pageData[i]).bPTZ == 1) {
                            msg.arg2 = 1;
                        } else {
                            msg.arg2 = 0;
                        }
                        uiHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_CHANNEL_TITLE;
                        msg.obj = "";
                        msg.arg1 = i;
                        msg.arg2 = 0;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }
        // With a null list, or a page past its end, every slot is -1 and the mask is 0, and no
        // title messages are sent.
        pageChannels = pageData;
        NLog.d(TAG, "siteInfo resultMask = " + mask);
        libMdsi.nSetChannelMask(0, 0, mask, pageChannels);
        for (int i = 0; i < splitCount; i++) {
            videoSizes[i][0] = 0;
            videoSizes[i][1] = 0;
        }
    }

    /**
     * The page count is the ceiling of entries over four via (n-1)/4+1: five entries give 2 pages
     * and four give 1.
     */
    private void setPageNum(int pageNum, String[] selStrData) {
        Message msg = new Message();
        msg.what = MSG_PAGE_NUM;
        if (selStrData == null) {
            msg.arg1 = 1; // 현재 페이지 번호
            msg.arg2 = 1; // 전체 페이지 번호
        } else {
            int totalData = selStrData.length;
            msg.arg1 = pageNum + 1;
            msg.arg2 = ((totalData - 1) / splitCount) + 1;
        }
        uiHandler.sendMessage(msg);
    }

    /**
     * Appends to the dialog's selection text, inserting ", " only when something is already there.
     */
    private void addSelectChannel(String data) {
        TextView selectList = (TextView) channelDialog.findViewById(R.id.txChannelList);

        String strSelectList = selectList.getText().toString();

        if (("").equals(strSelectList)) {
            strSelectList = data;
        } else {
            strSelectList += ", " + data;
        }

        selectList.setText(strSelectList);
    }

    /**
     * Strips spaces, drops every entry equal to data and joins the rest with ", ": removing "3"
     * from "1, 3, 5" gives "1, 5".
     */
    private void removeSelectChannel(String data) {
        TextView selectList = (TextView) channelDialog.findViewById(R.id.txChannelList);

        String strSelectList = selectList.getText().toString();

        if (("").equals(strSelectList)) {
            strSelectList = "";
        } else {
            String[] entries = strSelectList.replace(" ", "").split(",");
            String addStr = "";
            for (int i = 0; i < entries.length; i++) {
                if (!data.equals(entries[i])) {
                    if (("").equals(addStr)) {
                        addStr = entries[i];
                    } else {
                        addStr += ", " + entries[i];
                    }
                }
            }
            strSelectList = addStr;
        }
        selectList.setText(strSelectList);
    }

    /**
     * Holds the activity weakly so queued library replies do not keep a finished activity alive;
     * replies that arrive after it is collected are dropped.
     */
    private static class MdsiHandler extends Handler {
        private final WeakReference<LivePlayerFour> activityRef;

        public MdsiHandler(LivePlayerFour activity) {
            activityRef = new WeakReference<LivePlayerFour>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LivePlayerFour activity = activityRef.get();
            if (activity != null) {
                activity.handleMdsiResponse(msg);
            }

        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, and doInBackground connects off the
     * UI thread; the reply arrives later as SiteConnected through MdsiHandler.
     */
    private class RegisterSiteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // onPause clears the field when the user cancels, so it is read once, and nothing is
            // sent once it is gone.
            MDSILib libMdsi = LivePlayerFour.this.libMdsi;
            if (libMdsi == null) {
                return null;
            }
            MDSILib.MDSIModelID mdsiDvrModel = Utils.getMDSIDvrModel(LivePlayerFour.this, dvrInfo.DvrType);

            // This model series gets a sample rate of 8000 on the library before connecting.
            if (dvrInfo.DvrType.equals("ADE/NDX Series")) {
                libMdsi.mSampleRate = 8000;
            }

            if (mdsiDvrModel != null) {
                // With AutoLogin "0", the trimmed password is encrypted by the library and its
                // Base64 text (no line wrapping) is sent as bytes; otherwise the stored password's
                // bytes are sent as they are.
                if (dvrInfo.AutoLogin.equals("0")) {

                    byte[] ePW = libMdsi.nSendencryptionPW(dvrInfo.DvrPwd.trim(), dvrInfo.DvrPwd.trim().length());
                    String strByte = Base64.encodeToString(ePW, Base64.NO_WRAP); // 암호화된 패스워드

                    libMdsi.nConnectSite2(mdsiDvrModel.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, strByte.getBytes(), 2, streamType);

                } else {
                    libMdsi.nConnectSite2(mdsiDvrModel.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, dvrInfo.DvrPwd.getBytes(), 2, streamType);
                }
            }

            NLog.d(TAG, "type = " + mdsiDvrModel.getType() + " ip = " + dvrInfo.DvrIp + " port = " +
                    dvrInfo.DvrPort + " id = " + dvrInfo.DvrId);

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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NLog.d(TAG, "RegisterSiteAsyncTask onPreExecute");

            progressDialog = new ProgressDialog(LivePlayerFour.this);
            progressDialog.setTitle(getString(R.string.connecting));
            progressDialog.setMessage(getString(R.string.progress_connectingwait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            // Cancelling sets the state to None before finishing, so a late site-info reply does
            // not reach OpenLive, and onPause takes the disconnect branch.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dismissProgress();
                            connectionState = ConnectionState.None;
                            finish();
                        }
                    });

            // Back-button cancel of the dialog takes the same route as the cancel button: state
            // None, then finish.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    connectionState = ConnectionState.None;
                    finish();
                }
            });
            progressDialog.show();
        }

    }

}
