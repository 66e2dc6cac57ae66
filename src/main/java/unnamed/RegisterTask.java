/*
 * Registers an account ID in the background by sending a web.RegisterProzess request with mode 11
 * and the account ID as mobile number, then reports the outcome on the UI thread. doInBackground
 * stores the pending error text and the registration response in fields that onPostExecute reads.
 * A pending error text leads to onRegisterError; otherwise a FALSE result leads to
 * onRegisterFailed, and TRUE passes the response's contract type to onRegisterSuccess. A still
 * visible progress dialog is dismissed first.
 */
package unnamed;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class RegisterTask extends AsyncTask<String, String, Boolean> {

	private RegisterCallback listener;
	private String accountId;
	private RegistrationResponse response;
	private String errorText;
	private Dialog progressDialog;
	private ServiceRequest request;
	
	public RegisterTask(RegisterCallback registerCallback, String accountId, Dialog progressDialog) {
		listener = registerCallback;
		this.accountId = accountId;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		// Stays TRUE when a pending error text exists; onPostExecute then reports that text and
		// ignores the result.
		Boolean result = Boolean.TRUE;
		
	    RegistrationData data = new RegistrationData();
	    data.mode = 11;
	    
	    data.mobileNumber = accountId;
	    	    
	    request = new ServiceRequest("web.RegisterProzess", data.toXml(true), null, null, null, true); 
        
	    ProcessDataHandler.handleResponse(XmlServiceClient.sendRequest(request), request);        	    
        
        errorText = ProcessDataHandler.takePendingMessage();
        
        // kein Fehler?
        if (TextUtils.isEmpty(errorText)) {
        	
        	response = ProcessDataHandler.getRegistration();
        	
        	if (!TextUtils.isEmpty(response.getError())) {
        		// A non-empty error in the response yields FALSE, which reaches onRegisterFailed;
        		// only an empty response error yields onRegisterSuccess.
        		result = Boolean.FALSE;	
        	}     	        	
        }        	
        
		return result;
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		Log.i(getClass().getName(), "onPostExecute...");	
		
		// Dialog ausblenden, wenn noch sichtbar
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}					
		
		// Ergebnis oder Fehler an den Listener liefern
		if (listener != null) {
			
			// keine Fehlermeldung aufgetreten?
			if (TextUtils.isEmpty(errorText)) {
				if (result) {
					listener.onRegisterSuccess(response.getContractType());
				} else {
					listener.onRegisterFailed();
				}
			} else {
				listener.onRegisterError(errorText);
			}
		}
		
	}	

}
