/*
 * Spinner adapter over a fixed string array. The closed spinner uses the platform
 * simple_spinner_item layout, and the opened list uses the layout given by resourceId. Both paths
 * reuse a recycled row when one is passed in, then fill its android.R.id.text1 TextView with the
 * item text, store that text as the view's tag and paint it black.
 */
package com.jalroria.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Common_SpinnerAdapter extends ArrayAdapter<String>
{
	private int resourceId;
	private String[] items = new String[0];
	private Context context;

	public Common_SpinnerAdapter(Context context, int resourceId, String[] items) {
		super(context, resourceId, items);
		this.items = items;
		this.context = context;
		this.resourceId = resourceId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View spinrow = convertView;
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			spinrow = inflater.inflate(resourceId, parent, false);
		}

		// The drop-down layout must contain a TextView with id text1; setTextSize with a plain
		// number is in sp, so drop-down rows use 25 sp against 15 sp for the closed view.
		TextView main_text = (TextView) spinrow.findViewById(android.R.id.text1);
		main_text.setText(items[position]);
		main_text.setTag(items[position]);
		main_text.setTextColor(Color.BLACK);
		main_text.setTextSize(25);

		return spinrow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View spinrow = convertView;
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			spinrow = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		TextView main_text = (TextView) spinrow.findViewById(android.R.id.text1);
		main_text.setText(items[position]);
		main_text.setTag(items[position]);
		main_text.setTextColor(Color.BLACK);
		main_text.setTextSize(15);
		return spinrow;
	}
}
