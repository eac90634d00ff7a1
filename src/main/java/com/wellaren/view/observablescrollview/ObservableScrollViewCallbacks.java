package com.wellaren.view.observablescrollview;

public interface ObservableScrollViewCallbacks {

    /**
     * scrollY is how far the drag has moved the content since the finger went down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
