/*
 * Hosts the alarm list screen for one DVR. onCreate takes the DvrInfo passed in the launching
 * intent, and initActivity sets a title bar whose back button closes the screen. getFragment
 * builds a FragAlarmList that carries that same DvrInfo in its arguments. closeFragment undoes
 * this by removing the held fragment and popping the back stack.
 */
package com.jalroria.hellocctvp1.alarm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.ParentFragActivity;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.frag.FragAlarmList;

public class AlarmList extends ParentFragActivity
{
    private static final String LOG_TAG = "AlarmList";

    private DvrInfo dvrInfo = null;

    private final int toolbarType = 11;

    private Fragment fragment = null;

    private boolean finishRequested = false;

    private boolean fragmentAttached = false;

    /**
     * Only the title-bar back button is handled; a click from any other view id falls through the
     * switch and does nothing.
     */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titlebtnback:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // dvrInfo is read before super.onCreate, so it is already set if the base class builds the
        // fragment during that call. A missing extra leaves it null, and that null is then passed
        // on to the fragment.
        Intent intent = getIntent();

        if (intent != null) {
            dvrInfo = (DvrInfo)intent.getSerializableExtra("DvrInfo");
            NLog.d(LOG_TAG, "AlarmList onCreate > getIntent > dvrInfo : %s", dvrInfo);
        }
        else
            NLog.e(LOG_TAG, "AlarmList onCreate > getIntent is null !");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initActivity() {

        // Only the first button slot is enabled, and backClickListener handles its clicks.
        setTitleBar(R.string.dvralarmlist_title, USE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, UNUSE_BUTTON, backClickListener );
        setSoftBar();
    }

    /**
     * The back key finishes the screen, and the event is still passed on to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected Fragment getFragment(int type) {
        // The field is cleared first, so any type other than 1 returns null instead of an older
        // fragment.
        fragment = null;
        if (type == 1) {
            fragment = new FragAlarmList();
            Bundle arg = new Bundle();
            arg.putSerializable("DvrInfo", dvrInfo);
            fragment.setArguments(arg);
            NLog.d(LOG_TAG, "AlarmList getFragment > FragAlarmList > dvrInfo : %s", dvrInfo);
        }
        return fragment;
    }

    @Override
    protected void closeFragment() {

        // Removal and the back-stack pop happen only when a fragment is held; the field is cleared
        // either way.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(fragment).commit();
            fragmentManager.popBackStack();
        }
        fragment = null;
        NLog.d(LOG_TAG, "closeFragment FragAlarmList called..");
    }

}
