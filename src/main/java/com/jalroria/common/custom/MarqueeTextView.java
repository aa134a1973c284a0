/*
 * TextView that always reports itself focused and ignores focus-loss events, so focus-dependent
 * behaviour such as marquee scrolling acts as if the view held focus at all times.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains in focus reach the superclass; a loss is dropped, so state is never cleared.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped in the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
