/*
 * Array adapter for a spinner that styles its own rows: the closed spinner shows small white text,
 * and the drop-down list shows larger black text, each ellipsized to one line. Both views read
 * labels from the array given to the constructor.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Custom_SpinnerAdapter extends ArrayAdapter<String> {
	/**
	 * This is the same array passed to super, indexed by position in both view methods.
	 */
	private String[] items = {};
	private Context context;
	public Custom_SpinnerAdapter(Context context, int textViewResourceId, String[] strings) {
		super(context, textViewResourceId, strings);
		items = strings;
		this.context = context;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, but its text and style are set again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(items[position]);
		textView.setTextColor( android.graphics.Color.BLACK);
        // By default setTextSize takes scaled pixels, while setHeight takes raw pixels.
        textView.setTextSize(25);
        textView.setHeight(50);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(items[position]);
		// The closed spinner is drawn in white at 15, with a 15 px left inset.
		textView.setTextColor( android.graphics.Color.WHITE);
        textView.setTextSize(15);
        textView.setPadding(15, 0,0,0);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		return convertView;
	}
	

}
