/*
 * Shows the detail screen for one saved DVR and launches that DVR's other screens. onCreate takes
 * the DvrInfo from the intent and keeps its pKey, onResume reloads the record from
 * EncryptionDBManager by that key, and getFragment builds a FragDvrDetail given the DvrInfo and a
 * callback. Soft-bar clicks open live view, search or setup, while the fragment's callback opens
 * the alarm list or notification setup. Each of these first checks Properties.m_bGDAFDADeviceCheck
 * and, if it is set, shows a failure dialog that finishes the screen. Otherwise it launches at
 * once when AutoLogin is "1", or first asks for a password, which is written into DvrInfo.DvrPwd
 * before the next screen starts.
 */
package com.jalroria.hellocctvp1.dvrlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragDvrDetail;
import com.jalroria.hellocctvp1.live.LivePlayerFour;
import com.jalroria.hellocctvp1.notification.NotificationSetup;
import com.jalroria.hellocctvp1.search.SearchCalendar;
import com.jalroria.hellocctvp1.setup.SetupControl;

public class DvrDetail extends ParentFragActivity
{
	// variables

	private static final String LOG_TAG = "DvrDetail";

	/**
	 * Set by getFragment. The live-view path reads the stream and P2P choices from it, so it must
	 * exist before such a click.
	 */
	private FragDvrDetail fragment = null;

	private DvrInfo dvrInfo = null;

	/**
	 * Key that onResume uses to reload this DVR's record; it is taken from the intent's DvrInfo.
	 */
	private String primaryKey = "";

	private Activity activity = null;

	// common lifecycle methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Properties.setAppNormalFinish(true);

		activity = this;

		Intent intent = getIntent();

		if (intent != null) {
			// dvrInfo and primaryKey are set before super.onCreate, so they are in place if the
			// base class builds the title bar or fragment during that call.
			dvrInfo = (DvrInfo)intent.getSerializableExtra("DvrInfo");
			primaryKey = dvrInfo.pKey;
			NLog.d(LOG_TAG, "DvrDetail onCreate > getIntent > dvrInfo : %s, dvrPrimarykey = %s", dvrInfo, primaryKey);
		}
		else
			NLog.e(LOG_TAG, "DvrDetail onCreate > getIntent is null !");

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initActivity() {
		NLog.d(LOG_TAG, "DvrDetail initActivity");

		// Title bar with only the back button enabled; mClickListener handles its clicks.
		setTitleBar(R.string.dvrdetail_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, mClickListener);
		// The Setup soft button is shown only when the model supports setup; passing UNUSE_BUTTON
		// leaves it out.
		MDSILib.MDSIModelID id = Utils.getMDSIDvrModel(this, dvrInfo.DvrType);
		// The model is looked up from the DVR's type; live and search are always offered.
		setSoftBar(R.drawable.softbar_live_nor, R.drawable.softbar_search_nor, id.getSetup() ? R.drawable.softbar_setup_nor : UNUSE_BUTTON, mSoftClickListener);
	}

