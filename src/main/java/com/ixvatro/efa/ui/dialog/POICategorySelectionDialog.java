/*
 * Shows a dialog with a checkbox list for switching each POI category on or off. show() builds one
 * row with an icon and a label for each category, in list order. The click handler uses the
 * clicked row index to pick the matching entry in the same list, flips that category's visible
 * flag, swaps the checkbox image and notifies the listener. The category objects are changed in
 * place, so the caller sees the new state through its own list.
 */
package com.ixvatro.efa.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class POICategorySelectionDialog {
	
	public interface OdvTypeSelectionChangedListener {
		public void onOdvTypeSelectionChanged();
	}
	
	private Context context;
	private OdvTypeSelectionChangedListener listener;
	private List<POICategory> poiCategories;	
	private List<TextView> listTextViews = new ArrayList<TextView>();
	
	public POICategorySelectionDialog(Context context, OdvTypeSelectionChangedListener listener, List<POICategory> poiCategories) {	
		this.context = context;
		this.listener = listener;
		this.poiCategories = poiCategories;
	}
	
	public void show() {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(I18n.get("Map.OdvTypeDialog.Title"));
		// The subtitle is looked up by name at runtime; if no poi_selection_subtitle string
		// exists, resId is 0 and the dialog has no subtitle.
		int resId = context.getResources().getIdentifier("poi_selection_subtitle", "string", context.getPackageName());
		if (resId > 0)
			builder.setSubTitle(resId);
		builder.setTitleDrawable(R.drawable.poi_selection_title);
		for (int i=0; i<poiCategories.size(); i++) {
			POICategory poiCategory = poiCategories.get(i);
			TextView textView = new TextView(context);
			textView.setText(poiCategory.getName());
			textView.setBackgroundColor(Color.TRANSPARENT);
			// The icon name is "poi_" plus the lower-cased category name, so a category "Parking"
			// loads "poi_parking"; if no bitmap is found, the row is only logged and stays without
			// an icon.
			Bitmap bitmap = ImageHelper.getBitmap(context, "poi_"+ poiCategory.getName().toLowerCase());
			Drawable icon = bitmap == null ? null : new BitmapDrawable(bitmap);
			if (icon == null)
				MDVLogger.e("POICategorySelectionDialog", "Warning icon is null, shouldn't be, for index " + i);
			else
				textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null,  null);
			// The checkbox image shows the visibility each category has when the dialog opens.
			if (poiCategory.isVisible())
				builder.addListItem(textView, R.drawable.check_box_on, true, true);
			else
				builder.addListItem(textView, R.drawable.check_box_off, true, true);
			listTextViews.add(textView);
		}
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomDialogDesigner ccd = (CustomDialogDesigner)dialog;
				// which is the row index, and it matches the list index because rows were added in
				// the same order as poiCategories.
				POICategory poiCategory = poiCategories.get(which);
				// The new image is chosen from the old state before the flag is flipped below, so
				// a checked row turns unchecked and the other way round.
				if (poiCategory.isVisible())
					ccd.updateListItem(which, R.drawable.check_box_off);
				else
					ccd.updateListItem(which, R.drawable.check_box_on);
				poiCategory.setVisible(!poiCategory.isVisible());
				if (POICategorySelectionDialog.this.listener != null)
						POICategorySelectionDialog.this.listener.onOdvTypeSelectionChanged();
			}};
		
		builder.setOnClickListener(listener);
		builder.create().show();
	}
}
