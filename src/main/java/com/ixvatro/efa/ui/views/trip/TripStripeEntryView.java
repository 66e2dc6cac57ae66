/*
 * A row view that is tied to exactly one PartialTrip or TurnInstruction and records its kind in a
 * type string. Setting one kind clears the other, so code can find the row for a given object.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.TurnInstruction;

class TripStripeEntryView extends LinearLayout {

	private final String TYPE_PARTIALTRIP = "PARTIAL_TRIP";
	private final String TYPE_TURNINSTRUCTION = "TURNINSTRUCTION";

	private String referencedObjectType;
	private PartialTrip partialTrip;
	private TurnInstruction turninstruction;

	public TripStripeEntryView(Context context) {
		super(context);
	}

	/**
	 * Returns true only when o is the same kind as the stored object and equals it; any other type
	 * gives false. setReferencedObject must be called first, because referencedObjectType starts
	 * as null.
	 */
	public boolean compareReferencedObject(Object o) {
		boolean result = false;
		if (o instanceof TurnInstruction) {
			if (referencedObjectType.equals(TYPE_PARTIALTRIP))
				result = false;
			else
				result = turninstruction.equals((TurnInstruction) o);
		} else if (o instanceof PartialTrip) {
			if (referencedObjectType.equals(TYPE_TURNINSTRUCTION))
				result = false;
			else
				result = partialTrip.equals((PartialTrip) o);
		}

		return result;
	}

	public Object getReferencedObject() {
		return referencedObjectType.equals(TYPE_TURNINSTRUCTION) ? turninstruction : referencedObjectType.equals(TYPE_PARTIALTRIP) ? partialTrip : null;
	}

	/**
	 * Objects of any other type leave the current reference unchanged.
	 */
	public void setReferencedObject(Object o) {
		if (o instanceof TurnInstruction) {
			referencedObjectType = TYPE_TURNINSTRUCTION;
			turninstruction = (TurnInstruction) o;
			partialTrip = null;
		} else if (o instanceof PartialTrip) {
			referencedObjectType = TYPE_PARTIALTRIP;
			partialTrip = (PartialTrip) o;
			turninstruction = null;
		}
	}
}
