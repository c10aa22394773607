/*
 * Turns a text view into a tap target. The view registers itself as its own touch listener. It can
 * show a translucent gray background while a finger is down, and it calls a single ClickListener
 * when the finger lifts. The public willDisplayDepressedColor flag controls the background change
 * on press, release and cancel alike, and the listener can be set or replaced at any time before a
 * release.
 */
package com.daldalor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daldalor.R;

public class CustomClickTextView extends CustomTextView implements View.OnTouchListener
{
    private static final int NORMAL_COLOR = Color.argb(0, 255, 255, 255);
    private static final int DEPRESSED_COLOR = Color.argb(150, 0, 0, 0);

    private ClickListener listener;
    /**
     * Defaults to false, so a press shows no gray background unless a caller sets this flag.
     */
    public boolean willDisplayDepressedColor;

    public CustomClickTextView(Context context) {
        super(context);
        init(null);
    }

    public CustomClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomClickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Registering here means this view gets every touch event, but a later setOnTouchListener
        // call would replace it and stop both the press feedback and the click callback.
        super.setOnTouchListener(this);
    }

    //region Click listener

    public interface ClickListener
    {
        void onClick();
    }

    public void setClickListener(ClickListener listener)
    {
        this.listener = listener;
    }

    //endregion

    //region Touch methods

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (willDisplayDepressedColor)
                {
                    this.setBackgroundResource(R.color.translucentGray);
                }
                break;
            }

            // The click fires on every release, including one that ends outside the view's bounds,
            // because only the action type is checked.
            case MotionEvent.ACTION_UP:
            {
                if (willDisplayDepressedColor)
                {
                    // Resource id 0 clears the background, so after a press the view ends with no
                    // background rather than any it had before.
                    this.setBackgroundResource(0);
                }

                if (listener != null)
                {
                    listener.onClick();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if (willDisplayDepressedColor)
                {
                    this.setBackgroundResource(0);
                }
                break;
            }
        }
        // Runs the standard touch handling here and consumes the gesture, so the release reaches
        // this view even when it is not clickable, and the view does not run onTouchEvent again.
        super.onTouchEvent(motionEvent);
        return true;
    }

    //endregion
}
