/*
 * Runs the app as a tab pager plus a drawer list of pages. Pages that are not tabs are kept in
 * pageStack, and the top one is put into a page container that takes the pager's place, so Back,
 * the home button and reloads act on that page before the tabs. Pages reach the activity through
 * commands, which are posted to the UI thread and turned into stack changes, map bar calls or
 * dialogs. sidebarPages caches the page made for each tag, so a drawer entry reopens the same
 * instance. Map bar events are passed on to the listeners registered here, and the HermesFragment
 * highest on the stack supplies dialogs and gets the speech check result.
 */
package com.ixvatro.MdvCompanion;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.fragments.AugmentedRealityFragment;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragmentExternal;
import com.ixvatro.MdvCompanion.fragments.DisruptionProviderFragment;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;
import com.ixvatro.MdvCompanion.fragments.LinesFragment;
import com.ixvatro.MdvCompanion.fragments.MdvAugmentedRealityFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.NetworkPlanFragment;
import com.ixvatro.MdvCompanion.fragments.OfflineDepartureFragment;
import com.ixvatro.MdvCompanion.fragments.OfflineTripResultsFragment;
import com.ixvatro.MdvCompanion.fragments.TripOverviewFragment;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.interfaces.AugmentedRealityCallbackInterface;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher: the tabs of Companion3Activity plus a sidebar that lists every page. Pages that
 * are not tabs are shown over the tabs in a stack, and Back returns to the page below. It is the
 * controller through which the pages ask for a page, the map or a dialog, and it holds the map bar
 * at the foot of the screen, whose overlay shows what the pages put on the map.
 */
