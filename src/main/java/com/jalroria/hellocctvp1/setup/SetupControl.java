package com.jalroria.hellocctvp1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.PriorityAsyncTask;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.common.custom.Custom_ImageView;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;

import java.lang.ref.WeakReference;

public class SetupControl extends Activity {

	private static final String TAG = "SetupControl";
	private Custom_ImageView imageView; // 수신한 Setup Image rendering 그려주는 Content

	private static enum ConnectStatus {
		None, RegisterSite, OpenSetup
	};

	private MDSILib	mdsiLib	= null;
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	private AsyncTask<Void, Void, Void>	 registerTask = null;

	private ProgressDialog	progressDialog = null;

	private Bitmap setupBitmap = null;
	private DvrInfo dvrInfo = null;
	private Matrix bitmapMatrix = null;
	private boolean ready = true;
	private boolean sessionOpen = false;

	// OnTouchEvent 값 변수,
	private float touchX = 0;
	private float touchY = 0;
	private float scaleX = 0;
	private float scaleY = 0;
	
	/**
	 * Constant that is not read anywhere in this class.
	 */
	private final int mode = 1;
	private ConnectStatus connectStatus = ConnectStatus.None;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 화면을 풀스크린 화면으로 전환한다.
		setContentView(R.layout.setupcontrol);

		Intent intent = getIntent();

		if (intent != null) {
			dvrInfo = (DvrInfo)intent.getSerializableExtra("DvrInfo");
			NLog.d(TAG, "SetupControl onCreate > getIntent > dvrInfo : %s", dvrInfo);
		} else {
			NLog.e(TAG, "SetupControl onCreate > getIntent is null !");
		}
		
		// Always true in onCreate, since the field starts null. Each activity instance creates and
		// initialises its own library instance.
		if (mdsiLib == null) {
			NLog.d(TAG, "SetupControl onCreate > MDSILib.getNewInstance >  nInitMDSILib is called !");
			mdsiLib = MDSILib.getNewInstance();
			mdsiLib.nInitMDSILib(); 
			MDSILib.setCallbackRegister();
		}
		
