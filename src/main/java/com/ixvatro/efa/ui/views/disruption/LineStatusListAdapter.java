package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.AppConfig;

import java.util.HashMap;

/**
 * Adapter class, which is used to display information about the
 * current status of various transit lines in one ListView.
 */
public class LineStatusListAdapter extends ArrayAdapter<LineStatus> {
	private View.OnClickListener listener = null;
	private LineStatusView.ToggleLineStatusListener toggleListener = null;
	// Internal mapping used to parse the numeric parts of some transit lines
	// and sort them correctly.
	private final HashMap<String, Integer> lineToNumber = new HashMap<String, Integer>();

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display views added to this adapter.
	 */
	public LineStatusListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public synchronized void add(LineStatus object) {
		boolean isAdded = false;
		// The combined mot maps different mot types onto one sort rank, so these types interleave
		// by line number.
		int mot2 = AppConfig.getInstance().getCombinedMot(object.getLine().getMotType());
		for (int i = 0; i < getCount(); i++) {
			LineStatus ls = getItem(i);
			int mot1 = AppConfig.getInstance().getCombinedMot(ls.getLine().getMotType());
			if (object.isFavorite() && !ls.isFavorite()) {
				insert(object, i);
				isAdded = true;
				break;
			} else if (!object.isFavorite() && ls.isFavorite()) {
				continue;
			}

			if (mot2 < mot1) {
				insert(object, i);
				isAdded = true;
				break;
			} else if (mot2 > mot1) {
				continue;
			}
			int l1 = getLineNumberPart(object.getLine().getName());
			int l2 = getLineNumberPart(ls.getLine().getName());

			if (l1 != -1 && l2 != -1) {
				if (l1 < l2) {
					insert(object, i);
					isAdded = true;
					break;
				} else {
					continue;
				}
			} else if (l1 != -1 && l2 == -1) {
				insert(object, i);
				isAdded = true;
				break;
			} else if (l1 == -1 && l2 != -1) {
				continue;
			} else {
				// Names are compared case-sensitively with String.compareTo.
				if (object.getLine().getName().compareTo(ls.getLine().getName()) < 0) {
					insert(object, i);
					isAdded = true;
					break;
				}
			}

		}
		if (!isAdded) {
			super.add(object);
		}
	}

	/**
	 * Extracts a sort number from a line name. Trailing characters are stripped first ("12A" gives
	 * 12), then leading ones ("S5" gives 5). "S5X" and an empty name give -1. Results are cached
	 * per name for the adapter's lifetime.
	 */
	protected int getLineNumberPart(String lineName) {
		if (lineToNumber.containsKey(lineName)) {
			return lineToNumber.get(lineName);
		} else {
			String s = lineName;
			int result = -1;
			boolean done = false;
			while (!done && s.length() > 0) {
				try {
					result = Integer.parseInt(s);
					done = true;
				} catch (NumberFormatException ex) {
					s = s.substring(0, s.length() - 1);
				}
			}
			if (!done) {
				s = lineName;
				while (!done && s.length() > 0) {
					try {
						result = Integer.parseInt(s);
						done = true;
					} catch (NumberFormatException ex) {
						s = s.substring(1, s.length());
					}
				}
			}
			if (!done) {
				result = -1;
			}
			lineToNumber.put(lineName, result);
			return result;
		}
	}

	/**
	 * @return The OnClickListener-object that is used to react to click events on this adapter.
	 */
	public View.OnClickListener getListener() {
		return listener;
	}
	
	/**
	 * @return The ToggleLineStatusListener-object that is used to react to click events on this adapter.
	 */
	public LineStatusView.ToggleLineStatusListener getToggleListener() {
		return toggleListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LineStatus ls = getItem(position);
		LineStatusView lsv = null;
		if (convertView == null) {
			lsv = new LineStatusView(getContext());	
		}
		else {
			lsv = (LineStatusView)convertView;
		}
		
		lsv.setLineStatus(ls);	
		lsv.setOnClickListener(listener);	
		lsv.setToggleFavoriteListener(toggleListener);	
		// Padding is applied on every bind, so recycled views always end up with the same padding.
		lsv.setPadding(5, 5, 5, 10);
		return lsv;
	}
	
	/**
	 * Defines the toggle-listener for the individual views that are children of this adapter.
	 * @param toggleListener The {@link LineStatusView.ToggleLineStatusListener}-instance to be set.
	 */
	public void setToggleListener(LineStatusView.ToggleLineStatusListener toggleListener) {
		this.toggleListener = toggleListener;
	}
	
	/**
	 * Defines the on-click-listener for the individual views that are children of this adapter.
	 * @param listener The {@link View.OnClickListener}-instance to be set.
	 */
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
