/*
 * Shows a translucent OpenGL navigation overlay with a 2D instruction panel on top, and drives
 * both from the shared main loop. Between onResume and onPause the fragment, its renderer, the 2D
 * panel and its navigation manager are listeners of that loop. Each heartbeat copies the global
 * position into a local coordinate Odv and, when a next target exists, turns the rotation to that
 * target into a turn direction and sends the panel its text, remaining duration and distance.
 * onCreateView must have run before onResume, because it creates the renderer and panel that get
 * registered.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.navigation.NavigationManager;
import com.ixvatro.common.ui.hud.hud2d.HUD2D;
import com.ixvatro.common.ui.hud.hud3d.NavigationRenderer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

@SuppressLint("ValidFragment")
public class AugmentedRealityFragment extends MdvFragment implements MainLoop.HeartbeatListener {

    private LinearLayout rootView;
    private GLSurfaceView hud;
    private NavigationRenderer renderer;
    private HUD2D hud2d;

    /**
     * Created once per fragment instance and registered with the main loop on resume, so its
     * target and rotation update alongside the HUD.
     */
    private final NavigationManager navManager = new NavigationManager();
    private Odv currentOdv;

    public AugmentedRealityFragment() {
        super();
        sectionTag = "augmentedReality";
    }

    public AugmentedRealityFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);

        // Setup fragment:
        sectionTag = "augmentedReality";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Verify that an app fragment host is available:
        if (getAppFragmentController() == null)
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_augmented_reality, null);
        hud = (GLSurfaceView) rootView.findViewById(R.id.hud_navigation);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the alpha
        // channel together with the TRANSLUCENT format lets the surface stay see-through where
        // nothing is drawn.
        hud.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        hud.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        renderer = new NavigationRenderer();
        hud.setRenderer(renderer);

        hud2d = (HUD2D) rootView.findViewById(R.id.hud_controls);

        return rootView;
    }

    @Override
    public void onHeartbeat(long sinceLastHeartbeat) {
        // Built lazily once as a coordinate-type Odv, then reused; only its coordinates and map
        // name are overwritten on each heartbeat.
        if (currentOdv == null) {
            currentOdv = new Odv();
            currentOdv.setType(Odv.TYPE_ODV_COORD);
        }
        currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
        currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
        currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());
        
        if (navManager.getNextTarget() != null) {
            // 0 = straight on, 1 = turn left, 2 = turn right
            int direction = HUD2D.DIRECTION_STRAIGHT;
            float rotation = navManager.getRotationToTarget();
            // A ±10 dead zone around straight ahead: rotation -25 gives left, 5 or exactly 10
            // gives straight, 11 gives right.
            if (rotation < -10)
                direction = HUD2D.DIRECTION_LEFT;
            else if (rotation > 10)
                direction = HUD2D.DIRECTION_RIGHT;
            // The label comes from a translation key made of "action." plus the navigation
            // manager's current action.
            String label = I18n.get("action." + navManager.getCurrentAction());
            hud2d.setInstruction(label , -1, navManager.getRemainingDuration(), navManager.getRemainingDistance(), direction);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainLoop.getInstance().revive();
        MainLoop.getInstance().addListener(this);
        MainLoop.getInstance().addListener(renderer);
        MainLoop.getInstance().addListener(hud2d);
        MainLoop.getInstance().addListener(navManager);
    }

    @Override
    public void onPause() {
        // Removes the same four listeners added in onResume, so the loop no longer calls into the
        // paused fragment.
        super.onPause();
        MainLoop.getInstance().revive();
        MainLoop.getInstance().removeListener(this);
        MainLoop.getInstance().removeListener(renderer);
        MainLoop.getInstance().removeListener(hud2d);
        MainLoop.getInstance().removeListener(navManager);
    }


}
