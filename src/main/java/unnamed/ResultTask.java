/*
 * Sends a registration request built from the caller's RegistrationData, prefixed with a
 * subscriber header, in the background and delivers the outcome on the UI thread. doInBackground
 * keeps the pending error text in a field and returns the registration held by ProcessDataHandler.
 * onPostExecute dismisses a visible progress dialog, then calls onError with that text if it is
 * non-empty, or onSuccess with the returned response.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class ResultTask extends AsyncTask<Void, Void, RegistrationResponse> {

	private ResultCallback callback;
	private RegistrationData requestData;
	private String errorText;
	private Dialog progressDialog;
	private ServiceRequest request;
	private Context context;
	
	public ResultTask(Context context, ResultCallback callback, RegistrationData data, Dialog progressDialog) {
		this.callback = callback;
		this.requestData = data;
		this.progressDialog = progressDialog;
		this.context = context;
	}
	
	@Override
	protected RegistrationResponse doInBackground(Void... params) {
		
        // Subscriber header
        SubscriberInfo subscriberInfo = new SubscriberInfo(context, context.getResources());           
	    String header = subscriberInfo.toNetworkXml();
	    
	    // The request body is the header XML followed directly by the data XML.
	    request = new ServiceRequest("web.RegisterProzess", header + requestData.toXml(true), null, null, null, true); 
        ProcessDataHandler.handleResponse(XmlServiceClient.sendRequest(request), request);        	    
        
        errorText = ProcessDataHandler.takePendingMessage();        	
		return ProcessDataHandler.getRegistration();
		
	}

	@Override
	protected void onPostExecute(RegistrationResponse result) {

		// Dialog ausblenden, wenn noch sichtbar
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}					
		
		// Ergebnis oder Fehler an den Listener liefern
		if (callback != null) {
			
			// keine Fehlermeldung aufgetreten?
			if (TextUtils.isEmpty(errorText)) {
				callback.onSuccess(result);
			} else {
				callback.onError(errorText);
			}
		}

	}	
	
}
