/*
 * Orders map entries by their String values with a locale-aware collator; MapSorter uses it.
 */
package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

class ValueComparator implements Comparator {
	private final boolean ascending;

	ValueComparator(boolean sortDirection) {
		this.ascending = sortDirection;
	}

	/**
	 * At PRIMARY strength, accent differences are ignored as well as case, so "Äpfel" and "apfel"
	 * compare equal. Descending order swaps the operands. A new collator is built for each
	 * comparison.
	 */
	public int compareValues(Map.Entry o1, Map.Entry o2) {
		Collator localeAwareCollator = Collator.getInstance(Locale.getDefault());
		// Make the comparison case-insensitive
		localeAwareCollator.setStrength(Collator.PRIMARY);

		if (this.ascending) {
			return localeAwareCollator.compare((String) o1.getValue(), (String) o2.getValue());
		} else {
			return localeAwareCollator.compare((String) o2.getValue(), (String) o1.getValue());
		}

	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareValues((java.util.Map.Entry) object1, (java.util.Map.Entry) object2);
	}
}
