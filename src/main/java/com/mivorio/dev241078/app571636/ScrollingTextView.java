package com.mivorio.dev241078.app571636;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link android.widget.TextView} that can scroll
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // The view always reports focus, so marquee scrolling keeps running while another view
        // holds the real focus.
        return true ;
    }

    @Override
    protected void onFocusChanged(final boolean focused, int direction, Rect previousFocusRect) {
        // Losing focus is dropped so that the text never stops scrolling.
        if (focused) {
            // only pass on gaining focus, never losing it
            super.onFocusChanged(true, direction, previousFocusRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Losing window focus is dropped so that the text never stops scrolling.
        if (focused) {
            // only pass on the window gaining focus, never losing it
            super.onWindowFocusChanged(true);
        }
    }
}
