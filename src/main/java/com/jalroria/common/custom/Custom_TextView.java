package com.jalroria.common.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that wraps text by itself at character breaks that fit the width and draws each line.
 */
public class Custom_TextView extends TextView {

	private int layoutWidth = 0;
	private List<String> lines = new ArrayList<String>();
	private Paint paint;

	public Custom_TextView(Context context) {
		super(context);
	}

	public Custom_TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Custom_TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Splits text into lines that fit within width minus horizontal padding and returns the needed
	 * height; with no width the line list is left as it was.
	 */
	private int layoutText(String text, int width, int height) {

		int ypos = height;
		int consumed = 0;

		paint = getPaint();
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTextSize(getTextSize());

		if (width > 0) {
			layoutWidth = width - getPaddingLeft() - getPaddingRight();
			lines.clear();
			do {
				consumed = paint.breakText(text, true, layoutWidth, null);
				if (consumed > 0) {
					lines.add(text.substring(0, consumed));
					text = text.substring(consumed);
					// Height grows by one line per wrapped line only when no height was given; a
					// fixed height is returned with padding only.
					if (height == 0) {
						ypos += getLineHeight();
					}
				}
			} while (consumed > 0);
		}
		ypos = ypos + getPaddingTop() + getPaddingBottom();
		return ypos;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Lines are drawn on baselines one line height apart starting below the top padding;
		// super.onDraw is not called, so the usual text drawing is replaced. They are rebuilt from
		// the current text first, since a text change on a view of fixed size is only redrawn, not
		// measured again.
		layoutText(getText().toString(), getWidth(), getHeight());
		float yPos = getPaddingTop() + getLineHeight();
		for (String lineString : lines) {
			canvas.drawText(lineString, getPaddingLeft(), yPos, paint);
			yPos = yPos + getLineHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		String text = getText().toString();
		int desired = layoutText(text, width, height);
		// Only an unspecified height of 0 takes the computed height; otherwise the size from
		// super.onMeasure is kept.
		if (height == 0) {
			setMeasuredDimension(width, desired);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			String text = getText().toString();
			layoutText(text, w, h);
		}
	}
	
}
