/*
 * Shows a translucent popup below an anchor view. Views added with addView stack vertically in the
 * popup's content layout, and show and dismiss open and close the window.
 */
package com.ixvatro.common.ui.views.tutor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A tutorial hint shown in a popup below its anchor view. Views added with addView make up its
 * content.
 */
public class TutorPopup {

    private final View anchor;
    private final LinearLayout content;
    private final PopupWindow window;

    public TutorPopup(View anchor) {
        this.anchor = anchor;
        this.content = new LinearLayout(anchor.getContext());
        this.content.setOrientation(LinearLayout.VERTICAL);
        // 10 dp is converted to pixels; for example, a density of 2 gives 20 px on every side.
        int padding = (int) (10 * anchor.getResources().getDisplayMetrics().density);
        this.content.setPadding(padding, padding, padding, padding);
        // The window sizes itself to its content.
        this.window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The black background has alpha 220 of 255, so it is nearly opaque.
        this.window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
    }

    public void addView(View view) {
        content.addView(view);
    }

    public void show() {
        // Opens the popup just below the anchor, aligned with its left edge.
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
