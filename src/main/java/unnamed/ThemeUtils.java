/*
 * Colours views from one StylingInfo shared by all callers, loaded on first use and kept until
 * reloadSettings replaces it. Each lookup passes a fixed default colour along with the name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class ThemeUtils {
	private static StylingInfo settings = null;
	
	
	private static int getColor(Context context, String colorName, int defaultColor) {
		int result;
		// On first use only: start from an empty StylingInfo, then replace it with the stored
		// styling when the HTD preferences hold an ACTIVE_KVP other than -1.
		if (settings == null) {
			settings = new StylingInfo();
			
			SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
			int stylingEntryID = prefs.getInt("ACTIVE_KVP", -1);
			if(stylingEntryID != -1) {
				settings = HandyTicketDatabase.getInstance(context).getStyling(stylingEntryID);
			}
		}
		
		result = settings.getInt(colorName, defaultColor);
		
		return result;
	}
	
	
	public static void reloadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int stylingEntryID = prefs.getInt("ACTIVE_KVP", -1);
		
		// When ACTIVE_KVP is unset (-1), the cached styling stays as it is.
		if(stylingEntryID != -1) {
			settings = HandyTicketDatabase.getInstance(context).getStyling(stylingEntryID);
		}
	}
	
	
	public static boolean applyBackground(Context context, View view) {
		boolean result;
		// A null view is left alone and reported as false.
		if (view == null) {
			result = false;
		} else {
			view.setBackgroundColor(getColor(context, "bgColor", Color.LTGRAY));
			result = true;
		}
		
		return result;
	}
	
	
	public static boolean applyTextColor(Context context, TextView view) {
		boolean result;
		
		if (view == null) {
			result = false;
		} else {
			view.setTextColor(getColor(context, "titleTextColor", Color.BLACK));
			result = true;
		}
		
		return result;
	}
	
	public static boolean applyButtonColor(Context context, View view) {
		boolean result;
		
		if (view == null) {
			result = false;
		} else {
			view.setBackgroundColor(getColor(context, "buttonColor", Color.GRAY));
			result = true;
		}
		
		return result;
	}
}
