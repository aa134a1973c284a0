/*
 * Hosts FragNotificationSetup for one DVR. It takes the DvrInfo from the intent's "DvrInfo" extra
 * in onCreate and passes it to the fragment as an argument of the same name. Both the title bar
 * back button and the back key close the activity.
 */
package com.jalroria.hellocctvp1.notification;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragNotificationSetup;

public class NotificationSetup extends ParentFragActivity {

	private static final String logTag = "NotificationSetup";
	
	/**
	 * Set by getFragment and cleared by closeFragment, which removes it only when it is non-null.
	 */
	private Fragment fragment;
	private final int requestId = 11;
	
	private boolean initialized = false;
	private boolean resumed = false;
	
	private DvrInfo dvrInfo = null;
	
	/**
	 *  event > titleBarListener >onClick
	 */
	private View.OnClickListener titleBarListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			switch(view.getId()) {
			case R.id.titlebtnback :
				finish();
				break;
			}
		}
	};
	
	@Override
	protected Fragment getFragment(int index) {
		
		// Reset first so any index other than 1 returns null.
		fragment = null;
		
		if(index == 1) {
			fragment = new FragNotificationSetup();
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("DvrInfo", dvrInfo);	// dvrInfo를 :: 인자로 전달
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}

	@Override
	protected void closeFragment() {
		
		if(fragment != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(fragment).commit();
			fm.popBackStack();
		}
		
		fragment = null;
		NLog.d(logTag, "closeFragment FragNotificationSetup called..");
	}

	@Override
	protected void initActivity() {
		NLog.d(logTag, "NotificationSetup > initActivity called!");
		
		// Only the first title button is used, and it goes to titleBarListener.
		setTitleBar(R.string.notisetup_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, titleBarListener);
		setSoftBar();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The extra is read before super.onCreate, so dvrInfo is already set whenever getFragment
		// puts it into the bundle.
		Intent intent = getIntent();
		if(intent != null) {
			dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
			
			NLog.d(logTag, "NotificationSetup onCreate > getIntent > dvrInfo : %s, dvrPrimarykey = %s", dvrInfo, dvrInfo.pKey);
		} else {
			NLog.e(logTag, "NotificationSetup onCreate > getIntent is null !");
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		
			// Back finishes the activity, and the event still goes on to super.
			case KeyEvent.KEYCODE_BACK :
				finish();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
