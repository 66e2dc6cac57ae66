/*
 * Handles the activation response. A pending message from ProcessDataHandler means failure: the
 * stored uid is cleared and an error dialog is shown. Otherwise the registered number is saved and
 * the purchase continues.
 */
package unnamed;

class LoginResponseListener implements DataListener {
	
	final LoginRegisterFragment fragment;
	
	LoginResponseListener(LoginRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDataAvailable(String responseString) {
		String message = ProcessDataHandler.takePendingMessage();

		if (message.length()!=0) {
			HandyTicketDatabase dbin = HandyTicketDatabase.getInstance(fragment.getActivity());
	    	dbin.setConfigItem("uid", "");
	    	fragment.showErrorDialog(message, message);
		} else {

    		LoginFragment logInFrag = new LoginFragment();
    		logInFrag.saveRegMobile(fragment.getActivity(), fragment.phoneNumber);
    		fragment.startPurchase();
		}
	}
}
