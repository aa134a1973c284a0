/*
 * Builds a month calendar grid: a header row of weekday names from the days string array, then six
 * rows of seven OneDayView cells. All 42 cells share the click listener passed to the
 * four-argument constructor, which is the only constructor that builds the grid. setCalendarDay
 * works out the first weekday and the month length, and updateDays uses them to fill the cells,
 * storing firstDayOffset and monthDays. The per-day methods map a day index to a cell by adding
 * firstDayOffset, so setCalendarDay must run before them.
 */
package com.jalroria.hellocctvp1.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroria.hellocctvp1.R;

import java.util.Calendar;

public class OneMonthView extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "OneMonthView";
	private Context context;
	private OneDayView[] dayViews;
	private OnClickListener clickListener = null;

	private int year, month;
	/**
	 * Number of blank cells before day 1, from 0 for a Sunday start to 6 for a Saturday start; set
	 * by updateDays.
	 */
	private int firstDayOffset = 0;
	private int monthDays = 0;

	/**
	 * Six weeks of seven cells fits any month: the worst case, a 31-day month starting on
	 * Saturday, needs 6 + 31 = 37 cells.
	 */
	private final int dayCount = 6*7;
	
	public OneMonthView(Context context, OnClickListener listener, int year, int month) {
		super(context, null);
		this.context = context;
		clickListener = listener;
		this.year = year;
		this.month = month;
		this.clickListener = listener;
		buildLayout();
	}
	
	public OneMonthView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public OneMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	private void buildLayout() {
		dayViews = new OneDayView[dayCount];
		
		//Day Layout 생성
		LinearLayout monthLayout = this;
        monthLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout weekLayout = new LinearLayout(context);
        weekLayout.setOrientation(LinearLayout.HORIZONTAL);
        weekLayout.setBackgroundResource(R.drawable.search_week_bg);
        // Labels are read by index 0 to 6 in header order, so the array needs at least seven
        // entries.
        String weekString[] = context.getResources().getStringArray(R.array.days); 
        for(int kk=0; kk < 7; kk++) {
        	LinearLayout dayLayout = new LinearLayout(context);
        	dayLayout.setOrientation(LinearLayout.HORIZONTAL);
        	dayLayout.setGravity(Gravity.CENTER);
        	dayLayout.setBackgroundResource(R.drawable.search_week_bg);
            LinearLayout.LayoutParams dayParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	
        	TextView dayText = new TextView(context);
        	dayText.setGravity(Gravity.CENTER);
        	dayText.setText(weekString[kk]);
        	dayText.setTextColor(getResources().getColor(R.color.white_default));
        	dayLayout.addView(dayText, dayParam);
        	
        	LinearLayout.LayoutParams weekParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	weekParam.setMargins(3, 0, 2, 0);
            weekLayout.addView(dayLayout, weekParam);
        }
        
        LinearLayout.LayoutParams weekLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        weekLayoutParam.setMargins(3, 0, 4, 0);
        monthLayout.addView(weekLayout, weekLayoutParam);

        int dayPos = 0;
        for(int kk=0; kk < 6; kk++) {
	        LinearLayout oneWeekLayout = new LinearLayout(context);
	        oneWeekLayout.setOrientation(LinearLayout.HORIZONTAL);
	        oneWeekLayout.setGravity(Gravity.CENTER);
	        
        	for(int k=0; k < 7; k++) {
	            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	            // Row-major index: row kk, column k; for example, row 2 column 3 is cell 17.
	            dayPos = kk*7 + k;
	            dayViews[dayPos] = new OneDayView(context);
	            // The listener is shared by every cell; updateDays later sets each cell's tag to
	            // its day number, or 0 for a blank cell.
	            dayViews[dayPos].setOnClickListener(clickListener);
	            
	            layoutParam.setMargins(3, 0, 2, 0);
	            oneWeekLayout.addView(dayViews[dayPos], layoutParam);
	        }
	        LinearLayout.LayoutParams oneLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            oneLayoutParam.setMargins(3, 0, 4, 5);
            monthLayout.addView(oneWeekLayout, oneLayoutParam);
            
        }		
	}
	
	private void updateDays(int weekStart, int maxDays) {		
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
		// the blank cells before day 1. For example, Wednesday (4) puts day 1 at index 3.
		firstDayOffset = weekStart - 1;
		monthDays = maxDays;
		
		int daysIndex = 1;
		for(int i=0; i < dayViews.length; i++) {
			// With offset 3 and 30 days, indexes 3 to 32 get days 1 to 30, and indexes 0 to 2 and
			// 33 to 41 are blanked with tag 0.
			if(i < firstDayOffset || daysIndex > maxDays) {
				dayViews[i].setDayView("");
				dayViews[i].setTag(0);
			} else {
				dayViews[i].setDayView(daysIndex);
				dayViews[i].setTag(daysIndex);
				daysIndex++;
			}
		}
	}

	public void clearIconImage() {
		for(int i = 0; i <= monthDays; i++) {
			// Resets the label color and hides both icons on cells counted from firstDayOffset,
			// using setIconImageView(false, false).
			dayViews[firstDayOffset + i].setIconImageView(false, false);
		}
	}

	/**
	 * Index i addresses cell firstDayOffset + i, so index 0 is the cell that holds day 1.
	 */
	public boolean hasEventData(int index) {
		return dayViews[firstDayOffset + index].hasEventData();
	}
	
	public boolean hasRecordData(int index) {
		return dayViews[firstDayOffset + index].hasRecordData();
	}
	
	public void setCalendarDay(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, with January as 0, so month is read that way; setting day 1
		// makes DAY_OF_WEEK report the month's first weekday.
		calendar.set(year, month, 1);
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// getActualMaximum gives the real length of that month, for example 29 for February in a
		// leap year.
		updateDays(calendar.get(Calendar.DAY_OF_WEEK), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setIconImage(int day, boolean hasRecordData, boolean hasEventData) {		
		// Guards only the upper end of the 42-cell array; for example, offset 6 and day 36 reach
		// index 42 and are skipped.
		if( (day + firstDayOffset) < dayCount ) {
			dayViews[firstDayOffset + day].setIconImageView(hasRecordData, hasEventData);
		}
	}

	public void setSelectDayImage(int frontDay, int lastDay) {
		// Clears the highlight on frontDay and sets it on lastDay. Any index outside 0 to
		// monthDays - 1, such as -1, is ignored for that side.
		if(frontDay >= 0 && frontDay < monthDays) dayViews[firstDayOffset + frontDay].setBackgroundImage(false);
		if(lastDay >= 0 && lastDay < monthDays) dayViews[firstDayOffset + lastDay].setBackgroundImage(true);
	}
}
