/*
 * Connects to the DVR described by the "DvrInfo" argument through MDSILib, opens a live session,
 * gets a push token and then lets the user choose which event types send notifications. onResume
 * installs mdsiResponseHandler and starts GetDataTask, which blocks on a background thread until
 * that handler, fed by library callbacks, advances siteState. The token arrives in the static
 * regId through the local broadcast receiver, and regIdPollHandler and GetDataTask both poll for
 * it. The GetPushStatus reply fills notiMask, and refreshNotiState mirrors it into the checkboxes
 * and the database. Checkbox clicks flip bits and send the new mask through SetNotiTask, while
 * onPause closes the session and finishes the activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jalroria.QuickStartPreferences;
import com.jalroria.RegistrationIntentService;
import com.jalroria.common.AsyncTaskCancelTimerTask;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.MDSILib.Handler_Type;
import com.jalroria.hellocctvp1.MDSILib.MDSIModelID;
import com.jalroria.hellocctvp1.MDSILib.NotiEventType;
import com.jalroria.hellocctvp1.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FragNotificationSetup extends Fragment {

	private static final String TAG = "FragNotificationSetup";

	private MDSILib mdsiLib = null;
	private View rootView = null;
	private ProgressDialog progressDialog = null;
	private DvrInfo dvrInfo = null;

	// Checkbox
	CheckBox sensorCheckBox, motionCheckBox, videoLossCheckBox, systemCheckBox, notiCheckBox;

	// Noti event maskType set
	private int notiMask = 0;

	private BroadcastReceiver registrationReceiver;

	// push value
	public static String regId = "";
	/**
	 * Values in use: 2 while GetDataTask waits for a token, 3 once updatePushState sees one, 1
	 * when there is none or waiting timed out; volatile because the worker loop reads it while the
	 * main thread writes it.
	 */
	volatile int pushState = 1;

	// static value
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000;

	/**
	 * Written by mdsiResponseHandler on the main thread and polled by GetDataTask's wait loops;
	 * volatile so those loops see each change.
	 */
	private volatile SiteState siteState = SiteState.None;

	// SiteState
	private enum SiteState {
		None, RegisterSite, OpenLive
	};

	/**
	 * mdsiResponseHandler
	 */
	private Handler mdsiResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NLog.d(TAG, "FragNotificationSetup mMDSIResponseHandler Handler_Type = %d", msg.what);
			String pStatus = "";

			// check for site
			if (msg.what == Handler_Type.SiteConnected.getIndex()) {
				siteState = SiteState.RegisterSite;
				pStatus = "RegisterSite";
			} else if (msg.what == Handler_Type.GetSiteInfo.getIndex() || msg.what == Handler_Type.GetChannelInfo.getIndex()) {
				siteState = SiteState.OpenLive;
				pStatus = "OpenLive";
			}
			// receive noti event's msk value
			else if (msg.what == Handler_Type.GetPushStatus.getIndex()) {
				dismissProgress();
				String currentRegID = (String) msg.obj;
				// A reply with a null or empty registration id means the device holds none for
				// this client, so every event bit is cleared.
				if (currentRegID != null && !currentRegID.equals("")) {
					notiMask = msg.arg1;
				} else {
					notiMask = 0;
				}
				refreshNotiState();
				return;
			} else if (msg.what == Handler_Type.OpenLiveSessionError.getIndex()) {
				dismissProgress();
				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				};
				DialogUtils.DialogOK(getActivity(), R.string.progress_disconnectedfinish, okClick);
				return;
			} else if (msg.what == Handler_Type.LiveDisconnected.getIndex()) {
				// Disconnects reported before live is open are ignored, so only a lost live
				// session ends the screen.
				if (siteState != SiteState.OpenLive) {
					return;
				}
				dismissProgress();
				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				};
				DialogUtils.DialogOK(getActivity(), R.string.progress_disconnectedfinish, okClick);
				return;
			} else {
				return;
			}
			NLog.d(TAG, "FragNotificationSetup mMDSIResponseHandler pStatus = " + pStatus);
		}
	};

	/**
	 * Rechecks regId every 2 s. Trace with no token: counts 1 to 10 each reschedule, the message
	 * carrying count 11 gives up and sets pushState to 1, about 20 s in all; a token found earlier
	 * resets the count and calls updatePushState.
	 */
	Handler regIdPollHandler = new Handler() {
		int checkCount = 1;

		@Override
		public void handleMessage(Message msg) {
			NLog.d(TAG, "i : " + checkCount + " regId : " + regId);

			if (checkCount <= 10) {
				if (regId.isEmpty()) {
					checkCount++;
					sendEmptyMessageDelayed(0, 2000);
				} else {
					checkCount = 1;
					updatePushState();
				}
			} else {
				checkCount = 1;
				pushState = 1;
			}
		}
	};

	// OnClickListener
	View.OnClickListener notiClickListener = new View.OnClickListener() {
		// Captured from notiMask when the listener is built and only seeds setMask for ids not
		// matched below; each toggle reads the current notiMask.
		int mask = notiMask;

		public void onClick(View v) {
			NLog.d(TAG, "FragNotificationSetup mOnClickListener setMask = %d", this.mask);
			int setMask = mask;

			// toggle the event bit of the clicked checkbox
			switch (v.getId()) {
			case R.id.cboxnotisensor:
				// XOR flips only this event's bit and leaves the others as they are, e.g. 0x03 ^
				// 0x02 gives 0x01.
				setMask = notiMask ^ NotiEventType.Sensor.getMask();
				break;
			case R.id.cboxnotimotion:
				setMask = notiMask ^ NotiEventType.Motion.getMask();
				break;
			case R.id.cboxnotivideoloss:
				setMask = notiMask ^ NotiEventType.VideoLoss.getMask();
				break;
			case R.id.cboxnotisystem:
				// Panic is flipped like the others; the checks then keep only the low three bits
				// when Panic was set before and Panic bits remain, or add all Panic bits when it
				// was clear and they are not all set.
				setMask = notiMask ^ NotiEventType.Panic.getMask();
				if ((notiMask & NotiEventType.Panic.getMask()) != 0x00) {
					if ((setMask & NotiEventType.Panic.getMask()) != 0x00) {
						setMask = setMask & 0x07;
						break;
					}
				} else {
					if ((setMask & NotiEventType.Panic.getMask()) != NotiEventType.Panic.getMask()) {
						setMask = setMask | NotiEventType.Panic.getMask();
					}
				}

				break;
			default:
				break;
			}
			mask = setMask;

			NLog.d(TAG, "setMask : " + setMask);
			// notiMask and the checkboxes change before the device confirms anything, and
			// refreshNotiState also writes the new value to the database.
			notiMask = setMask;
			refreshNotiState();
			NLog.d(TAG, "FragNotificationSetup SetNotiAsyncTask called.... setMask = %d", setMask);

			// Sends the mask to the device off the main thread, with a non-cancelable dialog shown
			// meanwhile.
			SetNotiTask setNotiAsyncTask = new SetNotiTask(setMask);
			setNotiAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * SetNotiAsyncTask
	 */
	private class SetNotiTask extends AsyncTask<Void, Void, Boolean> {
		int eventMask = 0;
		/**
		 * Separate from the fragment's progressDialog field, so dismissProgress never closes it;
		 * only this task's onPostExecute does.
		 */
		ProgressDialog progressDialog;

		public SetNotiTask(int setMask) {
			this.eventMask = setMask;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRtn = false;
			NLog.d(TAG, "FragNotificationSetup SetNotiAsyncTask -> nPushSetDevice");
			// Uses the static regId and the site name; the returned false is used by nothing other
			// than onPostExecute, which only closes the dialog.
			mdsiLib.nPushSetDevice(regId, eventMask, dvrInfo.DvrName);
			NLog.d(TAG, "regId = " + regId + " EventMask = " + eventMask);
			return bRtn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.waiting), getString(R.string.loading_wait), false, false);
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Needs initViews to have run and dvrInfo to be set. Each box shows whether its bit is set in
	 * notiMask, and the mask is then stored as a decimal string in dvrInfo.setNoti and the whole
	 * row rewritten.
	 */
	private void refreshNotiState() {

		if ((notiMask & NotiEventType.Sensor.getMask()) != 0x00) {
			sensorCheckBox.setChecked(true);
		} else {
			sensorCheckBox.setChecked(false);
		}

		if ((notiMask & NotiEventType.Motion.getMask()) != 0x00) {
			motionCheckBox.setChecked(true);
		} else {
			motionCheckBox.setChecked(false);
		}

		if ((notiMask & NotiEventType.VideoLoss.getMask()) != 0x00) {
			videoLossCheckBox.setChecked(true);
		} else {
			videoLossCheckBox.setChecked(false);
		}

		if ((notiMask & NotiEventType.Panic.getMask()) != 0x00) {
			systemCheckBox.setChecked(true);
		} else {
			systemCheckBox.setChecked(false);
		}

		// updateDB
		EncryptionDBManager encryptionDB = EncryptionDBManager.getInstance(getActivity());
		dvrInfo.setNoti = String.valueOf(notiMask);

		encryptionDB.updateDvrInfo(dvrInfo.pKey, dvrInfo.DvrType, dvrInfo.DvrName, dvrInfo.DvrIp, dvrInfo.DvrPort, dvrInfo.DvrId,
				dvrInfo.DvrPwd, dvrInfo.AutoLogin, dvrInfo.SetChannel, dvrInfo.isAddModify, dvrInfo.p2pContents, dvrInfo.setNoti,
				dvrInfo.DvrIpDp);

	}

	/*
	 * check Google Play services availability
	 */
	private boolean checkPlayServices() {
		// Returns false on any failure: a recoverable error shows the Play services dialog with
		// the request code, anything else finishes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			} else {
				System.out.println("this device is not supported.");
				getActivity().finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * start push token registration
	 */
	private void startRegistration() {
		if (checkPlayServices()) {
			// Start IntentService for registration.
			Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
			getActivity().startService(intent);
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 
	 * regIdBroadcastReceiver
	 */
	private void initRegistrationReceiver() {
		// Only REGISTRATION_COMPLETE changes state, storing the token extra in the static regId
		// that the poll handler and GetDataTask watch.
		registrationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (action.equals(QuickStartPreferences.REGISTRATION_READY)) {

					System.out.println("(FragNotificationSetup)FCM registerBroadcastReceiver ready calling...");

				} else if (action.equals(QuickStartPreferences.REGISTRATION_GENERATING)) {

					System.out.println("(FragNotificationSetup)FCM registerBroadcastReceiver generating calling...");

				} else if (action.equals(QuickStartPreferences.REGISTRATION_COMPLETE)) {

					System.out.println("(FragNotificationSetup)FCM registerBroadcastReceiver complete calling...");
					System.out.println("(FragNotificationSetup)FCM token = " + intent.getStringExtra("token"));

					regId = intent.getStringExtra("token");
				}
			}
		};
	}

	/**
	 * Start Async Task
	 */
	private void startGetData() {

		NLog.d(TAG, "FragNotificationSetup> resetConnect > GetDataAsyncTask");
		GetDataTask task = new GetDataTask();
		// The worker's wait loops check isCancelled, so cancelling this task ends them.
		new AsyncTaskCancelTimerTask(task, 10000, 1000, true).start();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * init
	 */
	private void initViews() {
		NLog.d(TAG, "FragNotificationSetup> setInit > regId = %s", regId);
		// All four boxes share notiClickListener, which tells them apart by view id.
		sensorCheckBox = (CheckBox) rootView.findViewById(R.id.cboxnotisensor);
		sensorCheckBox.setOnClickListener(notiClickListener);
		motionCheckBox = (CheckBox) rootView.findViewById(R.id.cboxnotimotion);
		motionCheckBox.setOnClickListener(notiClickListener);
		videoLossCheckBox = (CheckBox) rootView.findViewById(R.id.cboxnotivideoloss);
		videoLossCheckBox.setOnClickListener(notiClickListener);
		systemCheckBox = (CheckBox) rootView.findViewById(R.id.cboxnotisystem);
		systemCheckBox.setOnClickListener(notiClickListener);
	}

	/**
	 * init jni
	 */
	private void initJni() {
		// One library instance per fragment; onPause deletes it and sets the field back to null.
		if (mdsiLib == null) {
			NLog.d(TAG, "FragNotificationSetup> setJniInit > MDSILib.getNewInstance");
			mdsiLib = MDSILib.getNewInstance();
			mdsiLib.nInitMDSILib();
			MDSILib.setCallbackRegister();
		} else {
			NLog.e(TAG, "FragNotificationSetup> setJniInit > MDSILib is null");
		}

	}

	/**
	 * startGcm
	 */
	private void startGcm() {
		try {
			NLog.d(TAG, "FragNotificationSetup startGCM GCMRegistrar.checkDevice");
		} catch (Exception ex) {
			NLog.e(TAG, "This device can't use GCM");
		}

		if (regId.isEmpty()) {
		}

		// Holds GetDataTask's token wait loop until regIdPollHandler or the loop's own counter
		// moves pushState off 2.
		pushState = 2;
	}

	private void updatePushState() {
		// 3 only once a token has arrived; 1 ends the wait with no token.
		pushState = regId.isEmpty() ? 1 : 3;
	}

	/**
	 * GetDataAsyncTask
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRtn = false;
			NLog.d(TAG, "FragNotificationSetup GetDataAsyncTask getMDSIDvrModel : %s", dvrInfo.DvrType);
			// With no model id no connection is attempted, and the loop below then waits until the
			// task is cancelled.
			MDSIModelID modelID = Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);

			if (modelID != null) {

				// With AutoLogin "0" the trimmed password is encrypted by the library and sent
				// Base64-encoded; otherwise the stored password bytes are sent as they are.
				if (dvrInfo.AutoLogin.equals("0")) {
					byte[] encryptedPW = mdsiLib.nSendencryptionPW(dvrInfo.DvrPwd.trim(), dvrInfo.DvrPwd.trim().length());
					String encodedPW = Base64.encodeToString(encryptedPW, Base64.NO_WRAP);
					mdsiLib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, encodedPW.getBytes(),
							2, 0);
				} else {
					mdsiLib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId,
							dvrInfo.DvrPwd.getBytes(), 2, 0);
				}
			}

			// wait for site
			while (siteState != SiteState.RegisterSite) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isCancelled()) {
					break;
				}
			}

			// open live
			if (siteState == SiteState.RegisterSite) {
				mdsiLib.nOpenLive(0);

				// wait for site state
				while (siteState != SiteState.OpenLive) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (isCancelled()) {
						break;
					}
				}

				// goto regKey
				String currentRegId = regId;
				int k = 0;

				/* Start : GCM signin */
				if (currentRegId == null || currentRegId.equals("")) {
					// Trace: startGcm sets 2, then each second k climbs to 10 and the eleventh
					// pass sets 1, so the wait ends after about 11 s unless the poll handler sets
					// 3 first.
					pushState = 1;
					startGcm();
					regIdPollHandler.sendEmptyMessage(0);

					while (pushState == 2) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (k < 10) {
							k++;
						} else {
							pushState = 1;
						}
					}
				}
				/* End : GCM signin */

				if (siteState == SiteState.OpenLive && !regId.equals("")) {
					mdsiLib.nPushQueryStatus(regId);
					if (isCancelled()) {
						return bRtn;
					}
					bRtn = true;
				}
			}
			return bRtn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			NLog.e(TAG, "GetDataAsyncTask onCancelled !!");
			// Ends the dialog when the task is cancelled, since no GetPushStatus reply will come
			// to close it.
			dismissProgress();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// Stored in the fragment field, so GetPushStatus, OpenLiveSessionError,
			// LiveDisconnected and cancellation can all close it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.connecting));
			progressDialog.setMessage(getString(R.string.progress_dataloadingwait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissProgress();
					// cancel(true) interrupts the worker; the sleeps catch the interruption and
					// the loops then see isCancelled.
					GetDataTask.this.cancel(true);

					siteState = SiteState.None;
					getActivity().finish();
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// regIdBroadcastReceiver
		initRegistrationReceiver();
		// One receiver is registered once per action, and the single unregisterReceiver in
		// onDestroy removes all three registrations.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,
				new IntentFilter(QuickStartPreferences.REGISTRATION_READY));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,
				new IntentFilter(QuickStartPreferences.REGISTRATION_GENERATING));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver,
				new IntentFilter(QuickStartPreferences.REGISTRATION_COMPLETE));

		// start gcm
		if (regId.equals("")) {
			startRegistration();
		}

		// Views
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get Arguments
		Bundle bundle = getArguments();
		if (bundle != null) {
			// refreshNotiState and both tasks use dvrInfo without a null check, so the argument
			// must be present.
			dvrInfo = (DvrInfo) bundle.getSerializable("DvrInfo");
			NLog.d(TAG, "FragNotificationSetup onCreate > getArguments > dvrInfo : %s", dvrInfo);
		} else {
			NLog.e(TAG, "FragNotificationSetup > onCreate > getArguments is null !");
		}

		// Jni
		initJni();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pushsetup, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(registrationReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the library from delivering callbacks to this fragment.
		if (mdsiLib != null) {
			mdsiLib.setReadyFragment(false);
		}

		if (mdsiLib == null) {
			NLog.e(TAG, "FragNotificationSetup onDestroy libMdsi is null!!");
			return;
		}

		NLog.d(TAG, "FragNotificationSetup onDestroy");

		mdsiLib.clearAlarmList();
		// Steps the state down OpenLive to RegisterSite to None, so whatever state it started in,
		// a live session is closed first and the site is then disconnected and the instance
		// deleted.
		if (siteState == SiteState.OpenLive) {
			mdsiLib.nCloseLive();
			siteState = SiteState.RegisterSite;
		}

		if (siteState == SiteState.RegisterSite) {
			siteState = SiteState.None;
		}

		if (siteState == SiteState.None) {
			mdsiLib.nDisconnectSite();
			MDSILib.live_deleteInstance();
			mdsiLib = null;
		}

		// The screen never outlives a pause, because the connection has just been torn down.
		getActivity().finish();

	}

	@Override
	public void onResume() {
		super.onResume();

		// mdsi callback handler set
		if (mdsiLib != null) {
			mdsiLib.setResponseHandler(mdsiResponseHandler);
			mdsiLib.setReadyFragment(true); // for callback select
		}

		// get data from server
		startGetData();
	}
}
