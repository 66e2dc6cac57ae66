package unnamed;

import android.app.Dialog;
import android.content.Context;

public class AsyncRequestLauncher {
	public static void startRequest(
		DataListener listener, 
		Context context,
		String reqCode,
		String requestData, 
		String dataActionName,
		String pin,
		String uid, 
		boolean useDialog, 
		boolean anonymous, 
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
			anonymous);
		// Four arguments pass a uid; three mean no uid, and AsyncRequestTask tells them
		// apart by count.
		if (uid != null)
			serviceRequest.execute(requestData, dataActionName, uid, pin);
		else
			serviceRequest.execute(requestData, dataActionName, pin);
		
	}
}
