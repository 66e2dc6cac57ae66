// Stand-in for the AR library's sensor filter (com.vellelin.android.opengl.util.LowPassFilter):
// the library is not served anywhere. The stand-in renders nothing, so the value is only kept.
package com.vellelin.android.opengl.util;

public class LowPassFilter {

    /** Filter strength: the lower, the smoother (1 means no filter). */
    public static float ALPHA = 0.25f;
}
