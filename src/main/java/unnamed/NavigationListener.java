package unnamed;

/**
 * Told by DownloadController when the tariff of an organisation is loaded and the screen can go on.
 */
public interface NavigationListener {

	/**
	 * Takes no arguments, so the listener must know which organisation it waits for.
	 */
	public void onComplete();

}
