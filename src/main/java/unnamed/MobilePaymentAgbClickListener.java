package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The AGB button of the mobile payment dialog opens the AGB page in the browser.
 */
class MobilePaymentAgbClickListener implements View.OnClickListener {

	private final AgbInfo agbInfo;
	private final Context context;

	MobilePaymentAgbClickListener(AgbInfo agbInfo, Context context) {
		this.agbInfo = agbInfo;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// If no app can handle the URL, startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(agbInfo.getUrl())));
	}
}
