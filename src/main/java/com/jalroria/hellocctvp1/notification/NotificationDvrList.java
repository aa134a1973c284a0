/*
 * Hosts the DVR list fragment and, when the user picks a DVR, opens NotificationList with that
 * DvrInfo under the "DvrInfo" extra. If the DVR's AutoLogin is "1" the list opens at once;
 * otherwise a password dialog first writes the typed password into the DvrInfo and then opens it.
 * getFragment, closeFragment and initActivity override the ParentFragActivity hooks, and fragment
 * is the state they share.
 */
package com.jalroria.hellocctvp1.notification;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragDvrList;

public class NotificationDvrList extends ParentFragActivity {
	private static final String logTag = "DvrList";
	
	/**
	 * Set by getFragment and cleared by closeFragment, so closeFragment removes only a fragment
	 * this activity made; null when none is live.
	 */
	private Fragment fragment = null;
	
	/**
	 *  event > titleBarBackListener >onClick
	 */
	View.OnClickListener titleBarBackListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			// Only the title bar's back button is handled, and any other id is ignored.
			switch(view.getId()) {
			case R.id.titlebtnback :
				finish();
				break;
			}
		}
	};	
	
	/**
	 * DvrList에서 dvr을 선택하면 callback으로 받는다.
	 */
	FragDvrList.DvrListCallback dvrListCallback = new FragDvrList.DvrListCallback() {
		
		@Override
		public void selectCb(int position, final DvrInfo dvrInfo) {
			
			NLog.d(logTag, "NotificationDvrList mFragDVRListConnectCallback > selectCb > dvrInfo : %s", dvrInfo);
			
			// Only the exact string "1" skips the prompt, so any other value, "0" included, asks
			// for a password.
			if(dvrInfo.AutoLogin.equals("1")) {				// if Auto login is true
				NLog.d(logTag, "NotificationDvrList mFragDVRListConnectCallback > selectCb > NotificationList Activity call !!");
				
				Intent intent = new Intent(NotificationDvrList.this, NotificationList.class);
				// The "DvrInfo" key has to match the key NotificationList reads in onCreate.
				intent.putExtra("DvrInfo", dvrInfo);
				startActivity(intent);	
				
			} else {
				// Connect 팝업창 띄우기
				final Dialog dialog = new Dialog(NotificationDvrList.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.setContentView(R.layout.custom_input_popup);
				// Touching outside closes the dialog without starting NotificationList.
				dialog.setCanceledOnTouchOutside(true);
				
				// 비밀번호 필드로 이동시 키보드 올라오게
				final EditText passwordField = (EditText)dialog.findViewById(R.id.etuserpwd);				
				passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus == true)
							dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);			
					}
				});
				
				
				View.OnClickListener connectListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The password is stored in the DvrInfo the list handed over, so
						// NotificationList gets it inside the same object; an empty field gives an
						// empty string.
						dvrInfo.DvrPwd = passwordField.getText().toString();			
						dialog.dismiss();
						
						NLog.d(logTag, "NotificationDvrList mFragDVRListConnectCallback > selectCb > NotificationList call !!");
						Intent intent = new Intent(NotificationDvrList.this, NotificationList.class);
						intent.putExtra("DvrInfo", dvrInfo);
						startActivity(intent);	
					}
				};
				
				View.OnClickListener cancelListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
								
				dialog.findViewById(R.id.btnConnect).setOnClickListener(connectListener);
				dialog.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
			
				dialog.show();
				
				// Focus is requested after show(), so the focus listener fires on a live window
				// and raises the keyboard.
				passwordField.requestFocus();
			}
		}
		
		// Delete events from the list are ignored on this screen.
		@Override
		public void deleteCb() {}
	};
	
	@Override
	protected Fragment getFragment(int index) {
		
		// Cleared first so any index other than 1 returns null.
		fragment = null;
		
		if(index == 1) {
			fragment = new FragDvrList();
			FragDvrList fragDvrList = (FragDvrList) fragment;
			fragDvrList.setCallback(dvrListCallback);
		}
		
		return fragment;
	}

	@Override
	protected void closeFragment() {
		// The fragment is removed and the back stack popped; clearing the field afterwards makes a
		// second call only log.
		if(fragment != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(fragment).commit();
			fm.popBackStack();
		}
		
		fragment = null;
		NLog.d(logTag, "closeFragment FragDvrList called..");
	}

	@Override
	protected void initActivity() {
		NLog.d(logTag, "NotificationDvrList > initActivity called!");
		
		// Only the first title button is used, and it goes to titleBarBackListener.
		setTitleBar(R.string.notidvrlist_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, titleBarBackListener);
		setSoftBar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		
			// Back finishes the activity, and the key is still passed to super.
			case KeyEvent.KEYCODE_BACK :
				finish();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
