/*
 * Keeps a two-state image button whose state is simply which drawable it currently shows, compared
 * by identity with the toggle drawable from the styleable. Each touch release flips the drawable
 * through toggleImage. Callers can read the state with isToggledOn or force it with
 * toggleImage(boolean). All switching is skipped when no toggle drawable was supplied.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.daldalor.R;

/**
 * Image button that switches between its normal drawable and a toggle drawable,
 * given as a styled attribute, each time a touch is released.
 */
public class CustomToggleImageButton extends ImageButton implements View.OnTouchListener
{
    private Drawable normalImage;
    private Drawable toggleImage;
    private boolean hasToggleImage = false;

    public CustomToggleImageButton(Context context) {
        super(context);
        init(null);
    }

    public CustomToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        super.setOnTouchListener(this);

        // Read once during construction; turning the toggle off always restores this drawable
        // object, even if a different image was set afterwards.
        this.normalImage = getDrawable();

        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomToggleImageButton);
            // First attribute of the styleable holds the toggled drawable
            toggleImage = a.getDrawable(0);

            a.recycle();

            hasToggleImage = toggleImage != null;
        }
    }

    public boolean isToggledOn()
    {
        // Without a toggle drawable, toggleImage is null, so this returns true only when the
        // button shows no image at all.
        return getDrawable() == toggleImage;
    }

    public void toggleImage()
    {
        if (hasToggleImage)
        {
            // Any drawable other than the toggle one, including an image set from outside, counts
            // as off and flips to the toggle image.
            if (getDrawable() == toggleImage)
            {
                this.setImageDrawable(normalImage);
            }
            else
            {
                this.setImageDrawable(toggleImage);
            }
        }
    }

    public void toggleImage(boolean turnOn)
    {
        if (hasToggleImage)
        {
            if (!turnOn)
            {
                this.setImageDrawable(normalImage);
            }
            else
            {
                this.setImageDrawable(toggleImage);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                // Toggles on every release, including one that ends outside the button. This runs
                // before the standard handler performs the click, so a click listener already sees
                // the new state through isToggledOn.
                toggleImage();
                break;
            }
        }

        return super.onTouchEvent(motionEvent);
    }
}
