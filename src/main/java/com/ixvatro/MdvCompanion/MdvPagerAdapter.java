package com.ixvatro.MdvCompanion;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixvatro.MdvCompanion.fragments.DepartureFragment;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment;
import com.ixvatro.MdvCompanion.fragments.MapFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class MdvPagerAdapter extends FragmentPagerAdapter {

    private final HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    private final ArrayList<String> tags = new ArrayList<String>();
    private final ArrayList<String> titles = new ArrayList<String>();

    public MdvPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        setupFragments(activity);
    }

    /**
     * Adds the given fragment with the given title to this adapter.
     *
     * @param fragment
     * @param title
     */
    protected void addFragment(MdvFragment fragment, String title) {
        // The key is the current size, so positions run 0, 1, 2 in insertion order, matching the
        // tags and titles lists at the same index.
        fragments.put(fragments.size(), fragment);
        tags.add(fragment.getSectionTag());
        titles.add(title);
    }

    @Override
    public int getCount() {
        // The count follows the map, which stays in step with tags and titles because addFragment
        // appends to all three together.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    /**
     * Returns the position corresponding of the fragment with the given tag.
     *
     * @param tag
     * @return
     */
    public int getItemPosition(String tag) {
        // Returns the first position whose tag matches, so duplicate tags resolve to the earlier
        // fragment; a null tag never matches.
        for (int i = 0; i < tags.size(); i++)
            if (tags.get(i).equals(tag))
                return i;
        // -1 means no fragment carries the tag.
        return -1;
    }

    public String getItemTag(int position) {
        // Out-of-range positions give null rather than throwing.
        if (position < 0 || position >= tags.size())
            return null;
        return tags.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= titles.size())
            return null;
        return titles.get(position);
    }

    /**
     * Creates all fragments that are used within this activity.
     *
     * @param activity
     *            parent activity
     */
    protected void setupFragments(Activity activity) {
        // Create departure data fragment view:
        DepartureFragment departureFragment = new DepartureFragment(null);
        // The order of these calls fixes the tab order: departures at 0, disruptions at 1, map at
        // 2.
        addFragment(departureFragment, activity.getString(R.string.tab_departures));

        // Create disruption data fragment view:
        DisruptionFragment disruptionFragment = new DisruptionFragment(null);
        addFragment(disruptionFragment, activity.getString(R.string.tab_disruptions));

        // Create map fragment view:
        MapFragment mapFragment = new MapFragment(null);
        addFragment(mapFragment, activity.getString(R.string.tab_map));
    }
}