public class Companion3SidebarActivity extends Companion3Activity implements MdvFragment.AppFragmentController,
        MapBarController.MapBarStatusListener, AugmentedRealityCallbackInterface {

    /** The controller of the running launcher; pages created without one take it. */
    public static MdvFragment.AppFragmentController appFragmentController;

    /**
     * Sidebar tags with no TAB_TAG constant of their own; onCreate lists them and createPage maps
     * them to pages.
     */
    private static final String TAG_DISRUPTIONS_EXTERNAL = "disruptions_external";
    private static final String TAG_AUGMENTED_REALITY_HUD = "augmentedReality";

    /**
     * Pages shown over the tabs, bottom first, and the last one is the visible page. An empty list
     * means the tabs are shown. pushPage removes a page before adding it, so each page is in the
     * list at most once.
     */
    private final ArrayList<MdvFragment> pageStack = new ArrayList<MdvFragment>();
    /**
     * The page created for each sidebar tag, kept so that opening the tag again reuses the same
     * instance. onOptionsItemSelected also uses it to tell whether the top page came from the
     * sidebar.
     */
    private final HashMap<String, MdvFragment> sidebarPages = new HashMap<String, MdvFragment>();
    /**
     * The tag for each sidebar row, by position, built in step with the label list in onCreate;
     * the click listener maps a row position to its tag through it.
     */
    private final ArrayList<String> sidebarTags = new ArrayList<String>();
    /**
     * Listeners that get the map bar events this activity receives; addMapBarStatusListener keeps
     * out duplicates.
     */
    private final ArrayList<MapBarController.MapBarStatusListener> mapBarStatusListeners =
            new ArrayList<MapBarController.MapBarStatusListener>();
    private DrawerLayout drawer;
    private MapBarController mapBarController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which creates the tab pages without a controller.
        appFragmentController = this;
        super.onCreate(savedInstanceState);
        // Stored under a global key so that other code can reach this activity as its
        // AugmentedRealityCallbackInterface.
        GlobalDataManager.getInstance().saveGlobalValue("AugmentedRealityInterface", this);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // addSidebarPage adds to labels and sidebarTags together, so row i shows label i and opens
        // tag i. An entry left out by a configuration check is left out of both lists.
        ArrayList<String> labels = new ArrayList<String>();
        addSidebarPage(labels, "departures", R.string.tab_departures);
        addSidebarPage(labels, TripOverviewFragment.TAB_TAG, R.string.page_trips);
        addSidebarPage(labels, LinesFragment.TAB_TAG, R.string.page_lines);
        addSidebarPage(labels, "map", R.string.tab_map);
        addSidebarPage(labels, NetworkPlanFragment.TAB_TAG, R.string.page_networkplan);
        addSidebarPage(labels, "disruptions", R.string.tab_disruptions);
        addSidebarPage(labels, "disruption_providers", R.string.page_disruption_providers);
        // Optional entries are listed only when the configuration provides what their page needs,
        // such as an external URL or an offline data folder.
        if (AppConfig.getInstance().Disruptions_ExternalURL != null) {
            addSidebarPage(labels, TAG_DISRUPTIONS_EXTERNAL, R.string.page_disruptions_external);
        }
        if (AppConfig.getInstance().Offline_Datadir != null) {
            addSidebarPage(labels, "offlinedepartures", R.string.page_offlinedepartures);
        }
        if (AppConfig.getInstance().TripCalculation_OfflineTripsEnabled) {
            addSidebarPage(labels, "offlineTripResults", R.string.page_offline_trip_results);
        }
        if (AppConfig.getInstance().AugmentedReality_Enabled) {
            addSidebarPage(labels, MdvAugmentedRealityFragment.TAB_TAG, R.string.page_augmented_reality);
            addSidebarPage(labels, TAG_AUGMENTED_REALITY_HUD, R.string.page_augmented_reality_hud);
        }
        addSidebarPage(labels, "info", R.string.page_info);

        ListView sidebar = (ListView) findViewById(R.id.left_drawer);
        sidebar.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        sidebar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first so that it does not cover the page that showPage
                // brings up.
                drawer.closeDrawers();
                showPage(sidebarTags.get(position));
            }
        });

        OverlayController overlayController = new OverlayController(this, (LinearLayout) findViewById(R.id.overlay_frame),
                (RelativeLayout) findViewById(R.id.overlay_container), false);
        // The map bar works with the collapsed bar view, the overlay controller for the overlay
        // frame and container, and a MapOverlay that draws the map content.
        mapBarController = new MapBarController(getWindowManager(), (MapBarView) findViewById(R.id.map_bar_collapsed),
                overlayController, new MapOverlay(this));
        // This activity receives the map bar events and passes them on to mapBarStatusListeners.
        mapBarController.setListener(this);
    }

    /**
     * Adds the tag and its label at the same index, which keeps row positions valid for the click
     * listener.
     */
    private void addSidebarPage(ArrayList<String> labels, String tag, int label) {
        sidebarTags.add(tag);
        labels.add(getString(label));
    }

    /** Creates the page of a sidebar entry that is not a tab. */
    protected MdvFragment createPage(String tag) {
        if (tag.equals(TripOverviewFragment.TAB_TAG)) {
            return new TripOverviewFragment(this);
        } else if (tag.equals(LinesFragment.TAB_TAG)) {
            return new LinesFragment(this);
        } else if (tag.equals(NetworkPlanFragment.TAB_TAG)) {
            return new NetworkPlanFragment(this);
        } else if (tag.equals("disruption_providers")) {
            return new DisruptionProviderFragment(this);
        } else if (tag.equals(TAG_DISRUPTIONS_EXTERNAL)) {
            return new DisruptionFragmentExternal(this);
        } else if (tag.equals("offlinedepartures")) {
            return new OfflineDepartureFragment(this);
        } else if (tag.equals("offlineTripResults")) {
            return new OfflineTripResultsFragment(this);
        } else if (tag.equals(MdvAugmentedRealityFragment.TAB_TAG)) {
            MdvAugmentedRealityFragment ar = new MdvAugmentedRealityFragment(this);
            // The augmented reality page gets the configured POI category labels and draw classes,
            // which are matched by index.
            ar.setPoiCategories(AppConfig.getInstance().AugmentedReality_POICategoryLabel,
                    AppConfig.getInstance().AugmentedReality_POICategoryDrawClasses);
            return ar;
        } else if (tag.equals(TAG_AUGMENTED_REALITY_HUD)) {
            return new AugmentedRealityFragment(this);
        } else if (tag.equals("info")) {
            return new HelpFormFragment(this);
        }
        // Tabs and unknown tags give null, and showPage then leaves the screen as it is.
        return null;
    }

    /** Shows the page with this tag on its own, as the sidebar and the use-stop dialog do. */
    @Override
    public void showPage(String tag) {
        showPage(tag, true, null);
    }

    /**
     * A tab is shown by selecting it. Another page is taken from the stack if it is there (the
     * pages above it are closed), else it is the asking page itself or the sidebar's page.
     */
    protected void showPage(String tag, boolean clearStack, MdvFragment triggeringFragment) {
        // A tag the pager knows (position not -1) is a tab. Every stacked page is dropped so that
        // the pager is visible again, and then the tab is selected.
        if (sectionsPagerAdapter.getItemPosition(tag) != -1) {
            pageStack.clear();
            showTopPage();
            super.showPage(tag);
            return;
        }
        // The search runs from the top, so it finds the highest page with this tag. For example,
        // with stack [A, B, C] and the tag of A, C and B are removed and A is left on top.
        for (int i = pageStack.size() - 1; i >= 0; i--) {
            if (tag.equals(pageStack.get(i).getSectionTag())) {
                while (pageStack.size() > i + 1) {
                    pageStack.remove(pageStack.size() - 1);
                }
                showTopPage();
                return;
            }
        }
        MdvFragment page = sidebarPages.get(tag);
        // A page that is not on the stack is reused from the sidebar cache. Failing that, the
        // asking page is used if it carries this tag. Otherwise a new page is made and cached, but
        // the asking page is not cached.
        if (page == null && triggeringFragment != null && tag.equals(triggeringFragment.getSectionTag())) {
            page = triggeringFragment;
        }
        if (page == null) {
            page = createPage(tag);
            if (page == null) {
                return;
            }
            sidebarPages.put(tag, page);
        }
        pushPage(page, clearStack);
    }

    /** Shows a page over the current one, for instance the trip companion from the trip details. */
    public void showFragment(MdvFragment fragment) {
        pushPage(fragment, false);
    }

    /**
     * Moves the page to the top. Removing it first keeps each page in the stack at most once, so a
     * page already lower down is lifted rather than added twice. With clearStack, the page becomes
     * the only one over the tabs.
     */
    protected void pushPage(MdvFragment page, boolean clearStack) {
        if (clearStack) {
            pageStack.clear();
        }
        pageStack.remove(page);
        pageStack.add(page);
        showTopPage();
    }

    protected void popPage() {
        // Called only from onBackPressed, which has already checked that the stack is not empty.
        MdvFragment page = pageStack.remove(pageStack.size() - 1);
        if (page instanceof HermesFragment) {
            // Its dialogs were built for this page.
            for (int id = HermesFragment.DIALOG_GPS_SETTINGS; id <= HermesFragment.DIALOG_PAST_TRIP; id++) {
                removeDialog(id);
            }
        }
        showTopPage();
    }

    /** Puts the top page of the stack in the page container, or shows the tabs when it is empty. */
    private void showTopPage() {
        // The compare is by identity, so a transaction runs only when the top page differs from
        // the fragment in the container; when both are null, nothing is committed.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.page_container);
        MdvFragment top = pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1);
        if (shown != top) {
            if (top == null) {
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved. executePendingTransactions then applies the change at once rather than
                // later.
                getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.page_container, top).commitAllowingStateLoss();
            }
            getSupportFragmentManager().executePendingTransactions();
        }
        // Only one of the container and the pager is visible: the pager when the stack is empty,
        // the container otherwise.
        findViewById(R.id.page_container).setVisibility(top == null ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(top == null ? View.VISIBLE : View.GONE);
        // Only the visible page adds its items to the action bar.
        sectionsPagerAdapter.getItem(viewPager.getCurrentItem()).setMenuVisibility(top == null);
        // Tabs appear in the action bar only while the pager is visible; the mode is set only when
        // it changes.
        int mode = top == null ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD;
        if (getSupportActionBar().getNavigationMode() != mode) {
            getSupportActionBar().setNavigationMode(mode);
        }
        // Rebuilds the options menu for whichever page is now visible.
        supportInvalidateOptionsMenu();
    }

    /** After a new date and time, the page on top is reloaded, not the tab below it. */
    @Override
    protected void reloadCurrentFragment() {
        if (pageStack.isEmpty()) {
            super.reloadCurrentFragment();
        } else {
            // The top page is reloaded by calling its onResume directly.
            pageStack.get(pageStack.size() - 1).onResume();
        }
    }

    /**
     * Returns the HermesFragment highest on the stack, or null. Dialogs and activity results go to
     * it even when another page sits above it.
     */
    private HermesFragment currentHermesPage() {
        for (int i = pageStack.size() - 1; i >= 0; i--) {
            if (pageStack.get(i) instanceof HermesFragment) {
                return (HermesFragment) pageStack.get(i);
            }
        }
        return null;
    }

    /** Pages may command from a request's thread; the commands run on the UI thread. */
    @Override
    public void onCommandTriggered(final MdvFragment triggeringFragment, final Command command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runCommand(triggeringFragment, command);
            }
        });
    }

    private void runCommand(MdvFragment triggeringFragment, Command command) {
        String name = command.getCommand();
        // Both show commands are handled the same way here.
        if (name.equals(MdvFragment.COMMAND_SHOW_PAGE) || name.equals(MdvFragment.COMMAND_SHOW_LOWER_PAGE)) {
            MdvFragment page = (MdvFragment) command.getParameter(MdvFragment.PARAMETER_PAGE);
            String tag = (String) command.getParameter(MdvFragment.PARAMETER_PAGE_TAG);
            // A page given as such goes over the current page; a page tag opens that page on its
            // own unless PARAMETER_CLEAR_STACK is false.
            if (page != null) {
                // Only an explicit TRUE clears the stack here; a missing flag or FALSE keeps it.
                pushPage(page, Boolean.TRUE.equals(command.getParameter(MdvFragment.PARAMETER_CLEAR_STACK)));
            } else if (tag != null) {
                showPage(tag, !Boolean.FALSE.equals(command.getParameter(MdvFragment.PARAMETER_CLEAR_STACK)),
                        triggeringFragment);
            }
        } else if (name.equals(MdvFragment.COMMAND_SHOW_MAP) || name.equals(MdvFragment.COMMAND_PREPARE_MAP)) {
            // Both map commands store the viewport when a center is given and hand the trip or
            // departure to the map bar; they differ only in whether the map is opened.
            Odv center = (Odv) command.getParameter(MdvFragment.PARAMETER_MAP_CENTER);
            Integer zoomlevel = (Integer) command.getParameter(MdvFragment.PARAMETER_ZOOMLEVEL);
            // Without a zoom level, the configured interchange level is used, for example 16 in
            // MdvAppConfig.
            if (zoomlevel == null) {
                zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
            }
            if (center != null) {
                // These values are saved only when a center is given, so otherwise the earlier
                // global center stays.
                GlobalDataManager.getInstance().saveGlobalValue("MapCenter", center);
                GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomlevel);
            }
            Trip trip = (Trip) command.getParameter(MdvFragment.PARAMETER_TRIP);
            if (trip != null) {
                mapBarController.setTrip(trip);
            }
            Departure departure = (Departure) command.getParameter(MdvFragment.PARAMETER_DEPARTURE);
            if (departure != null) {
                mapBarController.setDeparture(departure);
            }
            if (name.equals(MdvFragment.COMMAND_SHOW_MAP)) {
                // The show command opens the map even when the center is null; the prepare command
                // moves the viewport only when there is a center and does not open the map.
                mapBarController.openMapHalfway(center, zoomlevel);
            } else if (center != null) {
                mapBarController.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
            }
            Odv tooltip = (Odv) command.getParameter(MdvFragment.PARAMETER_OPEN_TOOLTIP);
            if (tooltip != null) {
                mapBarController.openTooltip(tooltip);
            }
        } else if (name.equals(MdvFragment.COMMAND_HIDE_MAP)) {
            mapBarController.closeMap();
        } else if (name.equals(MdvFragment.COMMAND_SHOW_DATE_TIME_DIALOG)) {
            showDialog(TIME_PICKER_DIALOG_ID);
        } else if (name.equals(MdvFragment.COMMAND_SHOW_USE_ODV_DIALOG)) {
            // showDialog takes only an id, so the ODV reaches the dialog through a global value.
            GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", command.getParameter(MdvFragment.PARAMETER_ODV));
            showDialog(USE_ODV_AS_DIALOG_ID);
        }
    }

    @Override
    public void setActionBarTitle(MdvFragment triggeringFragment, String title) {
        // The title is set for whichever page asks, not only for the visible one.
        getSupportActionBar().setTitle(title);
    }

    public void addMapBarStatusListener(MapBarController.MapBarStatusListener listener) {
        // A listener is added only once; adding it again has no effect.
        if (!mapBarStatusListeners.contains(listener)) {
            mapBarStatusListeners.add(listener);
        }
    }

    public void removeMapBarStatusListener(MapBarController.MapBarStatusListener listener) {
        mapBarStatusListeners.remove(listener);
    }

    @Override
    public void onMapMaximized(MapBarController controller) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (MapBarController.MapBarStatusListener listener : new ArrayList<MapBarController.MapBarStatusListener>(mapBarStatusListeners)) {
            listener.onMapMaximized(controller);
        }
    }

    @Override
    public void onMapMinimized(MapBarController controller) {
        // Uses a copy of the list for the same reason as onMapMaximized.
        for (MapBarController.MapBarStatusListener listener : new ArrayList<MapBarController.MapBarStatusListener>(mapBarStatusListeners)) {
            listener.onMapMinimized(controller);
        }
    }

    @Override
    public void onTooltipClicked(MapBarController controller, Odv odv) {
        // Uses a copy of the list for the same reason as onMapMaximized.
        for (MapBarController.MapBarStatusListener listener : new ArrayList<MapBarController.MapBarStatusListener>(mapBarStatusListeners)) {
            listener.onTooltipClicked(controller, odv);
        }
    }

    @Override
    public void triggerMapOdvDialog(Odv odv) {
        // Uses a copy of the list for the same reason as onMapMaximized.
        for (MapBarController.MapBarStatusListener listener : new ArrayList<MapBarController.MapBarStatusListener>(mapBarStatusListeners)) {
            listener.triggerMapOdvDialog(odv);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Hermes dialog ids are answered only while a HermesFragment is on the stack. Any other
        // id, or the same ids with no such page, goes to Companion3Activity.
        HermesFragment hermes = currentHermesPage();
        if (hermes != null) {
            if (id == HermesFragment.DIALOG_GPS_SETTINGS) {
                return hermes.createGPSSettingsDialog();
            } else if (id == HermesFragment.DIALOG_DATE_SETTINGS) {
                return hermes.createDateSettingsDialog();
            } else if (id == HermesFragment.DIALOG_TURN_OFF) {
                return hermes.createTurnOffDialog();
            } else if (id == HermesFragment.DIALOG_TTS_MISSING_LANGUAGE) {
                return hermes.createTTSMissingLanguage();
            } else if (id == HermesFragment.DIALOG_PAST_TRIP) {
                return hermes.createPastTripDialog();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the speech data check that the trip companion starts; the page itself
        // does not take results.
        HermesFragment hermes = currentHermesPage();
        // Only the low 16 bits are compared, because the support library puts a fragment index in
        // the upper bits of codes for activities started from fragments. The result still goes on
        // to super.
        if ((requestCode & 0xffff) == HermesFragment.REQUEST_CODE_TTS && hermes != null) {
            hermes.checkTTSReturnCode(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While pages are stacked, Back is taken on key down and sent to onBackPressed, so the
        // stack decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && !pageStack.isEmpty()) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Back on a page over the tabs: the page may step back itself, else it is closed. */
    @Override
    public void onBackPressed() {
        if (pageStack.isEmpty()) {
            super.onBackPressed();
        } else if (!pageStack.get(pageStack.size() - 1).goToPreviousState()) {
            popPage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the sidebar on the tabs and on the sidebar's pages; the pages opened from
        // other pages use it to go back.
        if (item.getItemId() == android.R.id.home
                && (pageStack.isEmpty() || sidebarPages.containsValue(pageStack.get(pageStack.size() - 1)))) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawers();
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map bar gets main loop ticks only while the activity is resumed; onPause unregisters
        // it.
        MainLoop.getInstance().addListener(mapBarController);
        mapBarController.resume();
    }

    @Override
    protected void onPause() {
        MainLoop.getInstance().removeListener(mapBarController);
        super.onPause();
    }
}
