/*
 * Hosts the DVR list screen and switches it between three states: plain browsing, a modify mode in
 * which a tapped DVR opens the editor, and a delete mode in which the fragment shows check boxes
 * and the soft bar becomes yes/no buttons. The modifyMode and deleteMode flags drive the title,
 * the soft bar layout and what the back button and back key do. The FragDvrList fragment reports
 * taps through fragCallback. Editor results come back through onActivityResult and decide whether
 * the list stays in modify mode.
 */
package com.jalroria.hellocctvp1.dvrlist;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragDvrList;

public class DvrList extends ParentFragActivity{
	private static final String TAG = "DvrList";
	
	/**
	 * Set only by getFragment and cleared by closeFragment; the listeners, callbacks and onResume
	 * cast it to FragDvrList.
	 */
	private Fragment fragment = null;
	/**
	 * Taken from the fragment in onResume and handed to a ButtonEnableAsyncTask at the start of
	 * each click handler and selectCb.
	 */
	private View enableView =null;
	
	/**
	 * The soft bar paths clear modifyMode before entering delete mode, so the back handlers can
	 * test modify first and delete second.
	 */
	private boolean modifyMode = false, deleteMode =false;

	/**
	 * Request code for the editor, checked again in onActivityResult.
	 */
	private final int editRequestCode = 11;
	
	/**
	 * Edit, delete and add positions, matching the order of drawables passed to setSoftBar in
	 * initActivity.
	 */
	private final int softBarEditIndex = 0;
	private final int softBarDeleteIndex = 1;
	private final int softBarAddIndex = 2;
	
	/**
	 * close fragment.
	 */
	@Override
	protected void closeFragment() {
		// Even without a fragment the field is reset, so repeated calls are harmless.
		if(fragment != null){			    						
			FragmentManager fm = getFragmentManager();
	        FragmentTransaction transaction = fm.beginTransaction();		        
	        transaction.remove(fragment).commit();
	        fm.popBackStack();
		}
		fragment = null;
		NLog.d(TAG, "closeFragment FragDvrList called..");	
	}
	
	/**
	 * get fragment.
	 */
	@Override
	protected Fragment getFragment(int pageType) {
		// Any pageType other than 1 returns null and also clears the stored fragment.
		fragment = null;
		switch(pageType){
		case 1:	
			NLog.d(TAG, "DvrList > newFragment FragDvrList called!");
			fragment = new FragDvrList();
			((FragDvrList)fragment).setCallback(fragCallback);
			break;
		}
		return fragment;
	}

	/**
	 * initialize the title bar and the soft bar.
	 */
	@Override
	protected void initActivity() {
		NLog.d(TAG, "DvrList > initActivity title, footer called!");
		//set title bar
		setTitleBar(R.string.dvrlist_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, titleBarListener);
		//set soft bar	
		setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
	}
	
