// Stand-in for the AR library's radar view (com.vellelin.android.plugin.radar.RadarView): the
// library is not served anywhere. It draws nothing.
package com.vellelin.android.plugin.radar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

    public RadarView(Context context) {
        super(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
