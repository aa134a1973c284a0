/*
 * Feeds an expandable list whose groups are the keys of a map, shown in sorted order behind a
 * channel label, and whose children come from each key's list of numeric strings. getChild splits
 * each number into a hundreds part and a remainder, and returns the remainders whose hundreds part
 * equals the child position. Group rows show an arrow image that follows the expanded state, while
 * child rows inflate a layout holding one image view. The group list is copied from the key set
 * once, in the constructor, so keys added to the map later are not shown.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class Custom_ExpandableListAdapter extends BaseExpandableListAdapter{
    private LayoutInflater inflater = null;
    /**
     * One holder field shared by group and child rows; each getGroupView and getChildView call
     * reassigns it, so it refers only to the row just bound.
     */
    private RowHolder holder = null;
    private HashMap<String, ArrayList<String>> groupChildMap = null;
    private ArrayList<String> groups = null;
    private Context context = null;

    public Custom_ExpandableListAdapter(Context context, HashMap<String, ArrayList<String>> channelMap){
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.groupChildMap = channelMap;
        
      	// Keys are compared as plain strings, so "10" sorts before "9".
      	Set<String> set = groupChildMap.keySet();
        groups = new ArrayList<String>(set);
        Collections.sort(groups,
                new Comparator<String>() {
                    public int compare(String object1, String object2) {
                        return object1.compareTo(object2);
                    }
                });
    	
     }
 
    /**
     * The map is looked up by the group's key, the sorted key at groupPosition.
     */
    public ArrayList<String> getChild(int groupPosition, int childPosition) {
    	// Each entry is split as value / 100 and value % 100, and the remainders whose hundreds
    	// part equals childPosition come back as strings, e.g. entries 102, 305, 307, 410 with
    	// childPosition 3 give ["5", "7"], returning once 410 is reached.
    	ArrayList<String> srcChildArrayList = null;
    	ArrayList<String> dstChildArrayList = null;
    	
    	srcChildArrayList = groupChildMap.get(getGroup(groupPosition));
    	
    	// Sorts the list stored in the map in place, comparing entries as numbers, so the loop
    	// below meets the tables in order.
    	Collections.sort(srcChildArrayList,
                new Comparator<String>() {
                    public int compare(String object1, String object2) {
                        // An entry that is not an integer string makes this comparison throw
                        // NumberFormatException.
                        return Integer.valueOf(object1).compareTo(Integer.valueOf(object2));
                    }
                });

    	dstChildArrayList = new ArrayList<String>();
    	
    	int size = srcChildArrayList.size();
 	    int table;
	    int sub;

	    for(int i=0; i<size; i++) {
	    	table = Integer.parseInt(srcChildArrayList.get(i)) / 100; 
		    sub = Integer.parseInt(srcChildArrayList.get(i)) % 100; 
		    
		    // Together these bounds mean table == childPosition; since the list is sorted, the
		    // first larger table ends the scan early.
		    if(table >= childPosition && table < (childPosition+1)) {
		    	dstChildArrayList.add(sub+"");
		    } 
		    else if(table >= (childPosition+1)) {
		    	return dstChildArrayList;
		    }
	    }

    	return dstChildArrayList;
    }
    
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		StringBuilder stringBuilder = null;
		ArrayList<String> grpChild = null;
		
		if(convertView == null) {
			holder = new RowHolder();
			// Child rows are inflated with no parent, while group rows pass the parent with
			// attachToRoot false.
			convertView = this.inflater.inflate(R.layout.versioninfo_child_view_row, null);
			
			holder.tableImage = (ImageView)convertView.findViewById(R.id.ivtablechild);
            convertView.setTag(holder);
        }
		else {
            holder = (RowHolder)convertView.getTag(); 
        }

		stringBuilder = new StringBuilder();
		grpChild = getChild(groupPosition, childPosition);

	    for(int i=0; i<grpChild.size(); i++) {
	    	stringBuilder.append(grpChild.get(i)+" ");
	    }
		return convertView;
	}

    /**
     * Every group reports the same fixed child count, whatever its list holds.
     */
    public int getChildrenCount(int groupPosition) {
        return 24;
    }
    
    public String getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }
    
    public int getGroupCount() {
        return this.groups.size();
    }
    
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
 		if(convertView == null) {
 			holder = new RowHolder();
 			convertView = this.inflater.inflate(R.layout.versioninfo_list_view_row, parent, false);
			
			holder.versionText = (TextView)convertView.findViewById(R.id.tvversion);
			holder.arrowView = (ImageView)convertView.findViewById(R.id.ivarrow);
            convertView.setTag(holder);
        }
		else {
            holder = (RowHolder)convertView.getTag(); 
        }

 		// The arrow image is set on every bind, since a recycled row may still show another
 		// group's state.
 		if(isExpanded) {
 			holder.arrowView.setImageResource(R.drawable.config_pulldown_down);
 		} else {
			holder.arrowView.setImageResource(R.drawable.config_pulldown_left);
 		}

        // The label is the channel string resource directly followed by the group key, with no
        // separator added.
        holder.versionText.setText(context.getString(R.string.channel) +this.getGroup(groupPosition));
        
        return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
 
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Group rows fill versionText and arrowView and child rows fill only tableImage, so the other
     * fields stay null in each kind.
     */
    private class RowHolder {
        public ImageView tableImage;
        public TextView versionText;
        public ImageView arrowView;
    }
 
 }
