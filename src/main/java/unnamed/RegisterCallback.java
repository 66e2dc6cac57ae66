/*
 * Outcome callbacks: success with a card ID, failure, or error text.
 */
package unnamed;

public interface RegisterCallback {

	public void onRegisterSuccess(String cardId);
	
	public void onRegisterFailed();
	
	public void onRegisterError(String errorMsg);
	
}
