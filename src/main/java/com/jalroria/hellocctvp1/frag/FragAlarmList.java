/*
 * Connects to a DVR site through MDSILib, opens a live session, loads the site's alarm relay list
 * and shows it as rows with on/off toggles. onCreate reads the DvrInfo argument and sets up the
 * library. Each onResume registers responseHandler and starts GetDataTask. Its worker thread calls
 * nConnectSite and then polls the volatile connectStatus and alarmListReady, which the handler
 * sets on the main thread as callbacks arrive. onPostExecute copies the list into the adapter, and
 * toggle clicks send relay commands through SetAlarmTask. onPause cancels the load, tears the
 * session down, releases the library and finishes the activity.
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
import android.widget.ListView;

import com.jalroria.common.AlarmInfo;
import com.jalroria.common.AsyncTaskCancelTimerTask;
import com.jalroria.common.ContentListInfo;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.alarm.CustomBackButtonListAdapter;

import java.util.ArrayList;

public class FragAlarmList extends Fragment {
    private static final String LOG_TAG = "FragAlarmList";
    private View m_rootView;
    private MDSILib mdsiLib = null;
    private ListView listView = null;
    private CustomBackButtonListAdapter adapter = null;
    /**
     * Backing list of the current adapter; setupAdapter replaces it with a new empty list and
     * populateList appends one ContentListInfo per alarm.
     */
    private ArrayList<Object> items = null;
    private ProgressDialog progressDialog = null;
    /**
     * Filled from mdsiLib.getAlarmList in onPostExecute, then cleared and nulled by resetListView
     * before the next load.
     */
    private ArrayList<AlarmInfo> alarmInfos = null;

    /**
     * Set true only by the GetAlarmList callback and reset to false before each load, so the
     * worker's second wait loop cannot pass on a flag left over from an earlier load.
     */
    private volatile boolean alarmListReady = false;
    private DvrInfo dvrInfo = null;

    /**
     * Moves None -> RegisterSite on SiteConnected and RegisterSite -> OpenLive on GetAlarmList;
     * onPause walks it back down to None.
     */
    private enum ConnectStatus {
        None,
        RegisterSite,
        OpenLive
    }
    private volatile ConnectStatus connectStatus = ConnectStatus.None;
    /**
     * Latest load task, kept so onPause can cancel it.
     */
    private GetDataTask dataTask = null;

    /**
     * Runs on the main thread and drives connectStatus, which GetDataTask polls from a worker
     * thread. Both fields are volatile, so the polling loops see these writes.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NLog.e(LOG_TAG, "FragAlarmList mMDSIResponseHandler Handler_Type = %d", msg.what);
            if (msg.what == MDSILib.Handler_Type.SiteConnected.getIndex()) {
                connectStatus = ConnectStatus.RegisterSite;
            } else if (msg.what == MDSILib.Handler_Type.GetAlarmList.getIndex()) {
                // The flag is written before the status; the worker's second loop waits on this
                // flag alone.
                alarmListReady = true;
                connectStatus = ConnectStatus.OpenLive;
            } else if (msg.what == MDSILib.Handler_Type.GetAlarmEvent.getIndex()) {
                // A device-side relay change: arg1 is the relay index and obj is its new state as
                // a Boolean, applied straight to the adapter row.
                int relayIndex = msg.arg1;
                boolean relayOn = (boolean) msg.obj;
                adapter.setOnOff(relayIndex, relayOn);
                adapter.notifyDataSetChanged();
            } else if(msg.what == MDSILib.Handler_Type.OpenLiveSessionError.getIndex()) {
                dismissProgressDialog();
                DialogUtils.DialogOK(getActivity(),R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });

            } else if(msg.what == MDSILib.Handler_Type.LiveDisconnected.getIndex()) {
                // Acted on only while live; onPause drops the status to None right after
                // nCloseLive, so a disconnect reported during teardown is ignored.
                if(connectStatus == ConnectStatus.OpenLive) {
                    dismissProgressDialog();
                    DialogUtils.DialogOK(getActivity(),R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        if(mdsiLib!=null) {
            // Registered on every resume so library callbacks reach this fragment's handler, and
            // the fragment is marked ready to receive them.
            mdsiLib.setResponseHandler(responseHandler);
            mdsiLib.setReadyFragment(true);
        }
        // Each resume discards the shown rows and starts a fresh connect-and-load.
        resetListView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mdsiLib!=null)
            mdsiLib.setReadyFragment(false);
        // The load ends here, so that its worker does not use the library released below.
        if (dataTask != null)
            dataTask.cancel(true);
        dismissProgressDialog();

        // Tear down the live session and site connection step by step
        NLog.d(LOG_TAG, "FragAlarmList onDestroy pStatus = "+connectStatus);
        if (mdsiLib != null) {
            mdsiLib.clearAlarmList();

            // The three checks fall through, so from any state the status ends at None and the
            // site is disconnected. Example: from OpenLive the live session closes, the status
            // drops to RegisterSite, then to None, and the instance is deleted.
            if (connectStatus == ConnectStatus.OpenLive) {
                mdsiLib.nCloseLive();
                connectStatus = ConnectStatus.RegisterSite;
                NLog.d(LOG_TAG, "FragAlarmList onDestroy 1 nCloseLive->  Connect_Status.RegisterSite");
            }

            if (connectStatus == ConnectStatus.RegisterSite) {
                connectStatus = ConnectStatus.None;
                NLog.d(LOG_TAG, "FragAlarmList onDestroy 2 Connect_Status.None");
            }

            if (connectStatus == ConnectStatus.None) {
                NLog.d(LOG_TAG, "FragAlarmList onDestroy 3 libMdsi.nUnInitMDSILib  called!");
                mdsiLib.nDisconnectSite();
                MDSILib.live_deleteInstance();
                mdsiLib = null;
            }
        }
        // Pausing the fragment also closes the host activity.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // Holds the DVR type, address, id and password that GetDataTask uses to connect.
            dvrInfo = (DvrInfo)bundle.getSerializable("DvrInfo");
            NLog.d(LOG_TAG, "FragAlarmList onCreate > getArguments > dvrInfo : %s", dvrInfo);
        }

        // The library is created once per fragment instance, here rather than in onResume.
        initMdsi();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.commonlist, container, false);
        return m_rootView;
    }

    private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.connecting));
            progressDialog.setMessage(getString(R.string.progress_dataloadingwait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            // Cancel dismisses the dialog, cancels the task with interruption, drops the status to
            // None and closes the activity.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissProgressDialog();
                    cancel(true);
                    connectStatus = ConnectStatus.None;
                    getActivity().finish();
                }
            });
            progressDialog.show();
            super.onPreExecute();
        }



        @Override
        protected Boolean doInBackground(Void... params) {

            NLog.d(LOG_TAG, "FragAlarmList > GetDataAsyncTask getMDSIDvrModel : %s", dvrInfo.DvrType);
            // If no model matches the DVR type, no connect call is made, and the loop below ends
            // only through cancellation.
            MDSILib.MDSIModelID dvrModel = Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);
            if(dvrModel!=null) {
                // Uses the shared Properties.m_iConnectPort rather than a port from dvrInfo.
                mdsiLib.nConnectSite(dvrModel.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, dvrInfo.DvrPwd, 2, 0);
            }

            // Wait until the handler reports the site as connected
            while (connectStatus != ConnectStatus.RegisterSite) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isCancelled())
                    break;
            }

            // Reached with another status only after cancellation, which returns false without
            // opening live.
            if (connectStatus == ConnectStatus.RegisterSite) {
                mdsiLib.nOpenLive(0);

                // Wait until the handler reports the alarm list as received
                while (!alarmListReady) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isCancelled())
                        break;
                }

                // A cancelled task returns false even if the list arrived in time.
                boolean ret = alarmListReady;


                if (isCancelled())
                    return false;
                else
                    return ret;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();

            // onPause cancels the task before it releases mdsiLib, so a result that arrives after
            // it goes to onCancelled instead.
            if (result && mdsiLib != null) {
                NLog.d(LOG_TAG, "FragAlarmList > onPostExecute > libMdsi.getAlarmList called!");
                // Reads the list the library gathered before GetAlarmList was reported.
                alarmInfos = mdsiLib.getAlarmList();
                populateList();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            NLog.e(LOG_TAG, "GetDataAsyncTask onCancelled !!");
            dismissProgressDialog();
            super.onCancelled();
        }
    };




    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter != null) {
                // The clicked view's tag must hold the row index as a decimal string; anything
                // else makes parseInt throw.
                int viewIndex = Integer.parseInt((String) v.getTag());
                // The row flips locally first, and its new state is what gets sent.
                adapter.setOnOffToggle(viewIndex);
                adapter.notifyDataSetChanged();
                NLog.d(LOG_TAG, "FragAlarmList > mOnClickListener > SetAlarmAsyncTask called!");
                new SetAlarmTask(viewIndex, adapter.getOnOff(viewIndex)).execute();
            }
        }
    };

    /**
     * Index and state are captured at construction, so a later toggle of the same row does not
     * change what an already queued task sends. execute() puts these on AsyncTask's default serial
     * executor.
     */
    private class SetAlarmTask extends AsyncTask<Void, Void, Void> {
        int relayIndex = 0;
        boolean relayOn = false;

        public SetAlarmTask(int _relayIndex, boolean _relayOn) {
            relayIndex = _relayIndex;
            relayOn = _relayOn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String msg = "FragAlarmList > SetAlarmAsyncTask > libMdsi is null~~!";

            // After onPause has released the library, a queued command is only logged.
            if (mdsiLib != null) {
                mdsiLib.nRelayControl(relayIndex, relayOn);
                msg = "FragAlarmList > SetAlarmAsyncTask > libMdsi.nRelayControl called!";
            }

            NLog.d(LOG_TAG, msg);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The reference is cleared only when the dialog was showing, so the next onPreExecute builds a
     * new one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Needs listView, which onActivityCreated sets before the first onResume. The adapter is
     * rebuilt and stale alarms dropped before the new task starts.
     */
    private void resetListView() {
        listView.removeAllViewsInLayout();
        setupAdapter();

        if (alarmInfos != null) {
            alarmInfos.clear();
            alarmInfos = null;
        }

        NLog.d(LOG_TAG, "FragAlarmList > resetListView > GetDataAsyncTask called!");
        alarmListReady = false;
        GetDataTask task = new GetDataTask();
        dataTask = task;
        // The cancel timer is started with the task so a load that never completes can be ended.
        new AsyncTaskCancelTimerTask(task, 10*1000, 1000, true).start();
        // The thread pool lets the long polling load run alongside SetAlarmTask instances, which
        // use the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupAdapter() {
        adapter = null;
        // A new list and adapter each time, so rows from an earlier load never mix with the new
        // ones.
        items = new ArrayList<Object>();
        adapter = new CustomBackButtonListAdapter(getActivity(),R.layout.common_list_view_row,items, toggleClickListener);
        listView.setAdapter(adapter);
        listView.setClickable(false);
        listView.setFocusable(false);
        adapter.notifyDataSetChanged();
    }

    private void findListView() {
        listView =  (ListView)m_rootView.findViewById(R.id.CommonList);
    }

    private void initMdsi() {
        // The null guard stops a second init. Registering callbacks only after nInitMDSILib keeps
        // the calls in that order.
        if (mdsiLib == null) {
            NLog.d(LOG_TAG, "FragAlarmList setJniInit MDSILib.getNewInstance -> nInitMDSILib");
            mdsiLib = MDSILib.getNewInstance();
            mdsiLib.nInitMDSILib();
            MDSILib.setCallbackRegister();
        }
    }

    private void populateList() {
        // Null or empty lists leave the rows untouched and skip the adapter refresh.
        if (alarmInfos == null || alarmInfos.size() == 0)
            return;

        for (int i = 0; i < alarmInfos.size(); i++) {
            AlarmInfo item = alarmInfos.get(i);
            ContentListInfo listInfo = new ContentListInfo();
            listInfo.setItem1(item.alarmName);
            // The channel number becomes the second column's text; channel 3 shows as "3".
            listInfo.setItem2("" + item.channel);
            listInfo.setBoolItem(item.bOn);
            items.add(listInfo);
        }

        adapter.notifyDataSetChanged();
    }

}
