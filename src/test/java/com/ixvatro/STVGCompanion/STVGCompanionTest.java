package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.template.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class,
        STVGCompanionTest.WidgetHost.class})
public class STVGCompanionTest {

    /**
     * Robolectric drops updates addressed to a widget provider; like a home screen, this one hands
     * them to the provider's widgets, on the main thread.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            int[] ids = getAppWidgetIds(provider);
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }

    @Test
    public void eachTabOpens() {
        STVGStartupScreen launcher = Robolectric.buildActivity(STVGStartupScreen.class).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        for (String tag : new String[]{"trips", "map", "disruptions", "departures"}) {
            activity.showTab(tag);
            shadowOf(Looper.getMainLooper()).idle();
            View content = activity.getTabHost().getCurrentView();
            assertEquals(tag, activity.getTabHost().getCurrentTabTag());
            assertNotNull(tag, content.getParent());
            assertTrue(tag, ((ViewGroup) content).getChildCount() > 0);
        }
    }

    @Test
    public void widgetShowsDeparturesOfNearestStop() throws Exception {
        replacement.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(STVGDeparturesWidget.class, R.layout.widget_departures_container);
        Robolectric.buildService(STVGDeparturesWidget.STVGUpdateService.class).create();
        // A fresh fix about 45 m from Rathaus (MRCV 1719605, 6047241).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.44779);
        here.setLatitude(47.06524);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        new STVGDeparturesWidget().onReceive(app, new Intent(app, STVGDeparturesWidget.class)
                .setAction(DeparturesWidget.myAction));
        TextView origin = null;
        TextView first = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(widgets).getViewFor(id);
            origin = view.findViewById(R.id.widget_departures_origin);
            first = view.findViewById(R.id.widget_departures_first_row_txt);
            if (origin != null && first != null && first.getText().length() > 0) {
                break;
            }
        }
        assertEquals("Rathaus", origin.getText().toString());
        assertTrue(first.getText().toString(), first.getText().toString().contains("\u2192"));
    }
}
