/*
 * Hosts the form for adding a new DVR or editing an existing one, as chosen by the EditType intent
 * extra. onCreate reads the type and, for edits, the DvrInfo, and getFragment passes both to
 * FragEditDvrContents as arguments. Yes, no, the back button and the back key all end through
 * finishWithResult, which returns RESULT_OK with an EditResult_Refresh flag for DvrList. The
 * fragment can ask for a QR scan, whose text is relayed back through setP2PContents.
 */
package com.jalroria.hellocctvp1.dvrlist;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragEditDvrContents;

public class EditDvrContents extends ParentFragActivity{
	private static final String TAG = "EditDvrContents";
	
	private Fragment fragment = null;
	
	//get dvr info
	private DvrInfo dvrInfo = null;
	/**
	 * Stays -1 only when there is no intent; a missing extra gives 0, and neither matches the add
	 * or edit type.
	 */
	private int editType = -1;
	//qr 
	private String p2pContents = "";
	private boolean hasP2PContents = false;
	/**
	 * Request code for the QR scan; onActivityResult compares against it.
	 */
	final int scanRequestCode = 111;
	
	/**
	 * close fragment.
	 */
	@Override
	protected void closeFragment() {
		if(fragment != null){	    			
			FragmentManager fm = getFragmentManager();
	        FragmentTransaction transaction = fm.beginTransaction();		        
	        transaction.remove(fragment).commit();
	        fm.popBackStack();
		}
		fragment = null;
		
		NLog.d(TAG, "closeFragment FragEditDvrContents called..");
	}
	
	/**
	 * get fragment.
	 */
	@Override
	protected Fragment getFragment(int pageType) {
		
		switch(pageType){
		case 1:	
			fragment = new FragEditDvrContents();
			//set intent bundle to fragment
			Bundle bundle = new Bundle();						
			bundle.putInt("EditType", editType);
			// DvrInfo goes into the arguments only for edits, so in add mode the fragment receives
			// just the type.
			if (editType == Properties.DrvEditType.EditDrv.type())
				bundle.putSerializable("DvrInfo", dvrInfo);
			NLog.d(TAG, "EditDvrContents getFragment > DrvEditType (1: Add, 2: Edit) = %d", editType);
			fragment.setArguments(bundle);	
			
			((FragEditDvrContents)fragment).setCallback(savedCallback);
			break;
			
		}
		return fragment;
	}

	/**
	 * initialize the title bar and the soft bar.
	 */
	@Override
	protected void initActivity() {
		NLog.d(TAG, "EditDvrContents initActivity called!");
		
		//set title bar
		setTitleBar((editType == Properties.DrvEditType.AddDrv.type()) ? R.string.dvraddlist_title : R.string.dvreditlist_title , 
				USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, titleBarListener);
		//set soft bar
		setSoftBar(R.drawable.softbar_left_empty_nor, R.drawable.softbar_right_empty_nor, softBarListener);
		setSoftBarText(0, 0, 0, R.string.yes, R.string.no);
	}	
	
	/**
	 * when click a title button
	 */
	private View.OnClickListener titleBarListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			int id = v.getId();			
			switch(id){						
			case R.id.titlebtnback:
				confirmAndClose();
				break;
			default :
				break;
			}		
		}
	};
	
	/**
	 * ask to save changed data and close activity
	 */
	private void confirmAndClose()
	{
		// With no fragment there is nothing to check, and the activity stays open.
		if(fragment == null)
			return;
		
		if(((FragEditDvrContents)fragment).checkChangeData() == true){			
			//Dialog confirm
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If validation fails the dialog just closes and the form stays open, so the
					// user can correct the input.
					if(((FragEditDvrContents)fragment).checkInputData() == true){
						((FragEditDvrContents)fragment).saveContents();
						finishWithResult(true);
					}
				}
			};
			
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//close activity
					finishWithResult(true);
				}
			};
			
			//check yes. call dialog
			DialogUtils.DialogYesNo(EditDvrContents.this, R.string.save, R.string.saveinfo, yesListener, noListener);
		}else{
			//close activity
			finishWithResult(false);
		}
	}
	
	/**
	 * when click a footer button
	 */
	private View.OnClickListener softBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// soft bar button ids start at 16384
			int id = v.getId() - 16384;
			switch(id){						
			// Positions 0 to 2 are left empty in the two-button bar and do nothing.
			case 0:	// 1				
				break;
			case 1:	// 2
				break;			
			case 2:	//3
				break;
			case 3:	//4, yes
				saveAndFinish();
				break;
			case 4:	//5, no
				// Closing without saving reports no refresh.
				finishWithResult(false);
				break;
			default :
				break;
			}		
		}
	};
	
	/**
	 * save data and close activity
	 */
	private void saveAndFinish(){
		if(fragment == null)
			return;
		
		// Invalid input keeps the screen open; only a valid save finishes with refresh.
		if(((FragEditDvrContents)fragment).checkInputData() == true){
			((FragEditDvrContents)fragment).saveContents();
			finishWithResult(true);
		}
	}
	
	/**
	 * close activiity
	 * @param resultVal, refresh screen
	 */
	private void finishWithResult(boolean resultVal){		
		// Every path through here reports RESULT_OK; only the extra distinguishes saved from not
		// saved.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		intent.putExtra("EditResult_Refresh", resultVal);
		finish();
	}
	
	/**
	 * when save camera info or close activity, call this method
	 */
	private FragEditDvrContents.SavedCallback savedCallback = new FragEditDvrContents.SavedCallback() {		
		@Override
		public void savedCb() {
			// Finishes without setResult, so the caller sees the default RESULT_CANCELED and does
			// not change its mode.
			EditDvrContents.this.finish();
		}
		
		@Override
		public void getP2PContentsCb() {
			
			hasP2PContents = false;
			//call the action to scan qr code
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "ALL");
			startActivityForResult(intent, scanRequestCode);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The fragment is told the outcome even when the scan is cancelled, then with false and
		// the earlier text.
		if(requestCode == scanRequestCode){
			if(resultCode == RESULT_OK){
				String contents = data.getStringExtra("SCAN_RESULT");
				NLog.d(TAG, "onActivityResult contents = " + contents);
				
				p2pContents = contents;
				hasP2PContents = true;
			}else{
				hasP2PContents = false;
			}
			
			((FragEditDvrContents)fragment).setP2PContents(hasP2PContents, p2pContents);
		}
		
		// Called for every request code, after the scan result has been handled.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * when start activity, get intent data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {		
		//get intent data
		Intent intent = getIntent();
		if (intent != null) {
			// 0 is the fallback when the extra is missing.
			editType = intent.getIntExtra("EditType", 0); 
			if (editType == Properties.DrvEditType.EditDrv.type()) {
				// Only edits carry a DvrInfo; in add mode dvrInfo stays null.
				dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
				NLog.d(TAG, "EditDvrContents onCreate > getIntent > dvrInfo : %s", dvrInfo);
			}
		} else { 
			NLog.e(TAG, "EditDvrContents onCreate > getIntent is null !"); 
		}
		
		//set
		super.onCreate(savedInstanceState);
    }
	
	/**
	 * handles the back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:	
			confirmAndClose();
			// Consumed, so the parent does not pop the form or close the screen under the save
			// dialog.
			return true;
		default :
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
			
	@Override
	protected void onResume() {
		super.onResume();		
	}
}
