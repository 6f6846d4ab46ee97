package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that never takes touches from its children. It scrolls only on touches they leave
 * unhandled, and once it has a touch it keeps it from its parents.
 */
public class VerticalScrollview extends ScrollView {

    public VerticalScrollview(Context context) {
        super(context);
    }

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        ev.getAction();
        // never intercept, so the children receive the touch events
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        super.onTouchEvent(ev);
        // return true so that the parents don't steal the remaining events
        return true;
    }
}
