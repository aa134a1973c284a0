/*
 * Backs a list of checkable rows built from ContentListInfo entries. Each row shows Item1 and
 * Item2 and a checkbox that only mirrors the entry's stored state. setChecked and setAllChecked
 * change that state, and getChecked and isAllCheckedTrue read it. All four work on the list passed
 * to the constructor, so the caller sees the same changes.
 */
package com.jalroria.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class CustomPopupAdapter extends BaseAdapter {

    final String TAG = "CustomPopupAdapter";

    /**
     * Replaced by the constructor's list, which is kept by reference rather than copied.
     */
    private ArrayList<ContentListInfo> items = new ArrayList<ContentListInfo>();
    private PopupViewHolder holder = null;
    private int layoutResId;
    private LayoutInflater inflater = null;

    public CustomPopupAdapter(Context context, int layoutResId, ArrayList<ContentListInfo> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutResId = layoutResId;
    }

    /**
     * Toggles the entry at position; the row shows the new state only when the list redraws it
     * through getView, and an out-of-range position throws IndexOutOfBoundsException.
     */
    public void setChecked(int position) {
        ContentListInfo info = this.items.get(position);
        info.setCheckBox(!info.getCheckBox());
    }

    public boolean getChecked(int position) {
        ContentListInfo info = this.items.get(position);
        return info.getCheckBox();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null and 0 whatever the position; entries are reached through the list given to the
     * constructor.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ContentListInfo info = items.get(position);

        // A new row is inflated and its views are cached in a holder stored as the tag; recycled
        // rows reuse that holder, so the layout must contain popupcheckbox, popuptext1 and
        // popuptext2.
        if (convertView == null) {
            holder = new PopupViewHolder();

            v = inflater.inflate(this.layoutResId, null);
            holder.checkBox = (CheckBox) v.findViewById(R.id.popupcheckbox);
            holder.text1 = (TextView) v.findViewById(R.id.popuptext1);
            holder.text2 = (TextView) v.findViewById(R.id.popuptext2);

            v.setTag(holder);
        } else {
            holder = (PopupViewHolder) convertView.getTag();
        }

        if(info != null) {
            holder.text1.setText(info.getItem1());
            holder.text2.setText(info.getItem2());
            holder.checkBox.setChecked(info.getCheckBox());

            holder.checkBox.setClickable(false); //터치 되지 않아야 함.
            holder.checkBox.setFocusable(false); //포커스가 가지 않아야 함.
        }

        return v;
    }

    /**
     * Sets every entry, the first one included, to bAll.
     */
    public void setAllChecked(boolean bAll) {
        ContentListInfo info = null;

        int size = items.size();

        for(int i = 0; i < size; i++) {
            info = items.get(i);
            info.setCheckBox(bAll);
        }
    }

    /**
     * Example: states [unchecked, checked, checked] give true, [checked, unchecked, checked] give
     * false, and a list of zero or one entries gives true because the loop never runs.
     */
    public boolean isAllCheckedTrue() {
        ContentListInfo info = null;
        boolean bChecked = true;

        int size = items.size();

        // the first entry is not taken into account
        for(int i = 1; i < size; i++) {
            info = items.get(i);

            if(info.getCheckBox() == true){
                
            }else{
                bChecked = false;
            }

            if(bChecked == false) {
                break;
            }
        }

        return bChecked;
    }
}
