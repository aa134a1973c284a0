/*
 * Full-screen translucent dialog that shows a title and a vertical column of buttons, one per
 * background resource in the given list. Every button shares one click listener and tells itself
 * apart by its id. The title, list, context and listener come from the four-argument constructor
 * and are read in onCreate.
 */
package com.jalroria.common.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.R;

import java.util.ArrayList;

public class Custom_SelectDialog extends Dialog {

	private Context context;
	public int popuptitle;
	private LinearLayout layout;
	private ArrayList<Integer> buttonBackgrounds;
	private View.OnClickListener clickListener;
	
	/**
	 * This constructor sets none of the fields that onCreate reads.
	 */
	public Custom_SelectDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public Custom_SelectDialog(Context context, int title , ArrayList<Integer> backgrounds	,View.OnClickListener clickListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		popuptitle = title;
		buttonBackgrounds = backgrounds;
		this.clickListener = clickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT);
		// Replacing flags outright leaves dimming as the only window flag; 0.8 darkens most of
		// what lies behind.
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = 0.8f;
		getWindow().setAttributes(wmlp);
		setContentView(R.layout.custom_select_popup);
		TextView titleText = (TextView) findViewById(R.id.popuptitle);
		// The title is a string resource id, so the int overload of setText is used.
		titleText.setText(popuptitle);
		
		layout = (LinearLayout)findViewById(R.id.dynamiclayout);
		addButtons();
	}
	
	private void addButtons(){
		for(int i = 0 ; i < buttonBackgrounds.size(); i++) {
			LinearLayout.LayoutParams params	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0,0,0,Utils.getPixelsforDp(context, 20));
			Button button = new Button(context);
			// Ids are 28672 plus the list index, so the shared listener can get the index back as
			// id minus 28672; the third button, for example, is 28674.
			button.setId(28672 + i);
			button.setBackgroundResource(buttonBackgrounds.get(i));
			button.setOnClickListener(clickListener);
			layout.addView(button, params);
		}
	}
}
