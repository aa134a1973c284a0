/*
 * Shows a list of ContentListInfo entries as rows with an image at the left, a one-line text at
 * the right edge and a two-line text filling the space between them. getView inflates the row
 * layout for each new row, adds the three views in code through addRowViews, caches them in an
 * ImageRowHolder set as the row's tag, and then binds the entry at that position. Every element of
 * items must be a ContentListInfo, or the cast in getView throws ClassCastException.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class CustomFrontImageListAdapter extends ArrayAdapter<Object> {
	final String tag = "CustomFrontImageListAdapter";
    private Context context;
    private int layoutResId = 0;
    private LayoutInflater inflater;
    private ArrayList<Object> items;
    
    public CustomFrontImageListAdapter(Context context, int layoutResourceId, ArrayList<Object> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = objects;
    }

    /**
     * Holds the views found by id once per inflated row, so a recycled row skips the lookups.
     */
    private static class ImageRowHolder {
    	public RelativeLayout rowLayout;
    	public TextView text1View;
    	public TextView text2View;
       	public ImageView imageView;
    }

    /**
     * Requires the inflated layout to contain a RelativeLayout with id rllistviewrow; the ids set
     * here are the ones getView looks up afterwards.
     */
    private void addRowViews(View row) {
    	RelativeLayout parentMain = (RelativeLayout)row.findViewById(R.id.rllistviewrow); 

    	//////////////////////// Create View ////////////////////////
    	ImageView imageView = new ImageView(context);
    	TextView text1View = new TextView(context);
    	TextView text2View = new TextView(context);

    	//////////////////////// Create Layout Params ////////////////////////
    	RelativeLayout.LayoutParams rap0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	rap0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	rap0.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap0.setMargins(Utils.getPixelsforDp(context, 12), 0, Utils.getPixelsforDp(context, 5), 0);
    	
    	RelativeLayout.LayoutParams rap1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// item1's text is pinned to the right edge, 12 dp in from it and vertically centred.
    	rap1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	rap1.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap1.setMargins(Utils.getPixelsforDp(context, 5), 0, Utils.getPixelsforDp(context, 12), 0);
    	
    	// The middle text anchors to the image on its left and to the first text view on its
    	// right, so it takes the width they leave, e.g. a row reads image, item2, item1 from left
    	// to right.
    	RelativeLayout.LayoutParams rap2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	rap2.addRule(RelativeLayout.RIGHT_OF, 36864);
    	rap2.addRule(RelativeLayout.LEFT_OF, 32768);
    	rap2.addRule(RelativeLayout.CENTER_VERTICAL);
    	rap2.setMargins(Utils.getPixelsforDp(context, 12), 0, Utils.getPixelsforDp(context, 5), 0);
    	
    	//////////////////////// Set View(imageView, textView) ////////////////////////
    	imageView.setId(36864);
    	parentMain.addView(imageView, rap0);

    	text1View.setId(32768);
    	text1View.setMaxLines(1);
    	text1View.setEllipsize(TextUtils.TruncateAt.END);
    	text1View.setTextAppearance(context, R.style.ListRowText);
    	text1View.setGravity(Gravity.CENTER_VERTICAL);
    	parentMain.addView(text1View, rap1);
    	
    	text2View.setId(32769);
    	// Allows two lines for the middle text, where the right-hand text is limited to one.
    	text2View.setMaxLines(2);
    	text2View.setEllipsize(TextUtils.TruncateAt.END);
    	text2View.setTextAppearance(context, R.style.ListRowText);
    	text2View.setGravity(Gravity.CENTER_VERTICAL);
    	parentMain.addView(text2View, rap2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        ImageRowHolder holder = null;
        ContentListInfo info = null;
        info = (ContentListInfo)items.get(position);

        // A null convertView means no recycled row is available, so a new row is inflated and
        // built once.
        if (row == null) {
        	holder = new ImageRowHolder();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            row = inflater.inflate(layoutResId, null);
            
            // Must run before the findViewById calls, because the views exist only once
            // addRowViews has added them.
            addRowViews(row);
            
            holder.imageView = (ImageView)row.findViewById(36864);
            
            holder.text1View = (TextView)row.findViewById(32768);
            holder.text2View = (TextView)row.findViewById(32769);
            row.setTag(holder);
        }
        else {
        	// A recycled row already holds its views, built on its first pass through the branch
        	// above.
        	holder = (ImageRowHolder)row.getTag();
        }

        // The image and both texts are overwritten on every bind, since a recycled row still shows
        // the previous entry; getItem7 is passed as a drawable resource id.
        if (info != null) {
        	holder.imageView.setImageResource(info.getItem7());

        	holder.text1View.setText(info.getItem1());
            holder.text2View.setText(info.getItem2());
        }
        return row;
    }
}
