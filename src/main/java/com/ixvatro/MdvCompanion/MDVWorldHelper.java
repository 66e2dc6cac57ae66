package com.ixvatro.MdvCompanion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.vellelin.android.world.World;
import com.ixvatro.common.util.GlobalDataManager;

@SuppressLint("SdCardPath")
public class MDVWorldHelper {

    // =====================================================
    // STATIC FIELDS
    // =====================================================

    public final static int LIST_TYPE_EXAMPLE_1 = 1;

    // =====================================================
    // FIELDS
    // =====================================================

    public static World sharedWorld;

    private static boolean sharedWorldPositioned;

    // =====================================================
    // PUBLIC METHODS
    // =====================================================

    /**
     * Get the shared world, creating it on first use.
     *
     * @param context the application context
     * @return the shared world.
     */
    public static World generateObjects(Context context) {
        // Only the first call builds the world; later calls return the same instance and ignore
        // their context.
        if (sharedWorld == null) {
            sharedWorld = new World(context);

            // You can change the default bitmap. This bitmap will be used for the VellelinObjects that don't have
            // seat a Bitmap, a bitmap Uri or a drawable resource id.
            sharedWorld.setDefaultImage(R.drawable.ar_default);
        }

        // The geo position is set by the first call that has a location available.
        Location loc = GlobalDataManager.getInstance().getCurrentLocation();
        if (loc != null && !sharedWorldPositioned) {
            sharedWorld.setGeoPosition(loc.getLatitude(), loc.getLongitude());
            sharedWorldPositioned = true;
        }
        return sharedWorld;
    }
}
