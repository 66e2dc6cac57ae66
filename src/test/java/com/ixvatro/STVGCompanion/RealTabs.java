package com.ixvatro.STVGCompanion;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and its TabSpec keep the tabs in a TabHost of
 * their own, apart from the layout, so no tab's content is ever shown. These shadows replace them
 * and let the framework's TabActivity and TabHost run (@Config(shadows = {RealTabs.Activity.class,
 * RealTabs.Host.class, RealTabs.Spec.class})).
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /**
     * An empty shadow: TabSpec runs unshadowed.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
