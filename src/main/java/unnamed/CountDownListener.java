package unnamed;

/**
 * Called on the main thread each time a CountDownTask fires.
 */
public interface CountDownListener {

	/**
	 * Always called on the main thread, so it may change views directly.
	 */
	public void tick();

}
