/*
 * Shows the notifications of one DVR, taken from the intent's "DvrInfo" extra and handed to
 * FragNotificationList as a fragment argument. isDeleteMode switches the screen between a normal
 * view, with one delete button on the soft bar, and a delete view with yes/no buttons and another
 * title. Each way out of delete mode resets the title, the fragment's delete mode and the soft bar
 * together: title back, back key, soft bar "no", and either answer of the confirm dialog. The
 * title, soft bar and key listeners all share fragment and isDeleteMode.
 */
package com.jalroria.hellocctvp1.notification;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragNotificationList;

public class NotificationList extends ParentFragActivity {
	private static final String logTag = "NotificationList";
	
	/**
	 * Typed as FragNotificationList so the listeners can call setDeleteMode, getCheckCount and
	 * deleteCheckContent; null before getFragment(1) and after closeFragment.
	 */
	private FragNotificationList fragment;
	
	private View buttonView = null;
	/**
	 * Read from the intent in onCreate and passed on as the fragment argument "DvrInfo".
	 */
	private DvrInfo	dvrInfo 	= null;	
	
	private boolean isDeleteMode 	= false; //4자제 삭제 표시
	
	/**
	 *  event > titleBarListener >onClick
	 */
	View.OnClickListener titleBarListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			(new ButtonEnableAsyncTask(buttonView)).execute();
			
			switch(view.getId()) {
			case R.id.titlebtnback :
				// In delete mode, title back only leaves delete mode, and the activity stays open.
				if(isDeleteMode) {
					isDeleteMode = false;
					
					changeTitle(R.string.notilist_title);
					fragment.setDeleteMode(isDeleteMode);
					
					setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
				} else {
					finish();
				}
				
				break;
				
			case R.id.titlebtnmenu :
				// The title menu button reloads the fragment's notification list.
				fragment.refreshNotiList();
				break;
			}
		}
	};
	
	/**
	 *  event > softBarListener >onClick 
	 */
	View.OnClickListener softBarListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			(new ButtonEnableAsyncTask(buttonView)).execute();
			
			// soft bar button ids start at 16384
			switch(view.getId() - 16384) {
			// Offset 0, the lone delete button in normal mode, enters delete mode and swaps in the
			// two-button soft bar.
			case 0 :
				isDeleteMode = true;
				
				changeTitle(R.string.notilist_delete_title);		// title 변경
				fragment.setDeleteMode(isDeleteMode);				// fragment에 삭제 상태 전달
				setSoftBar(R.drawable.softbar_left_empty_nor, R.drawable.softbar_right_empty_nor, softBarListener);	// softbar 버튼 변경
				// The last two slots are labeled yes and no; offsets 3 and 4 below handle them.
				setSoftBarText(0, 0, 0, R.string.yes, R.string.no);
				
				break;								
			
			case 3 :
				// Outside delete mode this offset does nothing.
				if(isDeleteMode) {
					
					int checkCount = fragment.getCheckCount();
					
					// With nothing checked, delete mode ends at once and no dialog is shown.
					if(checkCount > 0) {
						DialogInterface.OnClickListener yesResponse = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDeleteMode = false;
								
								changeTitle(R.string.notilist_title);		// title 변경
								// Deletion runs while the fragment is still in delete mode;
								// setDeleteMode(false) comes after it.
								fragment.deleteCheckContent();				// 체크된 목록 삭제
								fragment.setDeleteMode(isDeleteMode);		// fragment에 삭제 상태 전달
								setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
							}
						};
						
						// "No" also ends delete mode, but nothing is deleted.
						DialogInterface.OnClickListener noResponse = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDeleteMode = false;
								
								changeTitle(R.string.notilist_title);
								fragment.setDeleteMode(isDeleteMode);
								setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
							}
						};
						
						DialogUtils.DialogYesNo(NotificationList.this, R.string.delete, R.string.deleteinfo, yesResponse, noResponse);
						
					} else {
						isDeleteMode = false;
						
						changeTitle(R.string.notilist_title);
						fragment.setDeleteMode(isDeleteMode);
						setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
					}
				}
				
				break;

			// The "no" soft bar button cancels delete mode without asking.
			case 4 :
				if(isDeleteMode) {
					isDeleteMode = false;
					
					changeTitle(R.string.notilist_title);
					fragment.setDeleteMode(isDeleteMode);
					setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
				}
				
				break;
			}
			
		}
	};
	
	FragNotificationList.NotiListCallback notiListCallback = new FragNotificationList.NotiListCallback() {

		@Override
		public void deleteCb() {
			NLog.d(logTag, "NotificationList mFragNotiListConnectCallback > deleteCb > isDeleteMode = " + isDeleteMode);
			
			// Only the flag is cleared here; the title and soft bar are left as they are.
			if(isDeleteMode) {
				isDeleteMode = false;
			}
			
		}

		@Override
		public void selectCb(int position, DvrInfo dvrInfo) {
			/* nothing */
		}
	};
	
	@Override
	protected Fragment getFragment(int index) {
		fragment = null;

		if(index == 1) {
			fragment = new FragNotificationList();
			// The callback is set before the fragment is returned, so delete events reach this
			// activity.
			fragment.setCallback(notiListCallback);

			Bundle bundle = new Bundle();
			// If the intent had no "DvrInfo" extra, a null is stored here.
			bundle.putSerializable("DvrInfo", dvrInfo);
			fragment.setArguments(bundle);
			
			NLog.d(logTag, "NotificationList getFragment > FragNotificationList > dvrInfo : %s", dvrInfo);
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
		
		NLog.d(logTag, "closeFragment FragNotificationList called..");
	}

	@Override
	protected void initActivity() {
		NLog.d(logTag, "NotificationList > initActivity called!");
		
		setTitleBar(R.string.notilist_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, titleBarListener);
		setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// dvrInfo is read before super.onCreate, so it is already set whenever getFragment runs
		// during or after creation.
		Intent intent = getIntent();
		if(intent != null) {
			dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
			
			NLog.d(logTag, "NotificationList onCreate > getIntent > dvrInfo : %s", dvrInfo);
		} else {
			NLog.e(logTag, "NotificationList onCreate > getIntent is null !");
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch(keyCode) {
		
		case KeyEvent.KEYCODE_BACK :
			// In delete mode, back is consumed by returning true, so it neither finishes the
			// activity nor reaches super.
			if(isDeleteMode) {
				isDeleteMode = false;
				
				changeTitle(R.string.notilist_title);
				fragment.setDeleteMode(isDeleteMode);
				setSoftBar(R.drawable.softbar_delete_nor_full, softBarListener);
				
				return true;
			} else{
				finish();
			}
			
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
