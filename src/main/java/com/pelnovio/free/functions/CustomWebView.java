/*
 * Extends WebView to pass scroll changes to an optional callback and to turn a strong downward
 * fling, made while the page is scrolled to its top, into a brief display of an assigned
 * ImageButton. onScrollChanged records the vertical offset in YScrollPosition. onTouchEvent feeds
 * touches to the gesture detector only while that offset is 0. setBinLayout has to supply the
 * button before a fling can show it.
 */
package com.pelnovio.free.functions;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageButton;

public class CustomWebView extends WebView
{
    /**
     * Stays null until setBinLayout is called; onFling checks for null and does nothing then.
     */
    public ImageButton binImageButton;

    /**
     * Last vertical offset seen by onScrollChanged; only while it is 0 are gestures detected.
     */
    public int YScrollPosition = 0;

    public CustomWebView(Context context)
    {
        super(context);
        // Field initializers run before this body, so simpleOnGestureListener already exists here;
        // the other two constructors repeat this line.
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop)
    {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        // The callback runs before YScrollPosition is updated, so inside it the field still holds
        // the previous offset.
        if (mOnScrollChangedCallback != null)
            mOnScrollChangedCallback.onScrolled(left, top);

        YScrollPosition = top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The detector sees events only at the top, but every event still reaches the WebView
        // below, so scrolling works either way.
        if (YScrollPosition == 0)
            gestureDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    public GestureDetector gestureDetector;

    public GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean handled = false;
            try
            {
                // Both events are needed for the distance maths; handled becomes true whenever
                // they are present, whichever branch runs.
                if (e1 != null && e2 != null)
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The larger distance picks the axis, and both the distance and the speed on
                    // that axis must exceed 300. Example: diffX 120, diffY 350 with velocityY 400
                    // counts as a downward swipe; the same diffY with velocityY 250 is ignored.
                    if (Math.abs(diffX) > Math.abs(diffY))
                    {
                        if (Math.abs(diffX) > 300 && Math.abs(velocityX) > 300)
                        {
                            if (diffX > 0)
                                //on swipe right
                                ;
                            else
                                //on swipe left
                                ;
                        }
                    }
                    else
                    {
                        if (Math.abs(diffY) > 300 && Math.abs(velocityY) > 300)
                        {
                            if (diffY > 0)
                            {
                                //on swipe down
                                if (binImageButton != null)
                                {
                                    // Acting only when the button is GONE stops a second swipe
                                    // inside the 2500 ms window from scheduling another hide.
                                    if (binImageButton.getVisibility() == GONE)
                                    {
                                        binImageButton.setVisibility(VISIBLE);

                                        // Handler() binds to the looper of the thread delivering
                                        // the fling, so the hide runs there after 2.5 s.
                                        new Handler().postDelayed(() ->
                                                binImageButton.setVisibility(GONE), 2500);
                                    }
                                }
                            }
                            else
                                //on swipe up
                                ;
                        }
                    }
                    handled = true;
                }
            }
            catch (Exception Ex)
            {
                Ex.printStackTrace();
            }
            return handled;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }
    };

    public ScrollChangedCallback mOnScrollChangedCallback;

    public interface ScrollChangedCallback
    {
        void onScrolled(int scrollX, int scrollY);
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback onScrollChangedCallback)
    {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public void setBinLayout(ImageButton binImageButton)
    {
        this.binImageButton = binImageButton;
    }
}