	@Override
	protected void onResume() {

		super.onResume();

		NLog.e(LOG_TAG, "DvrDetail onResume");

		// Each return to this screen replaces dvrInfo with the record stored under primaryKey.
		// Later launches therefore send the stored values, not the intent's copy or a password
		// typed into an earlier popup.
		EncryptionDBManager dbManager = EncryptionDBManager.getInstance(DvrDetail.this);
		dvrInfo = null;
		dvrInfo = dbManager.getDvrInfo(primaryKey);
		Properties.setAppNormalFinish(true);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The back key finishes the screen, and the event is still passed on to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, msg);
	}

	// local functions

	protected OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only the back button's id is acted on; any other id is ignored.
			switch (v.getId()) {
				case R.id.titlebtnback:
					finish();
					break;
			}
		}
	};

	/**
	 * Handles the soft-bar buttons. Every branch ends in either an immediate startActivity or a
	 * password popup whose Connect button does the same launch.
	 */
	protected OnClickListener mSoftClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// While this flag is set, no screen is opened. An OK dialog reports the connection
			// failure, and pressing OK finishes this activity.
			if(Properties.m_bGDAFDADeviceCheck)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						};
						DialogUtils.DialogOK(DvrDetail.this, R.string.progress_connectopenfail, callback);
					}
				});
			}
			else
			{
				// The model is looked up again on each click from the current DvrType, so a record
				// reloaded in onResume with another type takes effect.
				final MDSILib.MDSIModelID model = Utils.getMDSIDvrModel(DvrDetail.this, dvrInfo.DvrType);

				// The soft-bar buttons are told apart by their id minus 0x4000: 0 opens live view,
				// 1 opens search and 2 opens setup. Any other result matches no case and does
				// nothing.
				switch (v.getId() - 0x4000) {
					// AutoLogin equal to "1" opens LivePlayerFour at once with the stored DvrInfo.
					// Any other value shows the password popup first.
					case 0:
						//Connect
						if (dvrInfo.AutoLogin.equals("1")) {
							NLog.d(LOG_TAG, "DVRDetail > mSoftClickListener > LivePlayerFour Call mDVRInfo = %s", dvrInfo);
							Intent intent = new Intent(DvrDetail.this, LivePlayerFour.class);
							intent.putExtra("DvrInfo", dvrInfo);
							// Extras are added only for models that support them. SelStream and
							// SelP2P carry the fragment's current selection and are absent for
							// other models.
							if (model.getSubStream()) {
								intent.putExtra("SelStream", fragment.getSelectStream());
								Utils.dLog(LOG_TAG, "SelectStream() = " + fragment.getSelectStream());
							}
							if (model.getP2PService()) {
								intent.putExtra("SelP2P", fragment.getSelectP2P());
								Utils.dLog(LOG_TAG, "SelectP2P = " + fragment.getSelectP2P());
							}
							startActivity(intent);
						}
						else {
							// The password popup is built fresh on each click, so nothing typed
							// earlier is kept in it.
							final Dialog dialog = new Dialog(DvrDetail.this);
							// FEATURE_NO_TITLE must be requested before setContentView, because
							// Android rejects window features once content has been set.
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							// A transparent window background lets the popup layout draw its own
							// frame.
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_input_popup);
							// Touching outside the popup closes it without launching anything, the
							// same as Cancel.
							dialog.setCanceledOnTouchOutside(true);

							final EditText inputField = (EditText)dialog.findViewById(R.id.etuserpwd);
							// Forces the soft keyboard open while the password field has focus.
							inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if(hasFocus)
										dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}

							});

							OnClickListener mYesClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {

									// The typed text replaces DvrPwd on the in-memory dvrInfo and
									// travels in the intent. Nothing here writes it back to the
									// database.
									String  pwd = inputField.getText().toString();

									dvrInfo.DvrPwd = pwd;
									dialog.dismiss();
									Intent intent = new Intent(DvrDetail.this, LivePlayerFour.class);
									intent.putExtra("DvrInfo", dvrInfo);
									if (model.getSubStream()) {
										intent.putExtra("SelStream", fragment.getSelectStream());
										Utils.dLog(LOG_TAG, "SelectStream() = " + fragment.getSelectStream());
									}
									if (model.getP2PService()) {
										intent.putExtra("SelP2P", fragment.getSelectP2P());
										Utils.dLog(LOG_TAG, "SelectP2P = " + fragment.getSelectP2P());
									}
									startActivity(intent);
								}
							};

							// Cancel only closes the popup and leaves dvrInfo unchanged.
							OnClickListener mNoClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							};

							// Both buttons come from custom_input_popup, so that layout must
							// contain btnConnect, btnCancel and etuserpwd.
							dialog.findViewById(R.id.btnConnect).setOnClickListener(mYesClickListener);
							dialog.findViewById(R.id.btnCancel).setOnClickListener(mNoClickListener);

							dialog.show();
							// Focus is requested after show, so the focus listener above opens the
							// keyboard for the visible popup.
							inputField.requestFocus();
						}
						break;
					//Search
					case 1:
						// Search sends only the DvrInfo; the stream and P2P extras belong to live
						// view.
						if (dvrInfo.AutoLogin.equals("1")) {
							NLog.d(LOG_TAG, "DVRDetail > mSoftClickListener > SearchCalendar Call mDVRInfo = %s", dvrInfo);
							Intent intent = new Intent(DvrDetail.this, SearchCalendar.class);
							intent.putExtra("DvrInfo", dvrInfo);
							startActivity(intent);
						}
						else {
							// Same password popup as live view, but Connect leads to
							// SearchCalendar.
							final Dialog dialog = new Dialog(DvrDetail.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_input_popup);
							dialog.setCanceledOnTouchOutside(true);

							final EditText inputField = (EditText)dialog.findViewById(R.id.etuserpwd);
							inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if(hasFocus)
										dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}

							});

							OnClickListener mYesClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {

									String  pwd = inputField.getText().toString();

									// The password is set on the field dvrInfo before
									// SearchCalendar starts, so the new screen receives it in the
									// intent.
									dvrInfo.DvrPwd = pwd;
									dialog.dismiss();
									NLog.d(LOG_TAG, "DVRDetail > mSoftClickListener > mYesClickListener > SearchCalendar Call mDVRInfo = %s", dvrInfo);
									Intent intent = new Intent(DvrDetail.this, SearchCalendar.class);
									intent.putExtra("DvrInfo", dvrInfo);
									startActivity(intent);
								}
							};

							OnClickListener mNoClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							};

							dialog.findViewById(R.id.btnConnect).setOnClickListener(mYesClickListener);
							dialog.findViewById(R.id.btnCancel).setOnClickListener(mNoClickListener);

							dialog.show();
							inputField.requestFocus();
						}
						break;
					//Setup
					case 2:
						// Setup is reachable only when initActivity showed the Setup button, which
						// happens when the model reports getSetup as true.
						if (dvrInfo.AutoLogin.equals("1")) {
							NLog.d(LOG_TAG, "DVRDetail > mSoftClickListener > SetupControl Call mDVRInfo = %s", dvrInfo);
							Intent intent = new Intent(DvrDetail.this, SetupControl.class);
							intent.putExtra("DvrInfo", dvrInfo);
							startActivity(intent);
						}
						else {
							// Same popup again, this time leading to SetupControl.
							final Dialog dialog = new Dialog(DvrDetail.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_input_popup);
							dialog.setCanceledOnTouchOutside(true);

							final EditText inputField = (EditText)dialog.findViewById(R.id.etuserpwd);
							inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if(hasFocus)
										dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}

							});

							OnClickListener mYesClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {
									String  pwd = inputField.getText().toString();

									// The password entered here stays on dvrInfo for later
									// launches from this screen until onResume reloads the record.
									dvrInfo.DvrPwd = pwd;
									dialog.dismiss();
									NLog.d(LOG_TAG, "DVRDetail > mSoftClickListener > SetupControl Call mDVRInfo = %s", dvrInfo);
									Intent intent = new Intent(DvrDetail.this, SetupControl.class);
									intent.putExtra("DvrInfo", dvrInfo);
									startActivity(intent);
								}
							};

							OnClickListener mNoClickListener = new OnClickListener()
							{
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							};

							dialog.findViewById(R.id.btnConnect).setOnClickListener(mYesClickListener);
							dialog.findViewById(R.id.btnCancel).setOnClickListener(mNoClickListener);

							dialog.show();
							inputField.requestFocus();
						}
						break;

				}
			}
		}
	};

	@Override
	protected Fragment getFragment(int type) {

		// Type 1 builds a new FragDvrDetail on each call with the current dvrInfo. Other types
		// return whatever fragment is already held, which may be null.
		if (type == 1) {
			fragment = new FragDvrDetail();
			NLog.d(LOG_TAG, "getFragment > FragDvrDetail > dvrInfo : %s", dvrInfo);
			Bundle arg = new Bundle();
			arg.putSerializable("DvrInfo", dvrInfo);

			fragment.setArguments(arg);
			// Connects the fragment's alarm and notification buttons to mDVRDetailCallback below.
			fragment.setCallback(mDVRDetailCallback);
		}
		return fragment;
	}

	@Override
	protected void closeFragment() {

		// The fragment is removed in its own transaction and the back stack is popped.
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().remove(fragment).commit();
			fragmentManager.popBackStack();
		}
		// The field is cleared even when it was already null.
		fragment = null;
		NLog.d(LOG_TAG, "closeFragment FragDvrDetail called..");
	}

	//callback
	protected FragDvrDetail.DvrDetailCallback mDVRDetailCallback = new FragDvrDetail.DvrDetailCallback() {

		// Runs when the fragment asks for the alarm list. It follows the same flag check and
		// AutoLogin rule as the soft-bar buttons.
		@Override
		public void btnAlarmCb() {
			// Same failure path as the soft bar: the OK dialog finishes this activity instead of
			// opening the alarm list.
			if(Properties.m_bGDAFDADeviceCheck)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						};
						DialogUtils.DialogOK(DvrDetail.this, R.string.progress_connectopenfail, callback);
					}
				});
			}
			else
			{
				// AlarmList is opened by its full class name and receives the current dvrInfo,
				// which it reads in its own onCreate.
				if (dvrInfo.AutoLogin.equals("1")) {
					NLog.d(LOG_TAG, "FragDvrDetail.DvrDetailCallback > btnAlarmCb > AlarmList Call = %s", dvrInfo);

					Intent intent = new Intent(DvrDetail.this, com.jalroria.hellocctvp1.alarm.AlarmList.class);
					intent.putExtra("DvrInfo", dvrInfo);
					startActivity(intent);
				}
				else {
					// Password popup with the same layout and behaviour as the soft-bar ones.
					final Dialog dialog = new Dialog(DvrDetail.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					dialog.setContentView(R.layout.custom_input_popup);
					dialog.setCanceledOnTouchOutside(true);

					final EditText inputField = (EditText)dialog.findViewById(R.id.etuserpwd);
					inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus)
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}

					});

					OnClickListener mYesClickListener = new OnClickListener()
					{
						@Override
						public void onClick(View v) {

							String  pwd = inputField.getText().toString();

							// The entered password is applied before AlarmList starts, so the
							// alarm screen gets it through the DvrInfo extra.
							dvrInfo.DvrPwd = pwd;
							dialog.dismiss();
							NLog.d(LOG_TAG, "FragDvrDetail.DvrDetailCallback > btnAlarmCb > AlarmList Call = %s", dvrInfo);

							Intent intent = new Intent(DvrDetail.this, com.jalroria.hellocctvp1.alarm.AlarmList.class);
							intent.putExtra("DvrInfo", dvrInfo);
							startActivity(intent);
						}
					};

					OnClickListener mNoClickListener = new OnClickListener()
					{
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					};

					dialog.findViewById(R.id.btnConnect).setOnClickListener(mYesClickListener);
					dialog.findViewById(R.id.btnCancel).setOnClickListener(mNoClickListener);

					dialog.show();
					inputField.requestFocus();
				}
			}
		}

		// Runs when the fragment asks for notification setup, with the same checks as the alarm
		// path.
		@Override
		public void btnNotificationCb() {
			if(Properties.m_bGDAFDADeviceCheck)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						};
						DialogUtils.DialogOK(DvrDetail.this, R.string.progress_connectopenfail, callback);
					}
				});
			}
			else
			{
				// AutoLogin "1" opens NotificationSetup at once; any other value asks for the
				// password first.
				if (dvrInfo.AutoLogin.equals("1")) {
					NLog.d(LOG_TAG, "FragDvrDetail > DvrDetailCallback > btnNotificationCb > NotificationSetup Call = %s", dvrInfo);

					Intent intent = new Intent(DvrDetail.this, NotificationSetup.class);
					intent.putExtra("DvrInfo", dvrInfo);
					startActivity(intent);
				}
				else {
					// The popup is rebuilt on each request; its views are found within the dialog,
					// not within the activity.
					final Dialog dialog = new Dialog(DvrDetail.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					dialog.setContentView(R.layout.custom_input_popup);
					dialog.setCanceledOnTouchOutside(true);

					final EditText inputField = (EditText)dialog.findViewById(R.id.etuserpwd);
					inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus)
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}

					});


					OnClickListener mYesClickListener = new OnClickListener()
					{
						@Override
						public void onClick(View v) {

							String  pwd = inputField.getText().toString();

							// NotificationSetup gets the typed password inside the DvrInfo extra.
							dvrInfo.DvrPwd = pwd;
							dialog.dismiss();
							NLog.d(LOG_TAG, "FragDvrDetail.DvrDetailCallback > btnNotificationCb.mYesClickListener > NotificationSetup Call = %s", dvrInfo);

							Intent intent = new Intent(DvrDetail.this, NotificationSetup.class);
							intent.putExtra("DvrInfo", dvrInfo);
							startActivity(intent);
						}
					};

					OnClickListener mNoClickListener = new OnClickListener()
					{
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					};

					// Without these two listeners the popup's buttons would do nothing, and only
					// an outside touch could close it.
					dialog.findViewById(R.id.btnConnect).setOnClickListener(mYesClickListener);
					dialog.findViewById(R.id.btnCancel).setOnClickListener(mNoClickListener);

					dialog.show();
					inputField.requestFocus();
				}
			}
		}
	};

	private void showExitDialog(int messageRes) {

		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.finishAffinity(activity);
				System.runFinalizersOnExit(true);
				System.exit(0);
			}
		};
		DialogUtils.DialogYesNo(this, R.string.end, messageRes, callback, null);

	}
}
