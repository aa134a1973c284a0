/*
 * Shows a paged list of recorded events for one chosen day, fetched from a DVR through the MDSILib
 * singleton, and passes a tapped event to a registered callback for playback. onCreate reads the
 * date from the arguments, onActivityCreated builds the footer and finds the list, and onResume
 * installs responseHandler and calls refreshList while no result has arrived. Each fetch runs in
 * GetDataAsyncTask, which sends a request and then polls a volatile flag that responseHandler sets
 * when the event list message arrives; onPostExecute then appends only the new rows. Tapping the
 * footer fetches the next page, and the footer is removed once the last received event reports no
 * more.
 */
package com.jalroria.hellocctvp1.frag;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalroria.common.AsyncTaskCancelTimerTask;
import com.jalroria.common.ContentListInfo;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.EventListInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.NNetworkUtils;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.common.custom.CustomFrontImageListAdapter;
import com.jalroria.hellocctvp1.DVRVueMain;
import com.jalroria.hellocctvp1.IDVRVueApplication;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;

import java.util.ArrayList;

public class FragSearchEventList extends Fragment {

    private static final String TAG = "FragSearchEventList";

    private View mViewRoot;

    private MDSILib mMDSILib = null;
    /**
     * Written by responseHandler on the main thread and read by the polling loop on a pool thread,
     * hence volatile; onResume also checks it so that coming back after a finished load does not
     * reload.
     */
    private volatile boolean mbHaveReqRecentEventListResult = false;

    private ListView mListView = null;
    private CustomFrontImageListAdapter mListViewAdapter = null;
    private ArrayList<Object> mListData = null;

    /**
     * appendEventRows treats this as every event received since the last refresh, so rows are
     * added from index mSearchEventCount up to its size.
     */
    private ArrayList<EventListInfo> mEventInfoList = null;

    private boolean  mbHaveReqEventResult = false;

    /**
     * Number of events already turned into rows: after a first page of 20 it is 20, so if the list
     * then holds 40, indexes 20 to 39 are appended.
     */
    private int mSearchEventCount   = 0 ;

    private ProgressDialog    mProgressDialog = null;

    private int mSelYear    = 0 ;
    private int mSelMonth   = 0 ;
    private int mSelDate    = 0 ;
    private int mStartTime  = 0 ;
    private int mEndTime    = 0 ;
    private int mChannelMask = 0 ;
    private int mTypeMask   = 0 ;
    private int mMaskResult = 0;

    private View mFooterView =null;

    private final int MAX_ROW = 20;  // 20개 한도를 요청한다.

    /**
     * False makes the next fetch send a fresh dated request with nEventReqList; true makes it ask
     * for the next page with nEventListContinue.
     */
    private boolean bAlreadyRequest = false;

