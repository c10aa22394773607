/*
 * Adds no behaviour to TextView. Its three constructors pass straight through, covering creation
 * from code, inflation from XML, and inflation with a default style.
 */
package com.daldalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view in layouts. CustomClickTextView builds on it.
 */
public class CustomTextView extends TextView
{
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
