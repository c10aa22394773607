/*
 * Gives an image button pressed-state feedback by handling its own touches. On press it swaps in a
 * pressed drawable read from the CustomImageButton styleable, or darkens the image with a color
 * filter when no such drawable was given. On release or cancel it restores the drawable captured
 * at construction, or sets a fully transparent filter. Each event is then passed to the standard
 * ImageButton handling, whose result decides whether the gesture is consumed.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.daldalor.R;

public class CustomImageButton extends ImageButton implements View.OnTouchListener
{
    /**
     * Alpha 0 makes the filter have no visible effect, which is how release and cancel undo the
     * darkening without removing the filter.
     */
    private static final int NORMAL_COLOR = Color.argb(0, 255, 255, 255);
    private static final int DEPRESSED_COLOR = Color.argb(150, 0, 0, 0);

    private Drawable normalDrawable;
    private Drawable depressedDrawable;
    private boolean hasDepressedDrawable = false;

    public CustomImageButton(Context context) {
        super(context);
        init(null);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        super.setOnTouchListener(this);
        // Captured once during construction, so when a pressed drawable exists, an image set later
        // is replaced by this one on the next release.
        normalDrawable = getDrawable();

        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
            // First attribute of the styleable holds the pressed-state drawable
            depressedDrawable = a.getDrawable(0);
            a.recycle();

            // Buttons created in code pass null attributes, so they always fall back to the color
            // filter.
            hasDepressedDrawable = depressedDrawable != null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (hasDepressedDrawable)
                {
                    setImageDrawable(depressedDrawable);
                }
                else
                {
                    // DEPRESSED_COLOR is black at alpha 150 of 255, so the filter darkens the image
                    // by about 59%.
                    setColorFilter(DEPRESSED_COLOR);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                if (hasDepressedDrawable)
                {
                    setImageDrawable(normalDrawable);
                }
                else
                {
                    setColorFilter(NORMAL_COLOR);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if (hasDepressedDrawable)
                {
                    setImageDrawable(normalDrawable);
                }
                else
                {
                    setColorFilter(NORMAL_COLOR);
                }
                break;
            }
        }
        // The standard handler performs the click on release, so click listeners set on the button
        // still fire.
        return super.onTouchEvent(motionEvent);
    }
}
