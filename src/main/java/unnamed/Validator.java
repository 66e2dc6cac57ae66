/*
 * Static checks for form input.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

public abstract class Validator {
	/**
	 * A checkbox that is not visible counts as passing.
	 */
	public static final boolean isCheckedOrHidden(CheckBox checkBox) {
		if (checkBox.getVisibility() == View.VISIBLE) {
			return checkBox.isChecked();
			
		}
		
		return true;
	}
	
	/**
	 * The code must be non-empty and at least four characters long.
	 */
	public static final boolean isValidCode(String code) {
		return (StringUtils.isNotEmpty(code) && code.length() >= 4);
	}
	
	/**
	 * Returns true when both values are empty; otherwise returns true unless the two are equal
	 * ignoring case.
	 */
	public static boolean isDifferentIgnoreCase(String value1, String value2) {
		if (StringUtils.isEmpty(value1) && StringUtils.isEmpty(value2)) {
			return true;
		}
		
		if (value1.compareToIgnoreCase(value2) == 0) {
			return false;
		}
		
		return true;
	}
}
