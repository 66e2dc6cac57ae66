/*
 * Shows live vehicle positions as map points and keeps them current by polling. setViewPort or
 * requestPoints turns the map center and zoom into a world-coordinate box, and requestPoints also
 * adjusts motFilters by zoom level and starts a short timer. The posted task sends a VelocRequest
 * for either a fixed line or that box with the filters. onResponseReceived merges the returned
 * vehicles into the layer's points, drops the ones no longer reported and reschedules the task, so
 * polling repeats until stopRequestTimer is called. additionalDrawings then paints each vehicle's
 * delay tag beside its icon.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.http.veloc.VelocRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Point layer showing live vehicle locations, periodically refreshed via {@link VelocRequest}.
 */
public class VehicleLocationLayer extends PointLayer implements IHttpListener {

	// maps a vehicle's means of transport index to its major mot / icon type
	final int[] motIcons = {6, 2, 1, 1, 6, 3, 6, 3, 6, 9, 3, 11};
	private ArrayList<Veloc> vehicleLocations = new ArrayList<Veloc>();
	private ArrayList<Odv> vehicleLocationsOdv = new ArrayList<Odv>();
	public boolean filterVehiclesBasedOnZoomLevels;
	public boolean showVehiclesWithoutRealtime = true;
	/**
	 * Passed unchanged into every area request; responses are not filtered by it here.
	 */
	public int minDelayTimeForVehicleToShow = 0;
	private int calculatedPadding = dpToPx(5);
	private Paint textPaint, delayBoxPaint;
	private Paint.FontMetrics fm;
	RectF delayBoxRect;
	/**
	 * Opposite corners of the area request box, written in place by setViewPort and requestPoints
	 * and read when the task runs.
	 */
	private Point minPoint = new Point();
	private Point maxPoint = new Point();
	/**
	 * Set by stopRequestTimer and cleared by startRequestTimer; it is only checked before
	 * rescheduling after a response.
	 */
	private boolean cancelRequests;
	private VelocRequest lastRequest;
	/**
	 * A Handler built without a looper argument uses the constructing thread's looper, so the task
	 * and rescheduling run on that thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Holds indices into motIcons: the constructor may add 0 and 1, and requestPoints adds or
	 * removes 2, 3, 5 and 7 by zoom level.
	 */
	protected HashSet<Integer> motFilters = new HashSet<Integer>();
	private ArrayList<Integer> motFilterFromSettings = new ArrayList<Integer>();
	final Runnable vehicleRequestTask = new Runnable() {
		@Override
		public void run() {
			// A hidden layer sends nothing, and because only a response reschedules, polling then
			// stays stopped until startRequestTimer is called again.
			if (isVisible()) {
				if (line != null) {
					(lastRequest = new VelocRequest(line, VehicleLocationLayer.this)).start();
				} else if (motFilters.size() == 0) {
					(lastRequest = new VelocRequest(minDelayTimeForVehicleToShow, new HashSet<Integer>(Arrays.asList(-1)), minPoint, maxPoint, VehicleLocationLayer.this)).start();
				} else
					(lastRequest = new VelocRequest(minDelayTimeForVehicleToShow, motFilters, minPoint, maxPoint, VehicleLocationLayer.this)).start();
			}
		}
	};
	private Line line;
	private PartialTrip partialTrip;
	private boolean applyVelocFilters = true;
	private int minZoomlevelToShow;
	private double dy;
	private double dx;

	public VehicleLocationLayer(Context context, MapConfiguration config, int tooltipStyle,
								boolean logCoordinatesForLongPress, Line line, PartialTrip partialTrip, ArrayList<Integer> listFilters) {
		super(context, config, tooltipStyle, logCoordinatesForLongPress);
		this.line = line;
		this.partialTrip = partialTrip;
		// A fixed line or partial trip switches off the realtime filter, the zoom-based skipping
		// and the settings filters.
		if (this.line != null || this.partialTrip != null) {
			applyVelocFilters = false;
		}
		minZoomlevelToShow = 12;
		delayBoxPaint = new Paint();
		fm = new Paint.FontMetrics();
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(dpToPx(12));
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.getFontMetrics(fm);
		// Settings are stored only in filtered mode; index 0 is added when the list contains 6
		// (motIcons[0]), and index 1 when it contains 2.
		if (listFilters != null && applyVelocFilters) {
			this.motFilterFromSettings = listFilters;
			if (listFilters.contains(motIcons[0]))
				motFilters.add(0);
			if (listFilters.contains(motIcons[1]))
				motFilters.add(1);
		}
	}

