/*
 * Callback for UpdateManager: onFinished runs when no message is pending, and onMessage runs
 * otherwise.
 */
package unnamed;

public interface UpdateListener {

	public void onFinished();

	public void onMessage(String msg);

}
