/*
 * Lists the stored DVRs, each row showing name and display address, and in delete mode lets rows
 * be checked and deleted. onCreateView inflates the layout, onActivityCreated finds the ListView,
 * and onResume rebuilds the adapter and reloads every DVR through refreshList, so list position i
 * is dvrList index i. Outside delete mode a tap passes the position and its DvrInfo to
 * DvrListCallback.selectCb. deleteCheckContent removes the checked DVRs from the DB, reloads, and
 * calls deleteCb. Checked positions saved in onPause are restored on resume while delete mode
 * stays on.
 */
package com.jalroria.hellocctvp1.frag;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.NLog;
import com.jalroria.common.custom.CustomCheckBoxListAdapter;
import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class FragDvrList extends Fragment {
    private static final String LOG_TAG = "FragDvrList";
    private View rootView;
    private CustomCheckBoxListAdapter adapter = null;
    private ArrayList<Object> listItems = null;
    private ArrayList<Integer> checkedPositions = null;
    private ArrayList<DvrInfo> dvrList = null;
    private ListView listView;
    private EncryptionDBManager dbManager = null;
    private int index = 0;
    private boolean deleteMode = false;

    /**
     * Builds a fresh empty item list and adapter on each call. loadDvrs fills the list the adapter
     * holds, and the notify call then shows it. Needs listView from findListView.
     */
    private void refreshList() {
        adapter = null;
        listView.removeAllViewsInLayout();
        listItems = new ArrayList<Object>();
        adapter = new CustomCheckBoxListAdapter(this.getActivity(), R.layout.common_list_view_row, listItems);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadDvrs();
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(itemClickListener);
    }

    private void findListView() {
        listView = (ListView) rootView.findViewById(R.id.CommonList);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // In delete mode a tap changes the row's check through the adapter instead of
            // selecting the DVR.
            if (deleteMode) {
                adapter.setChecked(position);
                adapter.notifyDataSetChanged();
            } else {
                NLog.d(LOG_TAG, "FragDVRList mItemClickListener selectCb position = %d", position);
                callback.selectCb(position, dvrList.get(position));
            }
        }

    };

    /**
     * Reloads every DVR from the DB each time, replacing dvrList, which the click and delete
     * handlers index by position.
     */
    private void loadDvrs() {
        dbManager = EncryptionDBManager.getInstance(getActivity().getApplicationContext());
        dvrList = dbManager.getAllDvrs();

        for (DvrInfo d : dvrList) {
            // Names holding characters outside Hangul, ASCII letters and digits, and a few symbols
            // are stripped and written back to the DB, so the cleanup is saved permanently. The
            // replacement keeps every character the match pattern allows, so it strips only ones
            // the match refuses, and a later load strips nothing more.
            if (!d.DvrName.matches("[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d|.!@#$%^&*() ]*")) {
                d.DvrName = d.DvrName.replaceAll("[^\\uAC00-\\uD7A3\\u3131-\\u3163xfe0-9a-zA-Z.!@#$%^&*()|\\s]", "");
                dbManager.updateDvrInfo(d.pKey, d.DvrType, d.DvrName, d.DvrIp, d.DvrPort, d.DvrId, d.DvrPwd, d.AutoLogin, d.SetChannel, d.isAddModify, d.p2pContents, d.setNoti, d.DvrIpDp);
            }
        }

        // Rows are added in dvrList order, which keeps row position and list index the same.
        for (DvrInfo dvrinfo : dvrList) {
            ContentListInfo item = new ContentListInfo();
            NLog.d(LOG_TAG, "FragDvrList setListView dvrinfo.DvrName = %s, dvrinfo : %s", dvrinfo.DvrName, dvrinfo);
            item.setCheckBox(false);
            item.setItem1(dvrinfo.DvrName);
            item.setItem2(dvrinfo.DvrIpDp);
            listItems.add(item);
        }
    }


    public interface DvrListCallback {
        public void deleteCb();

        public void selectCb(int position, DvrInfo dvr);
    }

    private DvrListCallback callback;

    /**
     * The checked positions index into the dvrList of the last load. Reloading afterwards rebuilds
     * the positions without the deleted rows.
     */
    public void deleteCheckContent() {
        for (int pos : adapter.getCheckedList()) {
            DvrInfo dvr = dvrList.get(pos);
            dbManager.deleteDvrInfo(dvr.pKey);
        }
        refreshList();
        callback.deleteCb();
    }

    public int getCheckCount() {
        return adapter.getCheckedList().size();
    }

    public View getEnableView() {
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if(bundle != null){
            index = bundle.getInt("index", 0);
            NLog.d(LOG_TAG, "FragDvrList onCreate > getArguments > mIdx = %d", index);
        } else {
            NLog.e(LOG_TAG, "FragDvrList > onCreate > getArguments is null !");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.commonlist, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here because onResume builds a new adapter through refreshList.
        checkedPositions = adapter.getCheckedList();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();

        if (deleteMode) {
            // setDeleteMode clears all checks, so the saved positions have to be restored after
            // it.
            setDeleteMode(deleteMode);
            if (null != adapter) {
                adapter.setCheckedList(checkedPositions);
            }
        }
    }

    public void setCallback(DvrListCallback cb) {
        callback = cb;
    }

    /**
     * Uses the adapter, so it only works after onResume has built one. Switching the mode also
     * clears every check.
     */
    public void setDeleteMode(boolean delete) {
        deleteMode = delete;
        adapter.setVisibleCheckBox(deleteMode);
        adapter.notifyDataSetChanged();
        adapter.setAllChecked(false);
    }


}
