/*
 * Contract for applying a text scale to a TextView from two float values.
 */
package unnamed;

import android.widget.TextView;

public interface TextScaler {
	public void applyTextScale(TextView text, float ctsDefault, float ctsLim);
}
