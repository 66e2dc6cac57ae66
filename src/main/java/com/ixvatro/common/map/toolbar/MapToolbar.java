/*
 * Provides a collapsible map toolbar that inflates the map_toolbar layout and wires whichever of
 * its buttons exist to a ToolbarActionListener. The rotation toggle, map type button and POI
 * button forward clicks to the listener, the POI button through a POICategorySelectionDialog that
 * calls back onOdvTypeSelectionChanged. That callback turns the configured drawing classes minus
 * those of hidden categories into a colon-separated string for the listener and stores the hidden
 * category indices as an app preference. The POI button stays hidden until setPoiCategories
 * supplies a non-empty list.
 */
package com.ixvatro.common.map.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.dialog.POICategorySelectionDialog;

import java.util.List;
import java.util.TreeSet;

public class MapToolbar extends FrameLayout implements POICategorySelectionDialog.OdvTypeSelectionChangedListener{

	public interface ToolbarActionListener {
		boolean onMapToolbarCurrentPositionClicked(boolean checked);
		void onMapToolbarMapTypeClicked();
		void onMapToolbarPoiDrawingClassesChanged(String drawingClassesString, boolean displayStops);
	}
	/**
	 * A category whose drawing classes, each followed by a colon, join to exactly this string
	 * decides displayStops; a category with the single class 22 matches.
	 */
	private static final String DRAWCLASS_STOP = "22:";
	
	private ToolbarActionListener listener = null;
	private List<POICategory> poiCategories = null;
	
	boolean isOpen = true;
	
	private ImageButton mapToolbarHandle;
	
	public MapToolbar(Context context) {
		super(context);
		init(R.layout.map_toolbar);
	}

	public MapToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.map_toolbar);
	}

	public MapToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.map_toolbar);
	}

	public ToolbarActionListener getListener() {
		return listener;
	}
	
	
	
	public List<POICategory> getPoiCategories() {
		return poiCategories;
	}

	protected void init(int layoutID) {
		// Clearing first keeps a repeated init from stacking a second inflated layout.
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);
		
		final ToggleButton rotationButton = (ToggleButton)findViewById(R.id.map_toolbar_rotation_button);
		if(rotationButton!=null){
			rotationButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener!=null){
						boolean rotate = listener.onMapToolbarCurrentPositionClicked(rotationButton.isChecked());
						// The listener's return value overrides the toggle's own state, so it can
						// confirm or refuse the change.
						rotationButton.setChecked(rotate);
					}
				}
			});
		}
		
		//check if Map_MapTypes are defined, then show the map type button
		int resID = getResources().getIdentifier("map_toolbar_map_type_button", "id", getContext().getPackageName());
		// getIdentifier returns 0 when no such id exists, so layouts lacking this button skip it.
		if(resID>0){
			final ImageButton mapTypeButton = (ImageButton)findViewById(resID);
			if(mapTypeButton!=null){
				if(AppConfig.getInstance().Map_MapTypes!=null && AppConfig.getInstance().Map_MapTypes.length()>1){
					mapTypeButton.setVisibility(View.VISIBLE);
					mapTypeButton.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							listener.onMapToolbarMapTypeClicked();
						}
					});
				}
				else
					mapTypeButton.setVisibility(View.GONE);
			}
		}
		// When called from a constructor poiCategories is still null, so the POI button starts
		// hidden until setPoiCategories runs this again.
		initPoiCategories();
		resID = getResources().getIdentifier("map_toolbar_handle", "id", getContext().getPackageName());
		if(resID>0){
			mapToolbarHandle = (ImageButton)findViewById(resID);
			if(mapToolbarHandle!=null){
				mapToolbarHandle.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						toggleMapControlsVisibility();
					}
				});
			}
		}
		
		
	}
	
	protected void initPoiCategories(){
		//check if poi categories are defined, then show the map poi button
		int resID = getResources().getIdentifier("map_toolbar_select_pois", "id", getContext().getPackageName());
		if(resID>0){
			final ImageButton selectPoisButton = (ImageButton)findViewById(resID);
			if(selectPoisButton!=null){
				// A null or empty list hides the button; a non-empty one shows it and opens the
				// dialog over the current list.
				if(poiCategories!=null && poiCategories.size()>0){
					selectPoisButton.setVisibility(View.VISIBLE);
					selectPoisButton.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							new POICategorySelectionDialog(getContext(), MapToolbar.this, poiCategories).show();
						}
					});
				}
				else
					selectPoisButton.setVisibility(View.GONE);
			}
		}

	}
	
	@Override
	public void onOdvTypeSelectionChanged() {
		if(listener!=null){
			StringBuilder profileString = new StringBuilder();
			
			boolean displayStops = true;
			//drawing classes
			TreeSet<String> drawingClasses = new TreeSet<String>();
			// Classes go into a TreeSet, which drops duplicates and orders them as strings;
			// Map_Surroundings_POIHierarchies is the fallback source, and if both are null the set
			// starts empty.
			String globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
			if(globalDrawingClasses == null)
				globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIHierarchies;
			if(globalDrawingClasses!=null){
				String[] classes = globalDrawingClasses.split(":");
				for(String clazz : classes)
					drawingClasses.add(clazz);
			}
			
			if(poiCategories != null){
				for(POICategory category : poiCategories){
					StringBuilder classesString = new StringBuilder();
					for(String drawClass : category.getDrawingClasses()){
						classesString.append(drawClass).append(":");
					}
					if(classesString.toString().equals(DRAWCLASS_STOP)){
						displayStops = category.isVisible();						
					}
					
					if(!category.isVisible()){
						// Hidden categories take their classes out of the set and add their index
						// to the preference string.
						drawingClasses.removeAll(category.getDrawingClasses());
						profileString.append(category.getIndex()).append(" ");
					}
				}
			}
			StringBuilder drawingClassesString = new StringBuilder();
			for(String clazz: drawingClasses)
				drawingClassesString.append(clazz).append(":");
			// With configured classes 1:5:22 and a hidden category of index 3 holding class 5, the
			// set sorts to 1, 22, 5, loses 5, and the listener gets 1:22: while the stored
			// preference becomes 3.
			listener.onMapToolbarPoiDrawingClassesChanged(drawingClassesString.toString(), displayStops);
			
			//update profile preference
			ProfileManager.getInstance().setAppPreference("Map.POICategoriesSelection.HiddenCategories", profileString.toString().trim());
		}		
	}
	
	public void setListener(ToolbarActionListener listener) {
		this.listener = listener;
	}
	
	public void setPoiCategories(List<POICategory> poiCategories) {
		// The list is kept by reference, so later changes to it reach the dialog and the next
		// selection callback.
		this.poiCategories = poiCategories;
		initPoiCategories();
	}
	
	private void toggleMapControlsVisibility() {
		LinearLayout container = (LinearLayout) findViewById(R.id.map_toolbar_container);
		if (isOpen){
			container.setVisibility(GONE);
			mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_out_normal);
		}
		else{
			container.setVisibility(VISIBLE);
			mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_in_normal);
		}
		
		isOpen = !isOpen;
	}

}
