// Stand-in for com.artifex.mupdfdemo.MuPDFReaderView of the MuPDF viewer library, which no
// registry here serves. Only the members the app calls: a plain view that shows one page of its
// adapter at a time, scrollable, and moves to the next or previous page.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class MuPDFReaderView extends FrameLayout {

    private final ScrollView scroller;
    private Adapter adapter;
    private int current = 0;

    public MuPDFReaderView(Context context) {
        super(context);
        scroller = new ScrollView(context);
        addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        showCurrent();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    public void moveToNext() {
        if (adapter != null && current + 1 < adapter.getCount()) {
            current++;
            showCurrent();
        }
    }

    public void moveToPrevious() {
        if (adapter != null && current > 0) {
            current--;
            showCurrent();
        }
    }

    /** Called when the page at index i has become the displayed one. */
    protected void onMoveToChild(int i) {
    }

    private void showCurrent() {
        View old = scroller.getChildCount() > 0 ? scroller.getChildAt(0) : null;
        scroller.removeAllViews();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        scroller.addView(adapter.getView(current, old, scroller));
        scroller.scrollTo(0, 0);
        onMoveToChild(current);
    }
}
