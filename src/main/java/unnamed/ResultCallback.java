package unnamed;

/**
 * Result or error of a registration query.
 */
public interface ResultCallback {

	// Liefert das Ergebnis der Abfrage an den Screen zurück.
	public void onSuccess(RegistrationResponse result);
	
	// Liefert den Fehlertext.
	public void onError(String errorText);
	
}
