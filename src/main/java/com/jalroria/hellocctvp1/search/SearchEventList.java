/*
 * Hosts FragSearchEventList for one date. onCreate reads DvrInfo and selYear, selMonth and selDay
 * from the intent, and getFragment(1) hands the date to the fragment and registers a callback.
 * When an event is chosen, the callback starts SearchPlayer for a result. normalFinish tells
 * deliberate exits apart from other pauses: onResume clears it, and onPause finishes with
 * RESULT_CANCELED if it is still false. A non-OK result from playback also closes this screen with
 * RESULT_CANCELED.
 */
package com.jalroria.hellocctvp1.search;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.EventListInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragSearchEventList;

@SuppressWarnings("unused")
public class SearchEventList extends ParentFragActivity {
	private static final String TAG = "SearchEventList";

	private DvrInfo dvrInfo = null;
	

	private int selYear;
	private int selMonth;
	private int selDay;

	private Fragment currentFragment = null;
	
	/**
	 * Set true just before a deliberate exit or before starting playback, so the onPause that
	 * follows does not treat the pause as abnormal.
	 */
	private boolean normalFinish = false;
	
	private final int REQUEST_PLAYBACK = 111;
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Covers REQUEST_PLAYBACK as well: any non-OK result from the player closes this screen
		// with RESULT_CANCELED, while RESULT_OK leaves it open.
		if (resultCode != Activity.RESULT_OK)
		{ // 취소나 에러등의 이유이면 화면 종료
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NLog.e(TAG, "SearchEventList onCreate");
		Intent intent = getIntent();	
		// Missing date extras default to -1 and are passed on to the fragment unchanged.
		if (intent != null) {
			dvrInfo = (DvrInfo)intent.getSerializableExtra("DvrInfo");
			NLog.d(TAG, "SearchEventList onCreate > getIntent > DvrInfo : %s", dvrInfo);
			selYear = intent.getIntExtra("selYear", -1);
			selMonth = intent.getIntExtra("selMonth", -1);
		    selDay	 = intent.getIntExtra("selDay", -1);		    
		} else {
			NLog.e(TAG, "SearchEventList onCreate > getIntent is null !");
		}

		// The extras are read before super.onCreate, so the fields are already set if getFragment
		// runs during it.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets normalFinish and returns RESULT_OK before the key goes on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			normalFinish = true;
			
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NLog.e(TAG, "SearchEventList onPause call");
		// A pause with no deliberate exit before it, such as switching to another app, records an
		// abnormal finish in Properties and closes with RESULT_CANCELED.
		if(normalFinish == false) {
			NLog.d(TAG, "SearchEventList onPause > Properties.normalFinish false");
			Properties.setAppNormalFinish(false);
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		NLog.e(TAG, "SearchEventList onResume");
		normalFinish = false;
	}

	@Override
	protected void closeFragment() {
		// Removes the fragment and pops the back stack; currentFragment is cleared either way.
		if (currentFragment != null) {
			FragmentManager manager = this.getFragmentManager();
			manager.beginTransaction().remove(currentFragment).commit();
			manager.popBackStack();
		}
		currentFragment = null;
		NLog.d(TAG, "closeFragment called..");
	}

	@Override
	protected void initActivity() {
		setTitleBar(R.string.dvreventlist_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, backClickListener);
		setSoftBar();
	}
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// Only the title back button is handled, and it finishes the same way as the back key.
			case R.id.titlebtnback:
				normalFinish = true;

				Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected Fragment getFragment(int index) {
		currentFragment = null;
		
		// Only index 1 creates a fragment; any other index returns null.
		if (index == 1) {
			currentFragment = new FragSearchEventList();
			Bundle bdata = new Bundle();
		    bdata.putInt("selYear", selYear);
		    bdata.putInt("selMonth", selMonth);
		    bdata.putInt("selDay", selDay);
		    currentFragment.setArguments(bdata);
		    
		    NLog.d(TAG, "onCreate > setArguments > FragSearchEventList >  selYear : %d,  selMonth : %d, selDay : %d", selYear, selMonth, selDay);
			((FragSearchEventList)currentFragment).setCallback(mSearchEventListCallback);
		}
		
		return currentFragment;
	}
	
	public FragSearchEventList.EventListCallback mSearchEventListCallback = new FragSearchEventList.EventListCallback() {

		@Override
		public void playCb(EventListInfo info) {
			// Set before the player starts, so the onPause that follows does not cancel and finish
			// this activity.
			normalFinish = true;

			NLog.d(TAG, "SearchEventList eventListCallback > playCb > SearchPlayer (이벤트 검색) called!");
			Intent i = new Intent(SearchEventList.this, SearchPlayer.class);
			i.putExtra("DvrInfo", dvrInfo);
			i.putExtra("EventListInfo", info);
			i.putExtra("SearchMode", Properties.SearchPlaybackMode.SearchEvent.getMode());
			// The player's result returns to onActivityResult under REQUEST_PLAYBACK.
			startActivityForResult(i, REQUEST_PLAYBACK);
		}
		
	};
}