    /**
     * Clicks arrive as what 0 with the EventListInfo in obj; mEventCallback must be set through
     * setCallback before any tap, since it is called without a null check.
     */
    private Handler mPlayCallBack = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    EventListInfo clickedEvent = (EventListInfo)msg.obj;
                    mEventCallback.playCb(clickedEvent);
                    break;


            }
        };
    };

    public interface EventListCallback
    {
        public void playCb(EventListInfo eventInfo);
    }

    EventListCallback mEventCallback;

    /** callback 셋팅
     *
     * @param cb
     */
    public void setCallback(EventListCallback cb)
    {
        mEventCallback = cb;
    }



    /** 프로그래스 다이얼로그 닫기
     *
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /** 데이터 갱신을 위한 데이터 초기화
     *
     */
    private void refreshList() {
        // Clears the library's stored events so the next getEventList starts from an empty list,
        // matching mSearchEventCount being reset to 0 below.
        if (mMDSILib != null) {
            mMDSILib.clearEventList();
        }
        // Order matters: the footer is added before createListViewAdapter calls setAdapter,
        // because older ListView versions accept footers only before an adapter is set. A list
        // started again still holds the footer from its last start, which is taken off first.
        mListView.removeAllViewsInLayout();
        mListView.removeFooterView(mFooterView);
        mListView.addFooterView(mFooterView);
        createListViewAdapter();

        if (mEventInfoList != null) {
            mEventInfoList.clear();
            mEventInfoList = null;
        }
        mSearchEventCount = 0;

        AsyncTask<Boolean, Void, Boolean> loadPreviousEventList;
        NLog.d(TAG, "FragSearchEventList> resetListView > GetDataAsyncTask");
        // Both flags are reset before the task starts, so the loop waits for a new response and
        // the request is a fresh dated one rather than a continuation.
        mbHaveReqRecentEventListResult = false;
        bAlreadyRequest = false;
        loadPreviousEventList = new GetDataAsyncTask();
        // The timer task is started before execution; a cancellation it makes is seen by the
        // isCancelled checks in doInBackground.
        new AsyncTaskCancelTimerTask(loadPreviousEventList, 10000, 1000, true).start();
        loadPreviousEventList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{false});
    }

    /** 리스트 뷰 어뎁터 초기화
     *
     */
    private void createListViewAdapter() {
        mListViewAdapter = null;
        // A new backing list replaces the old rows, and row positions later index mEventInfoList
        // directly.
        mListData = new ArrayList<Object>();
        mListViewAdapter = new CustomFrontImageListAdapter(getActivity(), R.layout.common_list_view_row, mListData);
        mListView.setAdapter(mListViewAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewAdapter.notifyDataSetChanged();

        // 리스트 클릭 이벤트 리스너
        mListView.setOnItemClickListener(mItemClickListener);
    }

    private View.OnClickListener mFooterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            NLog.d(TAG, "FragSearchEventList> mFooterClickListener > GetDataAsyncTask");
            // bAlreadyRequest stays true here, so the footer fetch continues the current search
            // instead of restarting it.
            mbHaveReqRecentEventListResult = false;

            AsyncTask<Boolean, Void, Boolean> loadPreviousEventList;
            loadPreviousEventList = new GetDataAsyncTask();
            new AsyncTaskCancelTimerTask(loadPreviousEventList, 10000, 1000, true).start();
            loadPreviousEventList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] { false });
        }
    };

    /** 리스트에 데이터를 불러오는 쓰레드
     *
     */
    private class GetDataAsyncTask extends AsyncTask<Boolean, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Boolean... params) {

            if (mMDSILib != null) {

                if (!bAlreadyRequest) {

                    // 서버에 이벤트 리스트 요청 : 년, 월, 일, 시, 분, 초, 채널 마스크, 이벤트 마스크, 요청 갯수
                    bAlreadyRequest = true;
                    // Asks for events from midnight (0:00:00) of the chosen date, filtered by the
                    // channel and type masks, at most MAX_ROW per page.
                    mMDSILib.nEventReqList(mSelYear, mSelMonth, mSelDate, 0, 0, 00, mChannelMask, mTypeMask, MAX_ROW);
                } else {
                    mMDSILib.nEventListContinue(MAX_ROW, true);
                }
            }

            // DVR한테서 요청된 데이터가 도착할때까지 쓰레드의 종료를 지연시킨다.
            while (!mbHaveReqRecentEventListResult) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isCancelled()) {
                    break;
                }
            }
            boolean result = mbHaveReqRecentEventListResult;

            // A cancelled task reports false even if the response flag was set in the meantime.
            if (isCancelled()) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // 프로그래스 다이얼로그를 닫는다.
            closeProgressDialog();

            // Rows are only built when the response arrived; the events are then read from the
            // library on the main thread.
            if (result && mMDSILib != null) {
                mEventInfoList = mMDSILib.getEventList();
                appendEventRows();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            NLog.e(TAG, "GetDataAsyncTask onCancelled !!");
            // 프로그래스 다이얼로그를 닫는다.
            closeProgressDialog();
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // 데이터를 불러오는 동안 프로그래스 다이얼로그를 띄운다.
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    getString(R.string.waiting),
                    getString(R.string.progress_dataloadingwait), false, false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }
    }


    /** 받은 이벤트 리스트를 리스트 뷰에 추가
     *
     */
    private void appendEventRows() {
        // A null or empty list returns early, leaving the footer in place and the adapter
        // unchanged.
        if(mEventInfoList!=null) {
            if(mEventInfoList.size()==0) {
                return;
            }
        }
        else
        {
            return;
        }



        String sTime = null;
        String sName = null;

        for (int i = mSearchEventCount; i < mEventInfoList.size(); i++) {
            EventListInfo eventinfo = mEventInfoList.get(i);

            int resIcon = 0;
            // Elements 3 to 5 of date are formatted with two digits each, so 9, 5 and 0 give
            // "09:05:00".
            sTime = String.format("%02d:%02d:%02d", (int) eventinfo.date[3], (int) eventinfo.date[4], (int) eventinfo.date[5]);
            sName = getString(R.string.channel) + " " + eventinfo.channelMask;

            NLog.d(TAG, "sTime : %s,  sName : %s, eventinfo.channelMask : %d", sTime, sName, eventinfo.channelMask);

            // The type must equal a mask exactly; if several match, the last one in enum order
            // wins, and no match leaves 0.
            for (MDSILib.SearchEventType type : MDSILib.SearchEventType.values()) {
                if (eventinfo.type == type.getMask()) {
                    resIcon = type.getIcon();
                }
            }

            // 알 수 없는 타입은 Panic 아이콘으로 표시한다.
            if(resIcon == 0) {
                resIcon = MDSILib.SearchEventType.Panic.getIcon();
            }
            //-----------------------------------------------------------------------------------------------
            // 리스트 형태에 맞게 시간, 채널 이름, 아이콘 정보를 세팅한다.
            ContentListInfo info = new ContentListInfo();
            info.setItem1(sTime);
            info.setItem2(sName);
            info.setItem7(resIcon);

            mListData.add(info);

            mSearchEventCount++;
        }
        // Only the last received event's hasNext decides paging: when false the footer is removed,
        // so no further page can be asked for.
        if (!mEventInfoList.get(mEventInfoList.size() - 1).hasNext) {
            mListView.removeFooterView(mFooterView);
        }
        mListViewAdapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bAlreadyRequest = false;

        Bundle b = getArguments();
        if (b != null) {
            // Missing keys default to -1, which is then sent as-is in the request.
            mSelYear = b.getInt("selYear", -1);
            mSelMonth = b.getInt("selMonth", -1);
            mSelDate = b.getInt("selDay", -1);
            NLog.d(TAG, "FragSearchEventList onCreate > getArguments > selYear : %d,  selMonth : %d, selDay : %d", mSelYear, mSelMonth, mSelDate);
        } else {
            NLog.e(TAG, "FragSearchEventList > onCreate > getArguments is null !");
        }

        if (mMDSILib == null) {
            mMDSILib = MDSILib.getInstance();
            NLog.d(TAG, "MDSILib.getInstance() called");
        }
    }

    /** 리스트 뷰의 아이템 클릭 이벤트
     *
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message msg = new Message();
            msg.what = 0;
            // position indexes mEventInfoList directly because rows are appended in the same
            // order, starting from index 0 after each refresh.
            msg.obj = mEventInfoList.get(position);
            mPlayCallBack.sendMessage(msg);
        }

    };



    private void initViews() {

        // 이벤트 검색 채널 마스크와 이벤트 검색 타입 변수
        mChannelMask = -1;
        mTypeMask = MDSILib.SearchEventType.All.getMask();
        NLog.d(TAG, "channelMask = %d,  eventMask = %d", mChannelMask, mTypeMask);

        // Inflated without a parent and added to the list only in refreshList, before the adapter
        // is set.
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.common_list_view_footer, null);
        mFooterView.setOnClickListener(mFooterClickListener);
        mListView = (ListView)mViewRoot.findViewById(R.id.CommonList);
    }

    Handler responseHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg) {

            // This message carries no rows; it only releases the polling loop, and the rows are
            // read in onPostExecute.
            if (msg.what == MDSILib.Handler_Type.GetEventList.getIndex()) {
                mbHaveReqRecentEventListResult = true;

            } else if (msg.what == MDSILib.Handler_Type.PlaybackDisconnected.getIndex()) {

                // On a disconnect the dialog is closed here, while a running fetch keeps polling
                // until it is cancelled.
                closeProgressDialog();

                DialogInterface.OnClickListener btnOK = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After OK, the app returns to DVRVueMain when no network is available and
                        // to DvrDetail otherwise.
                        if (!NNetworkUtils.isAvailableNetwork(((IDVRVueApplication)getActivity().getApplicationContext()).getApplicationContext())) {
                            NLog.e(TAG, "SearchPlayer PlaybackDisconnected  is not available Network (Wifi, 3/4G) !!");
                            Utils.clearTopActivity(getActivity(), DVRVueMain.class);

                        } else {
                            Utils.clearTopActivity(getActivity(), DvrDetail.class);
                        }
                    }
                };

                DialogUtils.DialogOK(getActivity(), (R.string.progress_disconnectedfinish), btnOK);

            }
        };
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mViewRoot = inflater.inflate(R.layout.commonlist, container,false);
        return mViewRoot;
    };




    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMDSILib != null) {
            // Tells the library this fragment is no longer ready while paused; onResume sets it
            // back.
            mMDSILib.setReadyFragment(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When normalFinish is false, no handler is installed and no load starts on resume.
        if(Properties.normalFinish)
        {
            if (mMDSILib != null) {
                mMDSILib.setResponseHandler(responseHandler);
                mMDSILib.setReadyFragment(true);
            }
            if (!mbHaveReqRecentEventListResult) {
                refreshList();
            }
        }
    }

}
