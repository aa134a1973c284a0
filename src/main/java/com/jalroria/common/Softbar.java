package com.jalroria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The soft bar at the foot of a screen. Its layout holds the LinearLayout softbarBG, into which
 * ParentFragActivity puts the buttons.
 */
public class Softbar extends LinearLayout
{
	public Softbar(Context context)
	{
		super(context);
	}

	/**
	 * This constructor is the one layout inflation calls, so it must stay for the XML soft bar to
	 * inflate.
	 */
	public Softbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
