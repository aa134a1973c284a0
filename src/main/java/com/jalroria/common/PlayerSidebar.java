/*
 * A RelativeLayout that fills itself with the player_sidebar layout as soon as it is constructed,
 * whether from code or from XML attributes.
 */
package com.jalroria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalroria.hellocctvp1.R;

public class PlayerSidebar extends RelativeLayout
{
	private Context context = null;
	private View sidebarView = null;
	
	public PlayerSidebar(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	public PlayerSidebar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init()
	{
		inflateLayout();
	}
	
	private void inflateLayout()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// With attachToRoot true, the inflated views become children of this layout, and the
		// returned view is this layout itself.
		sidebarView = inflater.inflate(R.layout.player_sidebar, this, true);
	}
}