	View.OnClickListener titleBarListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {						
			(new ButtonEnableAsyncTask(enableView)).execute();
			
			// Back leaves whichever mode is active, and only closes the activity when neither mode
			// is on.
			if(v.getId() == R.id.titlebtnback){
				if (modifyMode == true){
					modifyMode = false;
					changeTitle(R.string.dvrlist_title);
					changeSoftBarButtonImage(modifyMode);					
				}else if (deleteMode == true){
					deleteMode = false;
					changeTitle(R.string.dvrlist_title);
					((FragDvrList)fragment).setDeleteMode(deleteMode);
					// Restores the three-button edit/delete/add bar that delete mode replaced with
					// the yes/no pair.
					setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
				}else				
					finish();
			}
		}
	};
	
	View.OnClickListener softBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			(new ButtonEnableAsyncTask(enableView)).execute();

			// soft bar button ids start at 16384
			int id = v.getId() - 16384;
			// For example, a view id of 16385 gives id 1, which enters delete mode.
			switch(id){
			case softBarEditIndex: //modify mode
				if (modifyMode == true){
					modifyMode = false;
					changeTitle(R.string.dvrlist_title);
					changeSoftBarButtonImage(modifyMode);
				}else{
					modifyMode = true;
					changeTitle(R.string.dvrlist_modify_title);
					changeSoftBarButtonImage(modifyMode);
				}
				break;
			case softBarDeleteIndex: //delete mode
				if (modifyMode == true)
					modifyMode = false;
				
				deleteMode = true;				
				changeTitle(R.string.dvrlist_delete_title);
				((FragDvrList)fragment).setDeleteMode(deleteMode);				
				// Delete mode swaps in the two-button bar, so the yes and no buttons reach this
				// switch as cases 3 and 4.
				setSoftBar(R.drawable.softbar_left_empty_nor, R.drawable.softbar_right_empty_nor, softBarListener);
				setSoftBarText(0, 0, 0, R.string.yes, R.string.no);
				break;
			case softBarAddIndex: // add
				// Adding a DVR always drops modify mode first, so the list is back in browse state
				// when the add screen returns.
				if (modifyMode ==true)
				{
					modifyMode = false;
					changeTitle(R.string.dvrlist_title);
					changeSoftBarButtonImage(modifyMode);
				}
				
				NLog.d(TAG, "mFooterSoftClickListener > EditDvrContents set add called!");
				Intent intent = new Intent(DvrList.this, EditDvrContents.class);
				// Started without a request code, so the add screen's result never reaches
				// onActivityResult.
				intent.putExtra("EditType", Properties.DrvEditType.AddDrv.type());
				startActivity(intent);
				break;
			case 3://ok
				// Only acts in delete mode; outside it, positions 3 and 4 do nothing.
				if (deleteMode == true){
					// The confirmation dialog only appears when at least one row is checked; with
					// zero checked, delete mode just ends.
					if(((FragDvrList)fragment).getCheckCount() > 0){
						//yes, no
						DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the yes path calls deleteCheckContent; both paths leave
								// delete mode and restore the normal bar.
								deleteMode = false;
								changeTitle(R.string.dvrlist_title);
								((FragDvrList)fragment).deleteCheckContent();
								((FragDvrList)fragment).setDeleteMode(deleteMode);
								setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
							}						
						};
						
						DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMode = false;
								changeTitle(R.string.dvrlist_title);
								((FragDvrList)fragment).setDeleteMode(deleteMode);
								setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
							}
						};
						
						//check yes. call dialog
						DialogUtils.DialogYesNo(DvrList.this, R.string.delete, R.string.deleteinfo, yesListener, noListener);
					}else{
						deleteMode = false;
						changeTitle(R.string.dvrlist_title);
						((FragDvrList)fragment).setDeleteMode(deleteMode);
						setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
					}
				}
				break;
			case 4://no
				if (deleteMode == true){					
					deleteMode = false;
					changeTitle(R.string.dvrlist_title);
					((FragDvrList)fragment).setDeleteMode(deleteMode);
					setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
				}
				break;
			case 5://return				
			default :
				break;
			}		
		}		
	};
	
	FragDvrList.DvrListCallback fragCallback = new FragDvrList.DvrListCallback() {		
		@Override
		public void selectCb(int position, DvrInfo dvrInfo) {
			(new ButtonEnableAsyncTask(enableView)).execute();
			
			// In modify mode, a DVR whose setNoti is anything but "0" is not opened for editing;
			// the caution dialog shows its name instead and modify mode ends.
			if(modifyMode == true){
				if ( !dvrInfo.setNoti.equals("0") ) {
					modifyMode = false;
					changeTitle(R.string.dvrlist_title);
					changeSoftBarButtonImage(modifyMode);	
					DialogUtils.DialogOK( DvrList.this, R.string.caution, String.format( getString(R.string.doresetpushsetup), dvrInfo.DvrName));
				}else{
					NLog.d(TAG, "DvrList FragDvrList.DvrListCallback > EditDvrContents Activity called !");
					
					Intent intent = new Intent(DvrList.this, EditDvrContents.class);
					intent.putExtra("EditType", Properties.DrvEditType.EditDrv.type());
					intent.putExtra("DvrInfo", dvrInfo);
					
					// Started for a result so onActivityResult can decide whether to stay in
					// modify mode.
					startActivityForResult(intent, editRequestCode);
				}				
			}else{
				NLog.d(TAG, "DvrList FragDvrList.DvrListCallback > DvrDetail Activity called !");
				Intent intent = new Intent(DvrList.this, DvrDetail.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing DvrDetail instance on top of the
				// stack instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("DvrInfo", dvrInfo);
				startActivity(intent);
			}
		}
		
		@Override
		public void deleteCb() {
			// Only the flag is cleared here; the title and soft bar are left as they are.
			if(deleteMode == true)
				deleteMode = false;
		}
	};
	
	/**
	 * handles the result of the edit activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);    		
    	// Any result other than RESULT_OK, such as the default RESULT_CANCELED, leaves the mode
    	// untouched.
    	if (resultCode == RESULT_OK) {
    		if (requestCode == editRequestCode){		    			
    				// A false refresh flag puts the list back in modify mode, so the user can pick
    				// another DVR; true returns to the plain list.
    				boolean bResult = data.getBooleanExtra("EditResult_Refresh", false);
    				if (bResult)
    				{
    					modifyMode = false;
    	    			changeTitle(R.string.dvrlist_title);	
    				}else {
    					modifyMode = true;
    	    			changeTitle(R.string.dvrlist_modify_title);
    				}
    			changeSoftBarButtonImage(modifyMode);	    			
	    	}
    	}
    }
	
	/**
	 * handles the back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false when the back key closes the activity, so super.onKeyDown still runs after
		// finish().
		boolean bReturn = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:		
			if (modifyMode == true){
				modifyMode = false;
				changeTitle(R.string.dvrlist_title);
				changeSoftBarButtonImage(modifyMode);
				// Consumed: leaving a mode must not also close the screen.
				bReturn = true;
			}else if (deleteMode == true){
				deleteMode = false;
				changeTitle(R.string.dvrlist_title);
				((FragDvrList)fragment).setDeleteMode(deleteMode);
				setSoftBar(R.drawable.softbar_edit_nor, R.drawable.softbar_delete_nor, R.drawable.softbar_add_nor, softBarListener);
				bReturn = true;
				
			}else{
				finish();		
			}
			break;
		default :
			break;
		}
		
		if(bReturn == false)
			bReturn = super.onKeyDown(keyCode, event);
		return bReturn;
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Expects getFragment(1) to have stored a FragDvrList before resume, since the field is
		// cast without a check.
		this.enableView = ((FragDvrList)fragment).getEnableView();
	}
	
}
