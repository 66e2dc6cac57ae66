package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * An ODV of the profile (favourite or history entry) with the user's label and its pinned state.
 */
public class FavoriteOdv extends Odv {
	/**
	 * Unlike FavoriteConnection, this label may be null. EFAXmlSerializer sets it to null when the
	 * attribute is absent.
	 */
	private String label = null;
	private boolean pinned = false;

	public FavoriteOdv() {
		super();
	}

	/**
	 * Copies the given ODV; the label and pinned state are kept when it is a FavoriteOdv itself.
	 */
	public FavoriteOdv(Odv odv) {
		super();
		copyPropertiesOf(odv);
		// Besides copyPropertiesOf, the platform fields and the area are copied explicitly here.
		setPlatform(odv.getPlatform());
		setPlatformString(odv.getPlatformString());
		setDivaPlatform(odv.getDivaPlatform());
		setArea(odv.getArea());
		// Appends to this instance's lists instead of replacing them.
		getAvailableMots().addAll(odv.getAvailableMots());
		getTariffZones().addAll(odv.getTariffZones());
		// A plain Odv leaves the label null and the pinned state false.
		if (odv instanceof FavoriteOdv) {
			label = ((FavoriteOdv) odv).label;
			pinned = ((FavoriteOdv) odv).pinned;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
}
