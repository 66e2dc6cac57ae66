package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the AGB page of the AGB dialog in the browser.
 */
class AgbLinkClickListener implements View.OnClickListener {

	private final AgbInfo agbInfo;
	private final Context context;

	AgbLinkClickListener(AgbInfo agbInfo, Context context) {
		this.agbInfo = agbInfo;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// No FLAG_ACTIVITY_NEW_TASK is set, so context must be an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(agbInfo.getUrl())));
	}
}
