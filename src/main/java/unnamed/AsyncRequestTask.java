package unnamed;

import android.content.DialogInterface;
import android.os.AsyncTask;

import org.w3c.dom.Element;

/**
 * Klasse, die einen WebServiceRequest asynchron absendet
 */
public class AsyncRequestTask extends AsyncTask<String, Integer, Void> {
	private DataListener listener = null;
	private DialogInterface dialog = null;
	private final String key;
	private ServiceRequest request;
	/**
	 * Passed to ServiceRequest; AsyncRequestLauncher fills it from its anonymous argument.
	 */
	private boolean anonymous = false;

	public AsyncRequestTask(DataListener listener, DialogInterface dialog, String key) {
		super();
		this.dialog = dialog;
		this.listener = listener;
		this.key = key;
		request = null;
		this.anonymous = false;
	}
	
	public AsyncRequestTask(DataListener listener, DialogInterface dialog, String key, boolean anonymous) {
		super();
		this.dialog = dialog;
		this.listener = listener;
		this.key = key;
		request = null;
		this.anonymous = anonymous;
	}

	/**
	 * Webservice Request senden
	 */
	protected Void sendRequest(String... requestData) {
		// Argument order is request data, data action name, uid, pin; with three arguments the uid
		// is null.
		if (requestData.length > 3)
			request = new ServiceRequest(key, requestData[0], requestData[1], requestData[2], requestData[3], anonymous);
		else
			request = new ServiceRequest(key, requestData[0], requestData[1], null, requestData[2], anonymous);
		
		Element response = XmlServiceClient.sendRequest(request);

		// A null response skips handling, but the listener is still notified in finishRequest.
		if (response != null)
			ProcessDataHandler.handleResponse(response, request);

		return null;
	}

	/**
	 * Verarbeitung nach dem Beenden der Anfrage
	 */
	protected void finishRequest(Void nothing) {
		// Dismiss can fail once the owning window is gone; that is ignored so the listener is
		// still called.
		try {
			if(dialog != null)
				dialog.dismiss();
		} catch (Exception ex) {
		}
		if (listener != null)
			listener.onDataAvailable(key);
	}

	/**
	 * Fortschrittsanzeige wird nicht benutzt
	 */
	protected void handleProgress(Integer... progress) {
	}

	@Override
	protected Void doInBackground(String... requestData) {
		return sendRequest(requestData);
	}

	@Override
	protected void onPostExecute(Void nothing) {
		finishRequest(nothing);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		handleProgress(progress);
	}
}
