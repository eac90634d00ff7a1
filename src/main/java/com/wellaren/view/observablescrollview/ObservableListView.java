/*
 * Each gesture starts at ACTION_DOWN, which records the start Y and marks the next move as the
 * first. Moves report the distance from that start, and release or cancel reports its sign. The
 * events always go on to the ListView, so it scrolls as usual.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports the touches on it to its callbacks: the finger going down, the drag,
 * and on release or cancel the direction of the drag.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean firstScroll;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moved up: down at y 500 and a move to 420 gives 80.
                    callbacks.onScrollChanged((int) (downY - ev.getY()), firstScroll, true);
                    firstScroll = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float moved = ev.getY() - downY;
                    // Going up from 500 to 420 gives moved -80, so UP; no movement at all gives
                    // STOP.
                    callbacks.onUpOrCancelMotionEvent(moved < 0 ? ScrollState.UP : moved > 0 ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
