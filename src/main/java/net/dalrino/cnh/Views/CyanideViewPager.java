/*
 * ViewPager whose touch handlers catch IllegalArgumentException from the base class and print its
 * stack trace instead of letting it escape.
 */
package net.dalrino.cnh.Views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CyanideViewPager extends ViewPager {
    public CyanideViewPager(Context context) {
        super(context);
    }
    public CyanideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            return super.onTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // After a failure the event counts as not consumed.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            return super.onInterceptTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // After a failure the pager does not take over the gesture, leaving it to child views.
        return false;
    }
}
