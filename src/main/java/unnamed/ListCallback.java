package unnamed;

import java.util.Vector;

/**
 * Receives a list of cards.
 */
public interface ListCallback {

	// Liefert die empfangene Liste.
	public void onListReceived(Vector cards);
	
}
