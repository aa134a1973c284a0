/*
 * Shows a list of ContentListInfo entries as rows with an optional check box, an optional image
 * and three text fields side by side, and keeps the checked state on the entries themselves.
 * getView inflates the row layout for each new row, builds its child views in code through
 * setListView, caches them in a CheckBoxImageRowHolder set as the row's tag, and then binds the
 * entry at that position. The check box helpers change only the entries, so rows show the change
 * when getView next binds them. Every element of items must be a ContentListInfo, or the casts
 * throw ClassCastException.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class CustomFrontImageCheckBoxListAdapter extends ArrayAdapter<Object> {
	private final String tag = "CustomAdapter";
    private Context context;
    private int layoutResId = 0;
    private LayoutInflater inflater;
    /**
     * The same list object handed to the superclass constructor; every check helper indexes into
     * it directly.
     */
    private ArrayList<Object> items;
    /**
     * One switch for all rows, read on each bind; the check boxes start hidden.
     */
    private boolean checkBoxVisible = false;
    
    public CustomFrontImageCheckBoxListAdapter(Context context, int layoutResourceId, ArrayList<Object> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = objects;
    }

    /**
     * Holds the views found by id once per inflated row, so a recycled row skips the lookups.
     */
    private static class CheckBoxImageRowHolder {
    	public RelativeLayout rowLayout;
    	public TextView text1View;
    	public TextView text2View;
    	public TextView text3View;
    	public ImageView imageView;
        public CheckBox checkBox;	
    }

    /**
     * Reads the flag stored on the entry, not the view; a position outside items throws
     * IndexOutOfBoundsException.
     */
    public boolean getChecked(int position) {
    	return ((ContentListInfo)items.get(position)).getCheckBox();
    }

    /**
     * Scans every entry and returns the positions of checked ones in ascending order, e.g. flags
     * true, false, true give [0, 2]; an empty items gives an empty list.
     */
    public ArrayList<Integer> getCheckedList() {
    	int size = items.size();
    	ArrayList<Integer> checkedList = new ArrayList<Integer>();
    	
    	for(int i=0; i<size; i++) {
    		if(((ContentListInfo)items.get(i)).getCheckBox()) {
    			checkedList.add(i);
    		}
    	}
    	return checkedList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        CheckBoxImageRowHolder holder = null;
        ContentListInfo info = null;
        info = (ContentListInfo)items.get(position);

        // A null convertView means no recycled row is available, so a new row is inflated and
        // built; the ids looked up below must match the ones setListView assigns.
        if (row == null) {
        	holder = new CheckBoxImageRowHolder();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            row = inflater.inflate(layoutResId, null);
            
            // Must run before the findViewById calls, because the views exist only once
            // setListView has added them.
            setListView(row);
            
            holder.checkBox = (CheckBox)row.findViewById(24576);
            holder.imageView = (ImageView)row.findViewById(36864);
            
            // All three text views are direct children of the row layout, so they are found on the
            // row itself.
            holder.text1View = (TextView)row.findViewById(32768);
            holder.text2View = (TextView)row.findViewById(32769);
            holder.text3View = (TextView)row.findViewById(32770);

            row.setTag(holder);
        }
        else {
        	// A recycled row already holds its views, built on its first pass through the branch
        	// above.
        	holder = (CheckBoxImageRowHolder)row.getTag();
        }

        if (info != null) {
        	// Every holder field is rebound on each call, because a recycled row still shows the
        	// entry it held before.
        	holder.checkBox.setChecked(info.getCheckBox());
        	// getItem7 is used as a drawable resource id; 0 means no image, and the view is
        	// hidden. It is shown again on every bind because a recycled row may have hidden it.
        	if(info.getItem7() != 0) {
        		holder.imageView.setImageResource(info.getItem7());
        		holder.imageView.setVisibility(View.VISIBLE);
        	} else {
        		holder.imageView.setVisibility(View.GONE);
        	}

        	holder.text1View.setText(info.getItem1());
            holder.text2View.setText(info.getItem2());
            holder.text3View.setText(info.getItem3());
            
            // The check box only mirrors the entry's flag; being neither clickable nor focusable,
            // it leaves touch and focus to the row, and the flag is changed through setChecked.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            
            if(checkBoxVisible == true) {
            	holder.checkBox.setVisibility(View.VISIBLE);
            } else {
            	holder.checkBox.setVisibility(View.GONE);
            }
        }
        return row;
    }

    /**
     * Returns true for an empty list and stops at the first unchecked entry, e.g. flags true,
     * true, false end the loop at index 2 with false.
     */
    public boolean isAllCheckedTrue() {
    	boolean isAllChecked = true;
    	int size = items.size();
    	
    	for(int i=0; i<size; i++) {
    		if(((ContentListInfo)items.get(i)).getCheckBox() != true) {
    			isAllChecked = false;
    		}
    		
    		if(isAllChecked == false) {
    			break;
    		}
    	}
    	return isAllChecked;
    }
    
    /**
     * Changes only the entries; the views show it once getView binds them again.
     */
    public void setAllChecked(boolean isChecked) {
    	int size = items.size();
    	
    	for(int i=0; i<size; i++) {
    		((ContentListInfo)items.get(i)).setCheckBox(isChecked);
    	}
    }

    /**
     * Toggles rather than sets: two calls on the same position restore the original flag.
     */
    public void setChecked(int position) {
		ContentListInfo info = (ContentListInfo)items.get(position);
		info.setCheckBox(!info.getCheckBox());
    }

    /**
     * Only sets flags to true and leaves every other entry as it is, so a new selection needs
     * setAllChecked(false) first; a repeated position is harmless, one outside items throws.
     */
    public void setCheckedList(ArrayList<Integer> checkedList) {
    	for(int i=0; i<checkedList.size(); i++) {
    		((ContentListInfo)items.get(checkedList.get(i))).setCheckBox(true);
    	}
    }	

    /**
     * Adds the row's child views to the RelativeLayout with id rllistviewrow, which the inflated
     * layout must contain; getView calls it once per new row.
     */
    public void setListView(View row) {
    	
    	//////////////////////// Get Layout ////////////////////////
    	RelativeLayout parentMain = (RelativeLayout)row.findViewById(R.id.rllistviewrow); 
    	
    	//////////////////////// Create View ////////////////////////
    	CheckBox checkBox = new CheckBox(context);
    	ImageView imageView = new ImageView(context);
    	TextView text1View = new TextView(context);
    	TextView text2View = new TextView(context);
    	TextView text3View = new TextView(context);
    	
    	//////////////////////// Create Layout Params ////////////////////////
    	RelativeLayout.LayoutParams rap0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelsforDp(context, 60));
    	rap0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	rap0.addRule(RelativeLayout.CENTER_VERTICAL);
    	// The check box gets 12 dp before it and no margin after it, while the views to its right
    	// each add their own margins.
    	rap0.setMargins(Utils.getPixelsforDp(context, 12), 0, 0, 0);
    	
    	RelativeLayout.LayoutParams rap1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelsforDp(context, 60));
    	rap1.addRule(RelativeLayout.RIGHT_OF, 24576);
    	rap1.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap1.setMargins(Utils.getPixelsforDp(context, 12), 0, Utils.getPixelsforDp(context, 5), 0);
    	
    	RelativeLayout.LayoutParams rap2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelsforDp(context, 60));
    	// The first text view sits right of the image; when the image is hidden it follows the
    	// check box region instead.
    	rap2.addRule(RelativeLayout.RIGHT_OF, 36864);
    	rap2.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap2.setMargins(Utils.getPixelsforDp(context, 5), 0, Utils.getPixelsforDp(context, 5), 0);
    	
    	RelativeLayout.LayoutParams rap3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelsforDp(context, 60));
    	// The third text view is pinned to the right edge of the row.
    	rap3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	rap3.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap3.setMargins(Utils.getPixelsforDp(context, 5), 0, Utils.getPixelsforDp(context, 5), 0);

    	// The second text view anchors to both the first and third by id, so it takes the width
    	// between them, e.g. a row reads check box, image, item1, item2, item3 from left to right.
    	RelativeLayout.LayoutParams rap4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelsforDp(context, 60));
    	rap4.addRule(RelativeLayout.RIGHT_OF, 32768);
    	rap4.addRule(RelativeLayout.LEFT_OF, 32770);
    	rap4.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap4.setMargins(Utils.getPixelsforDp(context, 5), 0, Utils.getPixelsforDp(context, 5), 0);

    	//////////////////////// Set View(checkBox, imageView, textView) ////////////////////////
    	checkBox.setId(24576);
    	checkBox.setButtonDrawable(R.drawable.checkbox_selector);
    	parentMain.addView(checkBox, rap0);
    	
    	imageView.setId(36864);
    	parentMain.addView(imageView, rap1);

    	text1View.setId(32768);
    	// The first and third fields use the small style, centred, up to two lines with an
    	// ellipsis; the second, added last, uses the larger style and stays left-aligned within
    	// its space.
    	text1View.setMaxLines(2);
    	text1View.setEllipsize(TextUtils.TruncateAt.END);
    	text1View.setTextAppearance(context, R.style.ListRowSmallText);
    	text1View.setGravity(Gravity.CENTER);
      	parentMain.addView(text1View, rap2);
    	
    	text3View.setId(32770);
    	text3View.setMaxLines(2);
    	text3View.setEllipsize(TextUtils.TruncateAt.END);
    	text3View.setTextAppearance(context, R.style.ListRowSmallText);
    	text3View.setGravity(Gravity.CENTER);
     	parentMain.addView(text3View, rap3);

     	text2View.setId(32769);
    	text2View.setMaxLines(2);
    	text2View.setEllipsize(TextUtils.TruncateAt.END);
    	text2View.setTextAppearance(context, R.style.ListRowText);
    	text2View.setGravity(Gravity.CENTER_VERTICAL);
     	parentMain.addView(text2View, rap4);

    }

    /**
     * Only stores the flag; rows change when getView next binds them.
     */
    public void setVisibleCheckBox(boolean value) {
    	checkBoxVisible = value;
    }	
}
