package unnamed;

/**
 * Receives the end of an asynchronous portal request; the key names the process that finished.
 */
public interface DataListener {

	/**
	 * key names the finished process, so one listener can serve several requests.
	 */
	public void onDataAvailable(String key);

}