	@Override
	protected Bitmap getIcon(InteractablePoint ipoint) {

		// New vehicle points get the type "veloc_" plus their motIcons value, so a value of 6
		// looks up "map_type_veloc_6".
		return ImageHelper.getBitmap(context, "map_type_" + ipoint.odv.getType());
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof VelocRequest) {
			Log.d("KA", "ZoomLevel: " + getZoomlevel());
			ArrayList<Veloc> vehicleLocations = ((VelocRequest) request).getVehicles();
			// Starts as a copy of every current point; each matched vehicle takes its point out,
			// so points whose vehicle is missing from this response, or was skipped by a filter
			// below, are removed at the end.
			ArrayList<InteractablePoint> pointsToRemove = new ArrayList<InteractablePoint>(getPoints());
			for (Veloc v : vehicleLocations) {
				// With a partial trip that has a trip code, only vehicles with that same code are
				// kept.
				if ((partialTrip != null && partialTrip.getTripCode() != null && !partialTrip.getTripCode().equals(v.getTripCode())) || (applyVelocFilters && !showVehiclesWithoutRealtime && !v.isRealtimeAvailable()))
					continue;
				// Mirrors requestPoints: icon type 1 needs zoom level 2 or more, icon type 3 needs
				// 3 or more.
				if (applyVelocFilters && ((motIcons[v.getMot()] == 1 && getZoomlevel() < 2) || (motIcons[v.getMot()] == 3 && getZoomlevel() < 3)))
					continue;

				// Builds a sign plus a minute count, e.g. a delay of -150 gives "-" and 150 % 3600
				// / 60 = 2, so "-2"; a zero delay gives " 0", which additionalDrawings does not
				// draw.
				String delay = "+";
				if (v.getDelay() < 0)
					delay = delay.replace("+", "-");
				else if (v.getDelay() == 0)
					delay = delay.replace("+", " ");
				delay += Math.abs(v.getDelay()) % 3600 / 60;
				boolean alreadyExisting = false;
				// Points are matched by ID, so a known vehicle keeps its point object and only its
				// delay tag and coordinates change.
				for (InteractablePoint p : getPoints()) {
					if (p.odv.getID() == null || !p.odv.getID().equals(v.getId()))
						continue;
					{
						alreadyExisting = true;
						pointsToRemove.remove(p);
						String currentDelay = "";
						for (String t : p.odv.getTags()) {
							if (t.contains("DELAY_")) {
								currentDelay = t;
								break;
							}
						}
						// Replacing the tag keeps exactly one DELAY_ entry per point, which
						// additionalDrawings reads.
						p.odv.getTags().remove(currentDelay);
						p.odv.addTag("DELAY_" + delay);
						p.odv.setCoords(v.getCurrentLocation().getCoordX(), v.getCurrentLocation().getCoordY());
						break;
					}
				}
				if (alreadyExisting)
					continue;

				v.getCurrentLocation().addTag("DELAY_" + delay);
				// With a fixed line, the name and type come from that line rather than from each
				// vehicle.
				if (this.line != null) {
					v.getCurrentLocation().setType("veloc_" + line.getMotType());
					v.getCurrentLocation().setName(line.getNumber() + " - " + line.getDescription());
				} else {
					v.getCurrentLocation().setType("veloc_" + motIcons[v.getMot()]);
					v.getCurrentLocation().setName(v.getLineText() + " - " + v.getDirectionText());
				}
				v.getCurrentLocation().setID(v.getId());
				v.getCurrentLocation().setMajorMot(motIcons[v.getMot()]);
				if (applyVelocFilters && ((motIcons[v.getMot()] == 1 && getZoomlevel() < 2) || (motIcons[v.getMot()] == 3 && getZoomlevel() < 3)))
					continue;
				addPoint(v.getCurrentLocation());
			}
			for (InteractablePoint p : pointsToRemove) {
				removePoint(p.odv);
			}

			// Both flags make the next draw pick up added, moved and removed points.
			setNeedsRepaint();
			needsUpdatedPointsVisibility = true;
			// Polling continues every 3 seconds. Only the response to the most recent request
			// continues the loop; stopRequestTimer forgets that request, so a response that
			// arrives after stopping does not start a second loop once polling restarts.
			if (!cancelRequests && request == lastRequest)
				handler.postDelayed(vehicleRequestTask, 3000);
		}
	}

	private void updateVehiclePositions(){
		// The background step is empty; onPostExecute clears every point on the UI thread.
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}
			@Override
			protected void onPostExecute(Void params) {
				removeAll();
			}

		};
		task.execute();
	}

	public void startRequestTimer(long delayMillis) {
		cancelRequests = false;
		handler.postDelayed(vehicleRequestTask, delayMillis);
	}

	@Override
	protected void additionalDrawings(InteractablePoint ip, int height, int width, Canvas canvas) {

		// The description is the fallback when a point has no DELAY_ tag.
		String delay = ip.odv.getDescription();
		for (String t : ip.odv.getTags()) {
			if (t.contains("DELAY_")) {
				delay = t;
				break;
			}
		}

		boolean drawDelay = true;
		delay = delay.replace("DELAY_", "");
		// Only a sign selects a color: "-" draws green text, "+" orange, and anything else, such
		// as " 0", draws nothing.
		if (delay.contains("-"))
			textPaint.setColor(Color.GREEN);
		else if (delay.contains("+"))
			textPaint.setColor(Color.parseColor("#fffc6621"));
		else
			drawDelay = false;
		int additionalWidth = 0;
		// Widens the box for longer strings such as "+12".
		if (delay != null && delay.length() > 2)
			additionalWidth = 10;
		if (drawDelay) {
			// The box starts 5 pixels right of the icon's right edge, is one icon width wide plus
			// the extra, and matches the icon's height.
			delayBoxRect = new RectF(ip.pixelX - ip.drawingOffset.x * width + width + 5, ip.pixelY - ip.drawingOffset.y * height, ip.pixelX - ip.drawingOffset.x * width + width * 2 + additionalWidth,
					ip.pixelY - ip.drawingOffset.y * height + height);
			delayBoxPaint.setStyle(Paint.Style.FILL);
			delayBoxPaint.setColor(Color.WHITE);
			// Drawn twice: a white fill, then an orange outline over it.
			canvas.drawRoundRect(delayBoxRect, 0, 0, delayBoxPaint);
			delayBoxPaint.setStyle(Paint.Style.STROKE);
			delayBoxPaint.setColor(Color.parseColor("#fffc6621"));
			canvas.drawRoundRect(delayBoxRect, 0, 0, delayBoxPaint);
			// fm.top is negative, so subtracting it places the baseline one ascent below the box
			// top, plus padding.
			canvas.drawText(delay, ip.pixelX - ip.drawingOffset.x * width + width + calculatedPadding, ip.pixelY - ip.drawingOffset.y * height - fm.top + calculatedPadding, textPaint);
		}
	}

	@Override
	public void setMoving(boolean moving) {
		// Read before super changes it, so the stop can be detected.
		boolean wasMoving = isMoving();

		super.setMoving(moving);
		// Only the change from moving to stopped restarts polling for the current zoom level.
		if (wasMoving && !moving) {
			stopRequestTimer();
			requestPoints(-1);
		}
	}

	public void updateFactorPoints() {
	}

	/**
	 * Center and zoom are stored even when the box is not updated, and no request is started here.
	 */
	public void setViewPort(MapSurfaceView.MapViewPort viewPort) {
		setCenter(viewPort.center);
		setZoomlevel(viewPort.zoomLevel);
		if (getCenter() == null || isMoving() || config == null)
			return;
		Log.d("KA", "Stopped Moving");
		Odv centerTile = getCenter();
		int tempZoomLevel = getZoomlevel();

		// E.g. an 800-pixel width gives 400; with a factor of 0.5 dx is 800, so a center x of
		// 10000 gives a box from 9200 to 10800.
		int widthInWorld = getWidth() / 2;
		double pixToWorldFactor = config.getZoomlevel(tempZoomLevel).getPixelToWorldFactorX();

		// half the visible area in world coordinates around the center
		dx = (double) widthInWorld / pixToWorldFactor;
		dy = (double) (getHeight() / 2) / config.getZoomlevel(tempZoomLevel).getPixelToWorldFactorY();
		minPoint.x = (int) (centerTile.getCoordX() - dx);
		minPoint.y = (int) (centerTile.getCoordY() - dy);
		maxPoint.x = (int) (centerTile.getCoordX() + dx);
		maxPoint.y = (int) (centerTile.getCoordY() + dy);
	}


	public void requestPoints(int zoomLevel) {
		if (getCenter() == null || isMoving() || config == null)
			return;
		Log.d("KA", "Stopped Moving");
		Odv centerTile = getCenter();
		int tempZoomLevel = getZoomlevel();

		// -1 means: use the current zoom level
		if (zoomLevel != -1)
			tempZoomLevel = zoomLevel;
		int widthInWorld = getWidth() / 2;
		double pixToWorldFactor = config.getZoomlevel(tempZoomLevel).getPixelToWorldFactorX();

		// half the visible area in world coordinates around the center
		dx = (double) widthInWorld / pixToWorldFactor;
		dy = (double) (getHeight() / 2) / config.getZoomlevel(tempZoomLevel).getPixelToWorldFactorY();
		minPoint.x = (int) (centerTile.getCoordX() - dx);
		minPoint.y = (int) (centerTile.getCoordY() - dy);
		maxPoint.x = (int) (centerTile.getCoordX() + dx);
		maxPoint.y = (int) (centerTile.getCoordY() + dy);

		// Zoom above 1 adds indices 2 and 3 (icon type 1) when settings contain 1; zoom above 2
		// adds 5 and 7 (icon type 3) when settings contain 3; lower zooms remove them.
		if (applyVelocFilters) {
			if (tempZoomLevel > 1) {
				if (motFilterFromSettings.contains(motIcons[2]))
					motFilters.add(2);
				if (motFilterFromSettings.contains(motIcons[3]))
					motFilters.add(3);
			} else {
				motFilters.remove(new Integer(2));
				motFilters.remove(new Integer(3));
			}

			if (tempZoomLevel > 2) {
				if (motFilterFromSettings.contains(motIcons[5]))
					motFilters.add(5);
				if (motFilterFromSettings.contains(motIcons[7]))
					motFilters.add(7);
			} else {
				motFilters.remove(new Integer(5));
				motFilters.remove(new Integer(7));
			}
		}
		Log.d("KA", "Stopped Moving");
		// The first request follows after 200 ms, and later ones follow every 3 seconds via
		// onResponseReceived.
		startRequestTimer(200);
	}

	/**
	 * Removing the callbacks drops a pending post, and clearing lastRequest keeps an in-flight
	 * response from rescheduling.
	 */
	public void stopRequestTimer() {
		cancelRequests = true;
		lastRequest = null;
		handler.removeCallbacks(vehicleRequestTask);
	}

	public synchronized void updateVisibility(int _currentZoomlevel) {
		// A center at (-1, -1) makes the map view refresh all layers first.
		if (getCenter().getCoordX() == -1 && getCenter().getCoordY() == -1)
			myMapView.updateAllLayers();

		// Points are cleared before the new request, so the map stays empty until the next
		// response arrives.
		removeAll();

		stopRequestTimer();
		requestPoints(_currentZoomlevel);
	}

	/**
	 * Returns the field itself, so changes made by the caller reach later requestPoints calls.
	 */
	public ArrayList<Integer> getMotFilterFromSettings() {
		return motFilterFromSettings;
	}

	/**
	 * Affects only later requestPoints calls; indices 0 and 1 added in the constructor stay in
	 * motFilters.
	 */
	public void setMotFilterFromSettings(ArrayList<Integer> motFilterFromSettings) {
		this.motFilterFromSettings = motFilterFromSettings;
	}
}
