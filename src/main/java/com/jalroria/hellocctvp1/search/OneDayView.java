/*
 * A single calendar cell that inflates layout oneday into itself and shows a day label with two
 * icons, one for records and one for events. Its background swaps between a normal and a selected
 * drawable. It keeps the last two icon flags so the owning month grid can read them back. Both
 * setDayView and setIconImageView set the icons and flags, but only setIconImageView recolors the
 * label. Every method that touches child views goes through rootView, which only inflateLayout
 * assigns.
 */
package com.jalroria.hellocctvp1.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.hellocctvp1.R;

public class OneDayView extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "OneDayView";
	private Context context;

	/**
	 * Mirrors the last flags passed to setDayView or setIconImageView; hasRecordData and
	 * hasEventData read them back.
	 */
	private boolean hasRecord = false;
	private boolean hasEvent = false;

	/**
	 * Inflating with attachToRoot true returns this view itself, so child lookups search this
	 * cell's own children; it is assigned only by inflateLayout.
	 */
	private View rootView;
	
	public OneDayView(Context context) {
		super(context, null);
		this.context = context;
		inflateLayout();
	}
	
	public OneDayView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public OneDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		inflateLayout();
	}

	private void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated children directly under this RelativeLayout instead
		// of returning a detached tree.
		rootView = inflater.inflate(R.layout.oneday, this, true);
	}

	public boolean hasEventData() {
		return hasEvent;
	}

	public boolean hasRecordData() {
		return hasRecord;
	}

	/**
	 * true picks the highlighted drawable and false restores the normal one; the month grid calls
	 * false on the old day and true on the new one.
	 */
	public void setBackgroundImage(boolean selected) {
		if(selected) {
	    	rootView.findViewById(R.id.rlDay).setBackgroundResource(R.drawable.search_day_bg_ro);
		} else {
	    	rootView.findViewById(R.id.rlDay).setBackgroundResource(R.drawable.search_day_bg_nor);
		}
	}
	
	/**
	 * The int overloads convert with String.valueOf, so 7 becomes "7"; the overloads without flags
	 * hide both icons and clear both flags.
	 */
	public void setDayView(int day) {
		setDayView(String.valueOf(day), false, false);
	}

	public void setDayView(int day, boolean isRecord, boolean isEvent) {
		setDayView(String.valueOf(day), isRecord, isEvent);
	}
	
	public void setDayView(String day) {
		setDayView(day, false, false);	
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each icon's space reserved, so hiding an icon does not
	 * shift the label.
	 */
	public void setDayView(String day, boolean isRecord, boolean isEvent) {
    	((TextView)rootView.findViewById(R.id.txDay)).setText(day);

    	ImageView iconRecord = (ImageView)rootView.findViewById(R.id.ivRecord);
    	ImageView iconEvent = (ImageView)rootView.findViewById(R.id.ivEvent);
    	if(isRecord) {
        	iconRecord.setVisibility(View.VISIBLE);
    	} else {
    		iconRecord.setVisibility(View.INVISIBLE);
    	}
    	if(isEvent) {
        	iconEvent.setVisibility(View.VISIBLE);
    	} else {
    		iconEvent.setVisibility(View.INVISIBLE);
    	}
    	
    	this.hasRecord = isRecord;
    	this.hasEvent = isEvent;
	}
	
	/**
	 * Unlike setDayView, this leaves the label text alone and recolors it: white when neither flag
	 * is set, blue when either is. For example, (true, false) gives blue text and shows only the
	 * record icon.
	 */
	public void setIconImageView(boolean isRecord, boolean isEvent) {
    	TextView txDay = (TextView)rootView.findViewById(R.id.txDay);
    	ImageView iconRecord = (ImageView)rootView.findViewById(R.id.ivRecord);
    	ImageView iconEvent = (ImageView)rootView.findViewById(R.id.ivEvent);
    	
    	if(isRecord == false && isEvent == false) {
    		txDay.setTextColor(getResources().getColor(R.color.white_default));
    	} else {
    		txDay.setTextColor(getResources().getColor(R.color.blue_default));
    	}
    	
    	if(isRecord) {
        	iconRecord.setVisibility(View.VISIBLE);
    	} else {
    		iconRecord.setVisibility(View.INVISIBLE);
    	}
    	if(isEvent) {
        	iconEvent.setVisibility(View.VISIBLE);
    	} else {
    		iconEvent.setVisibility(View.INVISIBLE);
    	}
    	
    	this.hasRecord = isRecord;
    	this.hasEvent = isEvent;
	}
}
