/*
 * Shows the choice of payment method. The arguments decide which options are visible, and each
 * button opens the matching next screen, passing on network info where that screen reads it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;

public class PaymentSelectFragment extends BaseFragment {

	private Button mnoButton;

	private Button ccdButton;

	private Button loginButton;

	/**
	 * Stays null unless the arguments carry it, and is passed unchanged to the mobile-billing and
	 * login screens.
	 */
	SubscriberInfo networkInfo = null;

	/**
	 * Both methods default to allowed, so missing arguments show every option.
	 */
	private boolean mnoAllowed = true;

	private boolean ccdAllowed = true;

	boolean numberRegistered = false;

	@Override
	protected String getLogTag() {
		return "SelectPayment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		showPage(getString(R.string.frag_title_bez_waehlen));

		Bundle extra = this.getArguments();
		if (extra != null) {
			if (extra.getSerializable("networkInfo") != null) {
				networkInfo = (SubscriberInfo) extra.getSerializable("networkInfo");
			}
			// Missing keys fall back to their defaults: both methods allowed and the number not
			// registered.
			mnoAllowed = extra.getBoolean("isMnoAllowed", true);
			ccdAllowed = extra.getBoolean("isCcdAllowed", true);
			numberRegistered = extra.getBoolean("isNumberRegistered", false);
		}

		View root = inflater.inflate(R.layout.htd_frag_selectpayment,
				container, false);

		// Hides the whole option layout; its button is still looked up and wired below.
		if (!mnoAllowed) {
			root.findViewById(R.id.htd_frag_selectpayment_mno_layout)
					.setVisibility(View.GONE);
		}

		if (!ccdAllowed) {
			root.findViewById(R.id.htd_frag_selectpayment_ccd_layout)
					.setVisibility(View.GONE);
		}

		mnoButton = (Button) root
				.findViewById(R.id.htd_frag_selectpayment_mno_btn);

		mnoButton.setOnClickListener(new MnoClickListener(this));

		loginButton = (Button) root
				.findViewById(R.id.htd_frag_selectpayment_loginregister_btn);

		loginButton.setOnClickListener(new OpenLoginClickListener(this));

		ccdButton = (Button) root
				.findViewById(R.id.htd_frag_selectpayment_ccd_btn);

		ccdButton.setOnClickListener(new CcdClickListener(this));

		return root;
	}

}
