/*
 * Shows the push-notification events stored for one DVR and lets the user delete selected ones. On
 * creation it fetches the DVR's sysinfo.xml over HTTP to set device-model flags and the connection
 * port, and starts the native MDSILib instance. Once a push token exists, LoadNotiTask connects to
 * the site, opens live, asks the DVR for events sent to that token, saves them through
 * NotiDBManager and rebuilds the list from the database. Background tasks poll connectState,
 * notiListLoaded and sysInfoLoaded every 20 ms; the main-thread handler and SysInfoTask set them.
 * Pausing disconnects, releases the library and finishes the host activity.
 */
package com.jalroria.hellocctvp1.frag;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalroria.QuickStartPreferences;
import com.jalroria.RegistrationIntentService;
import com.jalroria.common.AsyncTaskCancelTimerTask;
import com.jalroria.common.ChannelList;
import com.jalroria.common.ContentListInfo;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EventListInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.NotiDBManager;
import com.jalroria.common.NotificationInfo;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.common.custom.CustomFrontImageCheckBoxListAdapter;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragNotificationList extends Fragment {

	/**
	 * Set through setCallback; deleteCheckContent calls deleteCb on it without a null check, so it
	 * must be set before any deletion.
	 */
	private NotiListCallback callback;

	private static final String TAG = "FragNotificationList";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000;
    private BroadcastReceiver registrationReceiver;
    /**
     * Static, so a token obtained by an earlier instance is reused; the empty string means no
     * token yet, and the registration receiver fills it on REGISTRATION_COMPLETE.
     */
    public static String regId = "";

    /**
     * Created in initJni during onCreate and set to null in onPause; the tasks and
     * loadNotiList-calling callbacks test it for null to detect that the screen was left.
     */
    private MDSILib mdsiLib = null;

	private ListView listView = null;
	private CustomFrontImageCheckBoxListAdapter adapter = null;
	/**
	 * Backing list of the current adapter; resetAdapter replaces both, and loadNotiList appends
	 * one ContentListInfo per shown row.
	 */
	private ArrayList<Object> items = null;

	private View rootView = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Database rows for this DVR's IP and port, reversed and with event-type-0 rows removed, so
	 * index i is list row i.
	 */
	private ArrayList<NotificationInfo> notifications = null;
	/**
	 * Set by the handler when the event list arrives and cleared before each load or refresh;
	 * onResume and the registration receiver start a load only while it is false.
	 */
	private volatile boolean notiListLoaded = false;

	NotiDBManager dbManager = null;

	private DvrInfo dvrInfo = null;

	private int currentIndex = 0;

	/**
	 * Advances None to RegisterSite on SiteConnected, then to OpenLive on site or channel info;
	 * LoadNotiTask waits for each step in turn.
	 */
	private enum ConnectState {
		None,
		RegisterSite,
		OpenLive,
		NotiDone;
	}

	private final int pageSize = 20;

	/**
	 * Volatile because the main-thread handler writes it while task worker threads read it.
	 */
	private volatile ConnectState connectState = ConnectState.None;

	// Set once SysInfoTask has parsed sysinfo.xml or fallen back to the stored port.
	private volatile boolean sysInfoLoaded = false;

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the fragment;
	 * onResume hands it to the library, which posts its results here as message codes.
	 */
	private Handler mdsiHandler = new Handler() {

		public void handleMessage(Message msg) {

			NLog.d(TAG, "FragNotificationList mMDSIResponseHandler Handler_Type = %d", msg.what);
			if (msg.what == MDSILib.Handler_Type.SiteConnected.getIndex()) {
				connectState = ConnectState.RegisterSite;
				NLog.d(TAG, "FragNotificationList mMDSIResponseHandler pStatus = RegisterSite : " + connectState);
			} else if (msg.what == MDSILib.Handler_Type.GetSiteInfo.getIndex()
					|| msg.what == MDSILib.Handler_Type.GetChannelInfo.getIndex()) {
				// Either site info or channel info counts as the live session being open.
				connectState = ConnectState.OpenLive;
				NLog.d(TAG, "FragNotificationList mMDSIResponseHandler pStatus = OpenLive : " + connectState);
			} else if (msg.what == MDSILib.Handler_Type.GetPushEventList.getIndex()) {
				notiListLoaded = true;
				NLog.d(TAG, "FragNotificationList mMDSIResponseHandler statusGetNotiList is true ~~ ");
			} else if (msg.what == MDSILib.Handler_Type.OpenLiveSessionError.getIndex()) {
				dismissProgress();
				DialogUtils.DialogOK(getActivity(), R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();

						}
					});
			} else if (msg.what == MDSILib.Handler_Type.LiveDisconnected.getIndex() && connectState == ConnectState.OpenLive) {
				dismissProgress();
				DialogUtils.DialogOK(getActivity(), R.string.progress_disconnectedfinish,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().finish();
							}
						});
			}
		}
	};

	/**
	 * Returns true when Play services are available; otherwise shows the recovery dialog if the
	 * error is user-recoverable or finishes the activity, and returns false in both cases.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                System.out.println("this device is not supported");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The device flags are static, so they are cleared here before SysInfoTask sets them; if
		// sysinfo.xml cannot be fetched they stay false and LoadNotiTask does not take the
		// A-series branch.
		Properties.m_bGDDeviceCheck = false;
		Properties.m_bGDXFDXDeviceCheck = false;
		Properties.m_bGDAFDADeviceCheck = false;

		Bundle args = getArguments();
		if (args != null) {
			// dvrInfo supplies the IP, port and login used by every task; SysInfoTask reads it
			// straight away.
			dvrInfo = (DvrInfo) args.getSerializable("DvrInfo");
			NLog.d(TAG, "FragNotificationList onCreate > getArguments > dvrInfo : %s", dvrInfo);
		} else {
			NLog.e(TAG, "FragNotificationList onCreate > getArguments is null !");
		}
		// Started with execute(), while the list tasks use the thread pool, so LoadNotiTask can
		// run at the same time and waits on sysInfoLoaded.
		new SysInfoTask().execute();
		// The library must exist before onResume attaches the handler and before any task runs.
		initJni();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.notificationlist, container, false);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initRegistrationReceiver();

		// One receiver is registered for three actions; onDestroy unregisters it once.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,new IntentFilter(QuickStartPreferences.REGISTRATION_READY));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,new IntentFilter(QuickStartPreferences.REGISTRATION_GENERATING));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,new IntentFilter(QuickStartPreferences.REGISTRATION_COMPLETE));

        // Registration runs only when no token is held; when it completes, the receiver starts the
        // load itself.
        if(regId.equals(""))
        {
        	startRegistration();
        }

		// initViews must run before onResume, whose resetListView uses listView and dbManager.
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mdsiLib != null) {
			// The handler is attached again on each resume so library messages reach this
			// fragment.
			mdsiLib.setResponseHandler(mdsiHandler);
			mdsiLib.setReadyFragment(true);
		}

		// Example: with no token yet, LoadNotiTask skips its waits and returns false, the dialog
		// closes, and the receiver starts a new load once the token arrives.
		if(notiListLoaded == false)
		{
			resetListView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mdsiLib != null) {
			mdsiLib.setReadyFragment(false);
			// Disconnect comes before the instance is deleted; nulling the field lets running
			// tasks and their onPostExecute stop.
			mdsiLib.nDisconnectSite();
			MDSILib.live_deleteInstance();
			mdsiLib = null;
		}

		// Leaving the screen finishes the host activity, so this fragment is not resumed with a
		// released library.
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		NLog.d(TAG, "FragNotificationList onDestroy pStatus = " + connectState);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(registrationReceiver);

		super.onDestroy();
	}

	/**
	 * Creates, initialises and registers callbacks for the library only once per instance; a
	 * second call only logs.
	 */
	private void initJni() {
		if (mdsiLib == null) {
			NLog.d(TAG, "FragNotificationList setJniInit MDSILib.getNewInstance -> nInitMDSILib");
			mdsiLib = MDSILib.getNewInstance();
			mdsiLib.nInitMDSILib();
			MDSILib.setCallbackRegister();
		} else {
			NLog.e(TAG, "FragNotificationList setJniInit MDSILib is null");
		}
	}
	/**
	 * Taps toggle a row's check only in delete mode, and the select-all box then shows whether
	 * every row is checked.
	 */
	private ListView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(deleteMode)
			{
				adapter.setChecked(position);
				selectAllBox.setChecked(adapter.isAllCheckedTrue());
				adapter.notifyDataSetChanged();
			}
		}
	};

	private LinearLayout selectAllLayout;
	private CheckBox selectAllBox;

	View.OnClickListener selectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(v.getId() == R.id.llselectall)
			{
				// Toggles: if every row is checked, all are unchecked, otherwise all are checked;
				// with 3 rows and 2 checked, all 3 become checked.
				boolean checkAll = adapter.isAllCheckedTrue() == true ? false:true;
				selectAllBox.setChecked(checkAll);
				adapter.setAllChecked(checkAll);

				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The select-all row stays hidden until setDeleteMode(true) shows it.
	 */
	private void initViews() {
		NLog.d(TAG, "FragNotificationList setInit NotiDBManager.getInstance called!");
		dbManager = NotiDBManager.getInstance(getActivity());
		selectAllLayout = (LinearLayout)rootView.findViewById(R.id.llselectall);
		selectAllLayout.setOnClickListener(selectAllClickListener);
		selectAllLayout.setVisibility(View.GONE);
		selectAllBox = (CheckBox)rootView.findViewById(R.id.cbselectall);
		listView = (ListView) rootView.findViewById(R.id.CommonList);

	}

	/**
	 * deleteCb is called by deleteCheckContent after rows are deleted and the list rebuilt.
	 */
	public interface NotiListCallback {
		void deleteCb();
		void selectCb(int groupindex, DvrInfo dvr);
	}

	public void setCallback(NotiListCallback cb) {
		this.callback = cb;
	}

	/**
	 * Refreshes over the live session LoadNotiTask already opened: no connect or open-live step,
	 * only a new event query for the token.
	 */
	private class RefreshNotiTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Captured when the task is constructed on the main thread, so a later token change does
		 * not affect this run.
		 */
		private String registrationId = regId;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isComplete = false;

			// registrationId is the token known when the refresh started; without one, or once the
			// screen is left (mdsiLib is null), the task returns false.
			if (registrationId != null && !registrationId.equals("") && dvrInfo != null && mdsiLib != null) {
				Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);

				NLog.d(TAG, "FragNotificationList GetDataAsyncTask > nPushQueryEventList  regId = " + registrationId);
				if (mdsiLib != null) {
					// The event list still holds what the first load fetched; only this query's
					// events are to be stored.
					mdsiLib.clearEventList();
					mdsiLib.nPushQueryEventList(registrationId);
				}

				// Ends when the handler reports the event list; a cancel, from the dialog's Cancel
				// button or elsewhere, breaks out and the final check below returns false.
				while (!notiListLoaded) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isCancelled()) {
						break;
					}
				}
				isComplete = true;
			}

			if (isCancelled()) {
				return false;
			} else {
				return isComplete;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs before the result check so the dialog closes on success and failure; a
			// cancelled task gets onCancelled instead, which also closes it.
			dismissProgress();

			if (mdsiLib == null) {
				NLog.e(TAG, "FragNotificationList GetDataAsyncTask onPostExecute libMdsi is null ! ");
				return;
			}

			if (result) {
				ArrayList<EventListInfo> events = mdsiLib.getEventList();
				for (EventListInfo event : events) {
					// Fields are concatenated without zero padding, so month 1, day 5 and time 9,
					// 3, 7 give "-1-5", a newline, then "9:3:7".
					String date = event.date[0] + "-" + event.date[1] + "-" + event.date[2] + "\n"
							+ event.date[3] + ":" + event.date[4] + ":" + event.date[5];
					// Stored under the DVR IP and the current port as a string, the same key
					// loadNotiList reads back.
					dbManager.addNotiInfo(dvrInfo.DvrIp, String.valueOf(Properties.m_iConnectPort), event.type, event.channelMask,
							date);
				}
				loadNotiList();
			}

		   super.onPostExecute(result);

		}

		@Override
		protected void onCancelled() {
			NLog.e(TAG, "GetDataRefreshAsyncTask onCancelled !!");
			dismissProgress();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			NLog.d(TAG, "FragNotificationList GetDataAsyncTask  getRegistrationId = %s", registrationId);
			// Stored in the shared field so dismissProgress, the handler and the other task can
			// close it; a new task replaces the previous reference.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.connecting));
			progressDialog.setMessage(getString(R.string.progress_dataloadingwait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissProgress();
							// cancel(true) interrupts the worker; its sleep's InterruptedException
							// is caught and the loop then sees isCancelled.
							RefreshNotiTask.this.cancel(true);
							connectState = ConnectState.None;
							getActivity().finish();
						}
					});
			progressDialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Full load: waits for sysinfo, connects to the site, opens live, queries events for the token
	 * and waits for each step's handler message before the next.
	 */
	private class LoadNotiTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isComplete = false;

			// The A-series flag and the connection port are set from sysinfo.xml by SysInfoTask,
			// which runs at the same time as this task, so a run with a token waits for it; a run
			// without one returns false below. A screen left meanwhile (mdsiLib is null) ends it.
			while (!sysInfoLoaded && regId != null && !regId.equals("") && !isCancelled()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isCancelled() || mdsiLib == null) {
				return false;
			}
			// The A-series flag aborts the load: doInBackground is off the main thread, so the
			// dialog is posted to it, OK finishes the activity, and the task returns false.
			if (Properties.m_bGDAFDADeviceCheck) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogInterface.OnClickListener dlgListener =
					        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	getActivity().finish();
					           }
					       };
					    DialogUtils.DialogOK(getActivity(), R.string.progress_connectopenfail, dlgListener);
					}
				});

			} else {
				if (regId != null && !regId.equals("") && dvrInfo != null) {
					MDSILib.MDSIModelID modelID = Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);
					if (modelID != null) {
						// With AutoLogin "0" the library encrypts the trimmed password and the
						// bytes are Base64-encoded without line breaks; otherwise the stored
						// password bytes are sent as they are.
						if (dvrInfo.AutoLogin.equals("0")) {
							byte[] encryptedPW = mdsiLib.nSendencryptionPW(dvrInfo.DvrPwd.trim(), dvrInfo.DvrPwd
									.trim().length());
							String encodedPW = Base64.encodeToString(encryptedPW, Base64.NO_WRAP);
							mdsiLib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId,
									encodedPW.getBytes(), 2, 0);
						} else {
							mdsiLib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId,
									dvrInfo.DvrPwd.getBytes(), 2, 0);
						}
						NLog.d(TAG, "FragNotificationList GetDataAsyncTask > nConnectSite > dvrInfo : %s", dvrInfo);
					}

					// Waits for SiteConnected from the handler; a cancel breaks out and the check
					// below returns false.
					while (connectState != ConnectState.RegisterSite) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (isCancelled()) {
							break;
						}
					}
					if (connectState != ConnectState.RegisterSite) {
						return isComplete;
					}

					NLog.d(TAG, "FragNotificationList GetDataAsyncTask > nOpenLive 0");
					// Opening live leads the handler to OpenLive once site or channel info
					// arrives.
					mdsiLib.nOpenLive(0);
					while (connectState != ConnectState.OpenLive) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (isCancelled()) {
							break;
						}
					}
					if (connectState != ConnectState.OpenLive) {
						return isComplete;
					}

					NLog.d(TAG, "FragNotificationList GetDataAsyncTask > nPushQueryEventList  regId = " + regId);
					// Uses the current static token rather than one captured at the start.
					mdsiLib.nPushQueryEventList(regId);
					while (!notiListLoaded) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (isCancelled()) {
							break;
						}
					}
					// Set even if the wait broke on cancel; the isCancelled check below turns that
					// into false.
					isComplete = true;
				}
			}

			if (isCancelled()) {
				return false;
			} else {
				return isComplete;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			dismissProgress();

			if (mdsiLib == null) {
				NLog.e(TAG, "FragNotificationList GetDataAsyncTask onPostExecute libMdsi is null ! ");
				return;
			}

			if (result) {
				ArrayList<EventListInfo> events = mdsiLib.getEventList();
				for (EventListInfo event : events) {
					String date = event.date[0] + "-" + event.date[1] + "-" + event.date[2] + "\n"
							+ event.date[3] + ":" + event.date[4] + ":" + event.date[5];
					dbManager.addNotiInfo(dvrInfo.DvrIp, String.valueOf(Properties.m_iConnectPort), event.type, event.channelMask,
							date);
				}
				loadNotiList();
			}

		   super.onPostExecute(result);

		}

		@Override
		protected void onCancelled() {
			NLog.e(TAG, "GetDataAsyncTask onCancelled !!");
			dismissProgress();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			NLog.d(TAG, "FragNotificationList GetDataAsyncTask  getRegistrationId = %s", regId);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.connecting));
			progressDialog.setMessage(getString(R.string.progress_dataloadingwait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissProgress();
							LoadNotiTask.this.cancel(true);
							connectState = ConnectState.None;
							getActivity().finish();
						}
					});
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Rebuilds rows from the database only, with channel names from the library's channel list, so
	 * it needs mdsiLib, dbManager and dvrInfo set.
	 */
	private	void loadNotiList() {
		if (mdsiLib == null) {
			NLog.e(TAG, "FragNotificationList setListView libMdsi is null ! ");
		}
		ArrayList<ChannelList> channels = mdsiLib.getChannel();
		notifications = dbManager.getSelectDeviceNotis(dvrInfo.DvrIp,String.valueOf(Properties.m_iConnectPort));

		// Reverses the database order before rows are built, so row order is the reverse of what
		// getSelectDeviceNotis returns.
		Collections.reverse(notifications);

		for (int i = 0 ; i < notifications.size() ; i++) {

			NotificationInfo item = notifications.get(i);
			// NotiChannelNum is a zero-based index; with 4 channels, number 3 gives
			// channels.get(3) and label "CH\n4", while number 4 fails 4 < 5 and gets an empty
			// name.
			int channelNum = Integer.parseInt(item.NotiChannelNum);
			int eventType = Integer.parseInt(item.NotiEvent);
			String channelName ="";

			if(channels.size() == 0)
			{
				channelName = "";
			}
			else if(channels.size() < (Integer.parseInt(item.NotiChannelNum) + 1))
			{
				channelName = "";
			}
			else
			{
				channelName = channels.get(channelNum).name;
			}

			// Rows with event type 0 are not shown; they leave notifications too, so its indexes
			// stay the list's row positions.
			if (eventType != 0) {
				int icon = 0;
				boolean isNoChannel = false;
				// Takes the icon of the first event type whose mask equals eventType exactly; a
				// value matching none leaves icon at 0.
				for (MDSILib.NotiEventType event : MDSILib.NotiEventType.values()) {
					if (eventType == event.getMask()) {
						icon = event.getIcon();
						break;
					}
				}
				// unknown event masks are shown as system events
				if (icon == 0) {
					// Resource ids are nonzero, so 0 marks that no event type matched.
					icon = MDSILib.NotiEventType.Panic.getIcon();
					isNoChannel = true;
				}

				ContentListInfo contentItem = new ContentListInfo();
				contentItem.setItem7(icon);
				if(isNoChannel)
				{
					contentItem.setItem1("");
					contentItem.setItem2(getString(R.string.systemtext));
				}
				else
				{
					contentItem.setItem1("CH" + "\n" + (channelNum+1));
					contentItem.setItem2(channelName);
				}
				contentItem.setItem3(item.NotiDateTime);
				items.add(contentItem);
				// Notified per added row, so the list updates as rows are appended.
				adapter.notifyDataSetChanged();
			} else {
				// Stepping i back keeps the element that shifts into slot i from being skipped:
				// removing entry 0 of [A, B] makes B entry 0, and the loop examines it next.
				notifications.remove(i--);
			}
		}
	}

	private void refreshListView()
	{
		// Old row views are dropped and a fresh adapter replaces the old rows and checks before
		// the task refills the list.
		listView.removeAllViewsInLayout();
		resetAdapter();

		NLog.d(TAG, "FragNotificationList refreshListView GetDataAsyncTask called!");

		notiListLoaded = false;

		RefreshNotiTask task = new RefreshNotiTask();
		// The cancel timer is started before the task so it watches the whole run.
		AsyncTaskCancelTimerTask cancelTimer = new AsyncTaskCancelTimerTask(task, 60000, 1000, true);

		cancelTimer.start();
		// Runs on the thread pool rather than the serial executor used by execute(), so its 20 ms
		// polling does not hold up tasks started with execute().
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void resetListView()
	{
		listView.removeAllViewsInLayout();
		resetAdapter();

		NLog.d(TAG, "FragNotificationList resetListView GetDataAsyncTask called!");

		// Cleared so the new task waits for a fresh GetPushEventList message rather than the
		// previous one.
		notiListLoaded = false;

		LoadNotiTask task = new LoadNotiTask();
		AsyncTaskCancelTimerTask cancelTimer = new AsyncTaskCancelTimerTask(task, 60000, 1000, true);

		cancelTimer.start();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Safe to call more than once: the field is nulled after the first dismiss.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void deleteCheckContent()
	{
		ArrayList<Integer> checkedList = adapter.getCheckedList();
		for(int position : checkedList)
		{
			// The checked positions are adapter positions, and notifications holds one entry per row.
			NotificationInfo item = notifications.get(position);
			// Each row is deleted by its database key; the list is then rebuilt from the database
			// with no new query to the DVR.
			dbManager.deleteNotiInfo(item.pKey);
		}
		listView.removeAllViewsInLayout();
		resetAdapter();
		// loadNotiList replaces notifications, keeping its indexes in step with the new rows.
		loadNotiList();

		callback.deleteCb();
	}

	public int getCheckCount()
	{
		// Counts checks in the current adapter; a reset adapter reports 0.
		return adapter.getCheckedList().size();
	}

	/**
	 * Each call creates a new item list and adapter, so all rows and checks are dropped and the
	 * click listener is attached again.
	 */
	private void resetAdapter()
	{
		items = null;
		items = new ArrayList<Object>();
		adapter = null;
		adapter = new CustomFrontImageCheckBoxListAdapter(getActivity(), R.layout.common_list_view_row, items);
		listView.setAdapter(adapter);
		listView.setClickable(false);
		listView.setFocusable(false);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * Read by the item click listener; setDeleteMode changes it.
	 */
	private boolean deleteMode = false;

	public void refreshNotiList()
	{
		refreshListView();

	}

	/**
	 * Both entering and leaving delete mode clear every check and show or hide the row checkboxes
	 * and the select-all row.
	 */
	public void setDeleteMode(boolean mode)
	{
		deleteMode = mode;
		selectAllLayout.setVisibility((mode == true ? View.VISIBLE : View.GONE));
		adapter.setVisibleCheckBox(mode);
		adapter.setAllChecked(false);
		adapter.notifyDataSetChanged();
	}

	private void startRegistration() {
        // The registration service starts only when Play services are available; otherwise
        // checkPlayServices has shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
            getActivity().startService(intent);
        }
    }

    private void initRegistrationReceiver()
    {
    	registrationReceiver = new BroadcastReceiver()
  		{
  			 @Override
  	        public void onReceive(Context context, Intent intent)
  			 {
  				String action = intent.getAction();
  			    // Ready and generating only log; complete stores the token and starts a load if
  			    // none has finished.
  			    if(action.equals(QuickStartPreferences.REGISTRATION_READY))
  			    {
  			    	 System.out.println("(FragNotificationList)FCM registerBroadcastReceiver ready calling...");
  			    }
  			    else if(action.equals(QuickStartPreferences.REGISTRATION_GENERATING))
  			    {
  			    	 System.out.println("(FragNotificationList)FCM registerBroadcastReceiver generating calling...");
  			    }
  			    else if(action.equals(QuickStartPreferences.REGISTRATION_COMPLETE))
  			    {
  			    	System.out.println("(FragNotificationList)FCM registerBroadcastReceiver complete calling...");
  			    	System.out.println("(FragNotificationList)FCM token = " + intent.getStringExtra("token"));
  			    	// A missing extra gives null; both tasks treat null like the empty token and
  			    	// skip the query.
  			    	regId = intent.getStringExtra("token");

  			    	if(notiListLoaded == false)
  					{
  						resetListView();
  					}

  			    }
  			 }
  		};
    }

    /**
     * Returns the body of sysinfo.xml, or "NotConnected" when the fetch gives no stream;
     * onPostExecute sets the device flags and port, then sysInfoLoaded.
     */
    private class SysInfoTask extends AsyncTask<String, Void, String>
    {
    	 HttpFetcher httpFetcher;
		 protected String doInBackground(String... param)
		 {
			 // Uses the port stored for the DVR; the port parsed from specificprotocol later
			 // overrides Properties.m_iConnectPort.
			 String sysInfoUrl = "http://" + dvrInfo.DvrIp + ":" + dvrInfo.DvrPort + "/sysinfo.xml";

			 httpFetcher = new HttpFetcher();
			 // fetchUrl returns null on a non-200 reply or an I/O error, which becomes the
			 // "NotConnected" result.
			 InputStream sysInfoStream = httpFetcher.fetchUrl(sysInfoUrl);

			 if(sysInfoStream != null)
			 {
				 return httpFetcher.streamToString(sysInfoStream);
			 }
			 else
			 {
				 return "NotConnected";
			 }
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(!result.equals("NotConnected"))
			{
				parseSysInfo(result);
				// Records whether the DVR answered, as opposed to the fallback branch below.
				Properties.m_bConnectCheck = true;
			}
			else
			{
				Properties.m_bConnectCheck = false;
	    	 	// A DVR stored with only P2P contents has an empty port, and then the port is 0.
	    	 	Properties.m_iConnectPort = "".equals(dvrInfo.DvrPort) ? 0 : Integer.parseInt(dvrInfo.DvrPort);
			}
			// Set in both branches, so LoadNotiTask stops waiting whether the fetch succeeded or
			// not.
			sysInfoLoaded = true;
		}
     }

  	/**
  	 * Issues a GET with 5 s connect and read timeouts; on HTTP 200 it returns the open response
  	 * stream, which streamToString closes.
  	 */
  	private class HttpFetcher
  	{
  		String string_TAG = "HttpHandler";
  		public InputStream fetchUrl(String UrlString)
  		{
  			URL httpDownloadURL = null;
		    HttpURLConnection httpURLConnection = null;
		    InputStream pStreamResult = null;

  			try
  			{
			    httpDownloadURL = new URL(UrlString);
			    httpURLConnection = (HttpURLConnection)httpDownloadURL.openConnection();
			    httpURLConnection.setReadTimeout(5 * 1000);
		        httpURLConnection.setConnectTimeout(5 * 1000);
			    httpURLConnection.setRequestMethod("GET");
			    httpURLConnection.setDoInput(true);

			    // Any other status disconnects and returns null; exceptions are printed and also
			    // give null.
			    if( httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
			    {
			    	pStreamResult = httpURLConnection.getInputStream();
			    }
			    else
			    {
			    	httpURLConnection.disconnect();
			    }
  			}
  			catch (MalformedURLException e)
  			{
            	e.printStackTrace();
  			}
  			catch (IOException e)
  			{

            	e.printStackTrace();
  			}

  			return pStreamResult;
  		}

  		/**
  		 * readLine drops line endings, so lines are joined with none: "<a>" and "<b/>" become
  		 * "<a><b/>"; an empty stream gives "" and a read error returns the text read so far.
  		 */
  		public String streamToString(InputStream is)
	    {
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String pReturn = "";
	        StringBuilder sb = new StringBuilder(pReturn);
	        try
	        {
	        	pReturn = "";
	        	String line = "";
	            while( (line = br.readLine()) != null)
	            {
	            	sb.append(line);
	            	pReturn = sb.toString();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            Log.e(string_TAG, "Error in StreamToString", e);
	        } finally {
	            try {
	                // Closes the stream in every case so the HTTP response is released.
	                is.close();
	            } catch (IOException e) {
	                Log.e(string_TAG, "Error in StreamToString", e);
	            } catch (Exception e) {
	                Log.e(string_TAG, "Error in StreamToString", e);
	            }
	        }
	        return pReturn;
	    }
  	}

  	// reads the device model and connection port from the DVR's sysinfo.xml
  	private void parseSysInfo(String sysInfoXml)
  	{
  		try {
			// Namespace-aware parsing; attributes are read with a null namespace.
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(new StringReader(sysInfoXml));

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT :
						break;
					case XmlPullParser.START_TAG:
						System.out.println("eventType = START_TAG calling");
						String tagname = parser.getName();
						if(tagname.equals("systemmodel"))
						{
							// A "GD" prefix sets the GD flag; exact X names set the X flag, A
							// names set the A flag and clear X, and other names leave both as
							// onCreate cleared them; "GD08A" gives GD true, A true, X false.
							if(parser.getAttributeValue(null, "name").substring(0, 2).equals("GD"))
							{
								Properties.m_bGDDeviceCheck = true;
								if(	 parser.getAttributeValue(null, "name").equals("GD04X") ||
									 parser.getAttributeValue(null, "name").equals("GD08X") ||
									 parser.getAttributeValue(null, "name").equals("GD16X"))
								{
									Properties.m_bGDXFDXDeviceCheck = true;
									Properties.m_bGDAFDADeviceCheck = false;
								}

								if( parser.getAttributeValue(null, "name").equals("GD04A") ||
									parser.getAttributeValue(null, "name").equals("GD08A") ||
									parser.getAttributeValue(null, "name").equals("GD16A"))
								{
									Properties.m_bGDXFDXDeviceCheck = false;
									Properties.m_bGDAFDADeviceCheck = true;
								}

							}
							else
							{
								// Same for non-GD names with the GD flag false: "FD16X" gives X
								// true and A false.
								Properties.m_bGDDeviceCheck = false;
								if(	 parser.getAttributeValue(null, "name").equals("FD04X") ||
									 parser.getAttributeValue(null, "name").equals("FD08X") ||
									 parser.getAttributeValue(null, "name").equals("FD16X"))
								{
									Properties.m_bGDXFDXDeviceCheck = true;
									Properties.m_bGDAFDADeviceCheck = false;
								}

								if( parser.getAttributeValue(null, "name").equals("FD04A") ||
									parser.getAttributeValue(null, "name").equals("FD08A") ||
									parser.getAttributeValue(null, "name").equals("FD16A"))
								{
									Properties.m_bGDXFDXDeviceCheck = false;
									Properties.m_bGDAFDADeviceCheck = true;
								}
							}
						}
						else if(tagname.equals("specificprotocol"))
						{
							// This port replaces the one set for the DVR and is used by
							// LoadNotiTask, which waits for sysInfoLoaded before connecting.
							Properties.m_iConnectPort = Integer.parseInt(parser.getAttributeValue(null, "port"));
						}
						break;
					}
					eventType = parser.next();
				}
			}
			catch (XmlPullParserException e)
			{
				// A parse error stops reading; flags and port set before the error are kept, and
				// onPostExecute still sets sysInfoLoaded.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

}
