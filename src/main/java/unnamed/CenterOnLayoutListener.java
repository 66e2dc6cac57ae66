/*
 * One-shot layout listener that waits for the map view's next global layout, unregisters itself,
 * and then centers and animates the map to a stored point. setCurrentPosition registers a new one
 * on every position update.
 */
package unnamed;

import android.os.Build;
import android.view.ViewTreeObserver;

import org.osmdroid.util.GeoPoint;

/**
 * Centers the map on the given point once the map has been laid out.
 */
class CenterOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final NextBikeMapFragment owner;
	private final GeoPoint center;
	
	CenterOnLayoutListener(final NextBikeMapFragment owner, final GeoPoint center) {
		this.owner = owner;
		this.center = center;
	};

	@Override
	public void onGlobalLayout() {
		// API level 16 introduced removeOnGlobalLayoutListener; below that level the older
		// removeGlobalOnLayoutListener is used. Removing first keeps later layouts from
		// recentering the map.
		if (Build.VERSION.SDK_INT >= 16) {
			owner.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			owner.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		owner.mapView.getController().setCenter(center);
		owner.mapView.getController().animateTo(center);
	}

}
