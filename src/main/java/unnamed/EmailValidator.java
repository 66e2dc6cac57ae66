package unnamed;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: local part, "@", a domain with at least one dot.
 */
public class EmailValidator {

	private static final Pattern PATTERN = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	public boolean isValid(String address) {
		return address != null && PATTERN.matcher(address.trim()).matches();
	}
}
