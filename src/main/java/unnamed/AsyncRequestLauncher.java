package unnamed;

import android.app.Dialog;
import android.content.Context;

public class AsyncRequestLauncher {
	public static void startRequest(
		DataListener listener, 
		Context context,
		String reqCode,
		String host, 
		String port,
		String request,
		String endpoint, 
		boolean useDialog, 
		boolean asJson, 
		boolean isWorkingDialog,
		boolean clearPending) {

		Dialog dlg = null;
		if (useDialog) {
			if (isWorkingDialog)
				dlg = HtdDialog.createWorkingDialog(context);
			else
				dlg = HtdDialog.createUpdatingDialog(context);
		}
		// so soll vorher anhängige Anfrage verschwinden
		if (clearPending)
			ProcessDataHandler.takePendingMessage();
		
		AsyncRequestTask serviceRequest = new AsyncRequestTask(
			listener,
			dlg,
			reqCode,
			asJson);
		// Four arguments pass an endpoint; three mean no endpoint, and AsyncRequestTask tells them
		// apart by count.
		if (endpoint != null)
			serviceRequest.execute(host, port, endpoint, request);
		else
			serviceRequest.execute(host, port, request);
		
	}
}