		bindImageView();
	}

	@Override
	protected void onDestroy() {
		NLog.d(TAG, "SetupControl onDestroy pStatus = " + connectStatus);

			// A pause finishes the activity, even while the connecting dialog still shows.
			dismissProgressDialog();

			// Bitmap Recycle
			if (setupBitmap != null) {
				setupBitmap.recycle();
				setupBitmap = null;
			}			

			// Teardown steps down in order: OpenSetup closes the setup session, then falls through
			// to RegisterSite, then to None, which disconnects and deletes the library instance.
			// Each step depends on the one before it having reset the status.
			if (connectStatus == ConnectStatus.OpenSetup) {
				if (mdsiLib != null) {
					mdsiLib.nCloseSetup();
				} else {
					NLog.e(TAG, "SetupControl onDestroy nCloseLive is fail");
				}
				connectStatus = ConnectStatus.RegisterSite;
				NLog.d(TAG, "SetupControl onDestroy nCloseLive->  Connect_Status.RegisterSite");

			}

			if (connectStatus == ConnectStatus.RegisterSite) {
				connectStatus = ConnectStatus.None;
				NLog.d(TAG, "SetupControl onDestroy   Connect_Status.None");

			}
			if (connectStatus == ConnectStatus.None) {
				if (mdsiLib != null) {
					mdsiLib.nDisconnectSite();
					MDSILib.live_deleteInstance();
					mdsiLib = null;

					NLog.d(TAG, "SetupControl onDestroy  libMdsi.nUnInitMDSILib  called!");
				} else {
					NLog.e(TAG, "SetupControl onDestroy nUnInitMDSILib is fail");
				}

			}
	
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 홈버튼 ,백버튼 처리 동작을 OnDestroy 에서 처리도록 하기 위해  finish() 함수 호출
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The library is disconnected on every pause, and the activity finishes. Setup never
		// survives going to the background; onDestroy then closes the setup session and deletes
		// the library instance.
		if(mdsiLib != null){
			mdsiLib.setReadyFragment(false);
			mdsiLib.nDisconnectSite();
		}
		
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		NLog.e(TAG, "SetupControl onResume");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 화면이 꺼짐을 방지한다.

		// mdsiLib is dropped only in onDestroy, so it is set here. On a first start the handler is
		// attached before registration begins.
		if (mdsiLib != null) {
			NLog.d(TAG, "SetupControl onResume > MDSILib.setResponseHandler & setReadyFragment called !");
			mdsiLib.setResponseHandler(responseHandler);
			mdsiLib.setReadyFragment(true);		
			
		}
		
		NLog.e(TAG, "SetupControl mMDSIResponseAsyncTask (RegisterSiteAsyncTask) called!");
		// A new registration task starts on every resume. It shows the progress dialog before it
		// connects.
		registerTask = new RegisterSiteTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);

	}

	// Imageview 에 TouchEventListener 추가
	public Custom_ImageView.CustomImageViewCallback mSetupCaptureCallback = new Custom_ImageView.CustomImageViewCallback() {

		@Override
		public void touchPoint(float x, float y) {
						
			int posX = (int)x;
			int posY = (int)y;
			
			NLog.e(TAG, "SetupControl mSetupCaptureCallback posX = " + posX + " posY = " + posY);
			// Touch coordinates are truncated to int and passed straight to the library. mdsiLib
			// becomes null in onDestroy, so a touch arriving after that would hit a null
			// reference.
			mdsiLib.nSetupClick(posX, posY);

		}
	};
	
	
	private void bindImageView() {
		imageView = (Custom_ImageView)findViewById(R.id.ivSetupView);
		imageView.setCallback(mSetupCaptureCallback);
	}

	// Site 등록 작업이 진행 중이면 취소한다.
	private void cancelRegisterTask() {
		// The task is asked to stop with interruption allowed. Any connect call already in
		// progress in the library is not undone by this.
		if (registerTask != null) {
			registerTask.cancel(true);
			registerTask = null;
		}
	}

	// Fragment 에서 Callback Message 응답결과를 전달 받는 Thread Handler (UI Thread)
	private static class ResponseHandler extends Handler {

		// Activity 누수를 막기 위해 WeakReference 로 참조한다.
		private final WeakReference<SetupControl> activityRef;

		public ResponseHandler(SetupControl activity) {
			activityRef = new WeakReference<SetupControl>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			SetupControl activity = activityRef.get();
			if(activity != null){
				activity.handleResponse(msg);
			}
		}
	}
	


	private void handleResponse(Message msg) {

		NLog.d(TAG, "SetupControl mMDSIResponseHandler Handler_Type = %d", msg.what);

		if (msg.what == MDSILib.Handler_Type.SiteConnected.getIndex()) {

			// nOpenSetup is requested only while a registration is in progress, i.e. the status is
			// not None.
			if (connectStatus != ConnectStatus.None) {
				if (mdsiLib != null) {
					mdsiLib.nOpenSetup();
				} else {
					NLog.e(TAG, "SetupControl mMDSIResponseHandler  libMdsi.nOpenSetup is fail !");
				}				
			}
			
		} else if (msg.what == MDSILib.Handler_Type.GetSetupSize.getIndex()) {
			dismissProgressDialog();
			if (connectStatus != ConnectStatus.None) {
				// Setup 크기를 수신하면 Bitmap 을 새로 생성한다.
				if (setupBitmap != null) {
					setupBitmap.recycle();
					setupBitmap = null;
				}
				// A zero or negative size leaves setupBitmap null. Image patches are then ignored
				// until a valid size arrives.
				if (msg.arg1 > 0 && msg.arg2 > 0) {
					setupBitmap = Bitmap.createBitmap(msg.arg1, msg.arg2, Bitmap.Config.ARGB_8888);
				} else {
					NLog.e(TAG, "SetupControl GetSetupSize invalid size width = " + msg.arg1 + " height = " + msg.arg2);
				}
			}

		} else if (msg.what == MDSILib.Handler_Type.GetSetupImage.getIndex()) {

			byte[] buffer = null;
			buffer = (byte[]) msg.obj;

			int x = msg.arg1;
			int y = msg.arg2;

			if (setupBitmap != null && buffer != null) {
				Bitmap newImg = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

				if (newImg != null) {
					int imgWidth = newImg.getWidth();
					int imgHeight = newImg.getHeight();

					// The patch must fit inside the current bitmap. For a 640x480 bitmap and a
					// 100x50 patch, x may be 0..540 and y 0..430. A patch outside that range is
					// dropped instead of letting setPixels throw.
					if (x >= 0 && y >= 0 && x <= setupBitmap.getWidth() - imgWidth && y <= setupBitmap.getHeight() - imgHeight) {
						int[] imgBuffer = null;
						imgBuffer = new int[imgWidth * imgHeight];
						newImg.getPixels(imgBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);

						// 0xFFFF00FF - Magenta ->> 0xFF000000 - Black 로 색상 교정
						replacePixelColor(imgBuffer, 0xFFFF00FF, 0xFF000000);

						setupBitmap.setPixels(imgBuffer, 0, imgWidth, x, y, imgWidth, imgHeight);
					} else {
						NLog.e(TAG, "SetupControl GetSetupImage out of range x = " + x + " y = " + y);
					}
				} else {
					NLog.e(TAG, "SetupControl GetSetupImage decode fail");
				}
			}

			// This runs even when the patch was dropped or no bitmap exists yet. A null bitmap
			// simply leaves the view empty.
			imageView.setImageBitmap(setupBitmap);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);

			// Only the first setup image moves the status to OpenSetup, whether or not it was
			// drawn. From then on onDestroy calls nCloseSetup, a dropped session shows the
			// disconnected notice, and user disconnects close silently.
			connectStatus = ConnectStatus.OpenSetup;

		} else if ((msg.what == MDSILib.Handler_Type.OpenSetupSessionError.getIndex()) || (msg.what == MDSILib.Handler_Type.SetupDisconnectedByUser.getIndex() && connectStatus != ConnectStatus.OpenSetup)) {
			dismissProgressDialog();

			cancelRegisterTask();

			DialogUtils.DialogOK(this, R.string.progress_connectopenfail, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupControl.this.finish();
				}

			});

		} else if (msg.what == MDSILib.Handler_Type.SetupDisconnected.getIndex() && connectStatus != ConnectStatus.OpenSetup) {
			dismissProgressDialog();
			
			cancelRegisterTask();

			DialogUtils.DialogOK(this, R.string.progress_connectopenfail, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupControl.this.finish();
				}

			});
			
		} else if (msg.what == MDSILib.Handler_Type.SetupDisconnected.getIndex() && connectStatus == ConnectStatus.OpenSetup) {

			dismissProgressDialog();

			cancelRegisterTask();
			DialogUtils.DialogOK(this, R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupControl.this.finish();
				}

			});
			
		} else if (msg.what == MDSILib.Handler_Type.SetupDisconnectedByUser.getIndex() && connectStatus == ConnectStatus.OpenSetup) {

			dismissProgressDialog();
			cancelRegisterTask();
			
			finish();
			
		} else if (msg.what == MDSILib.Handler_Type.NetworkConnectError.getIndex()) {
			dismissProgressDialog();

			DialogUtils.DialogOK(this, R.string.progress_connectopenfail, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupControl.this.finish();
				}

			});			
		}
	}

	private class RegisterSiteTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread but reads and writes connectStatus without synchronization.
			// The library is read once, as onDestroy may drop it meanwhile; once it is gone nothing
			// connects. If the model ID is unknown, nothing connects and the progress dialog stays
			// until it is cancelled.
			MDSILib.MDSIModelID modelID = Utils.getMDSIDvrModel(SetupControl.this, dvrInfo.DvrType);
			MDSILib lib = mdsiLib;
			if (modelID != null && lib != null) {
				connectStatus = ConnectStatus.RegisterSite;
				NLog.d(TAG, "SetupControl RegisterSiteAsyncTask > doInBackground > dvrInfo : %s", dvrInfo);
				// When AutoLogin is "0", the trimmed password is passed through nSendencryptionPW
				// and Base64-encoded without line breaks. Otherwise the raw password bytes are
				// sent.
				if(dvrInfo.AutoLogin.equals("0")){
					// PW 를 암호화한 뒤 Base64 로 인코딩하여 전송
					String encrypt_pwd = Base64.encodeToString(lib.nSendencryptionPW(dvrInfo.DvrPwd.trim(), dvrInfo.DvrPwd.trim().length()),Base64.NO_WRAP);
					lib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, encrypt_pwd.getBytes(), 2, 0);
				}
				else{
					lib.nConnectSite2(modelID.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, dvrInfo.DvrPwd.getBytes(), 2, 0);
				}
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

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(SetupControl.this);
			progressDialog.setTitle(getString(R.string.connecting));
			progressDialog.setMessage(getString(R.string.progress_connectingwait));
			// The dialog can be dismissed with the back key but not by tapping outside. Both the
			// Cancel button and cancelling mark the status None and finish the activity.
			progressDialog.setCanceledOnTouchOutside(false); // popup 창 외부 클릭시 닫히지 않음
			progressDialog.setIndeterminate(false); // 로딩수치를 %로 표시
			progressDialog.setCancelable(true);
			progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissProgressDialog();
					connectStatus = ConnectStatus.None;
					SetupControl.this.finish();
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					connectStatus = ConnectStatus.None;
					SetupControl.this.finish();
				}
			});
			progressDialog.show();

			super.onPreExecute();
		}
	}

	private void replacePixelColor(int[] buffer, int from, int to)
	{
		for(int i = 0; i < buffer.length; i++)
		{
			if(buffer[i] == from)
			{
				buffer[i] = to;
			}
		}
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
