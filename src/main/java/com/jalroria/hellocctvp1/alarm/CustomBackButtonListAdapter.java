/*
 * Binds a list of ContentListInfo items to rows that each show a one-line label and an on/off
 * switch button. getView builds each new row in code through setListView and keeps its label and
 * button in a ListRowHolder stored as the row's tag. It then paints the switch from the item's
 * boolean and tags the button with the item's second value, while the button's clicks go to the
 * listener given to the constructor. getOnOff, setOnOff and setOnOffToggle read or change that
 * boolean in place on the shared list, and a row shows the change the next time getView draws it.
 */
package com.jalroria.hellocctvp1.alarm;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class CustomBackButtonListAdapter  extends ArrayAdapter<Object>
{
	/**
	 * Cached child views of one row, so a recycled row needs no further view lookups.
	 */
	private static class ListRowHolder
	{
		public TextView label;
		public Button switchButton;
        public RelativeLayout rowLayout;
	}

	private final String adapterTag = "CustomAdapter";

    private Context context;
	/**
	 * This is the same list handed to ArrayAdapter, so changes made through setOnOff are seen by
	 * the adapter. Every element must be a ContentListInfo, or the casts below throw
	 * ClassCastException.
	 */
	private ArrayList<Object> items;
	private LayoutInflater inflater;
	private int layoutResId = 0;

    private OnClickListener itemClickListener;

	/**
	 * The listener is attached to every switch button created in setListView and reads the
	 * button's tag to know which item was pressed.
	 */
	public CustomBackButtonListAdapter(Context context, int layoutResId, ArrayList<Object> objects, OnClickListener itemClickListener)
	{
		super(context, layoutResId, objects);

		this.context = context;
		this.layoutResId = layoutResId;
		this.items = objects;
        this.itemClickListener = itemClickListener;
	}

	/**
	 * position must be within the list, or ArrayList.get throws IndexOutOfBoundsException; the
	 * same holds for the two setters below.
	 */
	public boolean getOnOff(int position)
	{
		ContentListInfo data = (ContentListInfo)items.get(position);
		return data.getBoolItem();
	}

	public void setOnOff(int position, boolean onOff)
	{
		ContentListInfo data = (ContentListInfo)items.get(position);
		data.setBoolItem(onOff);
	}

	/**
	 * Flips the stored flag, so true becomes false and the switch_off image appears once the row
	 * is drawn again.
	 */
	public void setOnOffToggle(int position)
	{
		ContentListInfo data = (ContentListInfo)items.get(position);
		data.setBoolItem(!data.getBoolItem());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ContentListInfo data = (ContentListInfo)items.get(position);

		View row = convertView;
		ListRowHolder holder = null;

		// setListView runs only for a newly inflated row, so a recycled row never gets a second
		// label and button added to it.
		if(row == null)
		{
			holder = new ListRowHolder();
			// The inflater is fetched from the context and inflates without a parent view, so the
			// row is not attached to the list here.
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
            setListView(row);

            // These ids are the ones setListView gave to the two views it just added.
            holder.label = (TextView)row.findViewById(0x8000);
            holder.switchButton = (Button)row.findViewById(0x6000);

			row.setTag(holder);
		}
		else
		{
			holder = (ListRowHolder)row.getTag();
		}

		// A null item skips binding, so a recycled row keeps showing whatever it held before.
		if(data != null)
		{
			holder.label.setText(data.getItem1());

			if(data.getBoolItem())
				holder.switchButton.setBackgroundResource(R.drawable.switch_on);
			else
			    holder.switchButton.setBackgroundResource(R.drawable.switch_off);

			// The item's second value rides on the button, and the shared click listener reads it
			// back from the tag.
			holder.switchButton.setTag(data.getItem2());
		}
		
		return row;

	}

    /**
     * Adds the label at the left and the switch at the right of the row's rllistviewrow layout,
     * each centred vertically. The dp margins are converted to pixels for the screen's density.
     */
    public void setListView(View row) {

        RelativeLayout rlListRow = (RelativeLayout)row.findViewById(R.id.rllistviewrow);
        LayoutParams params = null;

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(Utils.getPixelsforDp(context, 12), 0, Utils.getPixelsforDp(context, 5), 0);
        TextView tvTitle = new TextView(context);
        tvTitle.setId(0x8000);
        // A single line with marquee ellipsizing keeps a long label from wrapping the row.
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvTitle.setTextAppearance(context, R.style.ListRowText);
        tvTitle.setGravity(Gravity.CENTER_VERTICAL);
        rlListRow.addView(tvTitle, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(Utils.getPixelsforDp(context, 12), 0, Utils.getPixelsforDp(context, 20), 0);
        Button btnSwitch = new Button(context);
        btnSwitch.setId(0x6000);
        btnSwitch.setOnClickListener(itemClickListener);
        rlListRow.addView(btnSwitch, params);
    }
}
