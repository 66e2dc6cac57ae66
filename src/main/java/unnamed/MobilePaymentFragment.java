/*
 * Lets the user pay by phone bill by collecting a phone number, consent to the terms and a PIN,
 * then registering the number and buying the selected ticket. onCreateView wires the views and
 * listeners, and updateViewState picks one of three layouts: the network supplies the number
 * (isHeActive), the user is logged in, or neither. The listener and callback classes write
 * phoneNumber and pinCode into this fragment and chain requestPin, registerUser and
 * purchaseTicket. registerUser's reply goes to ActivationResponseListener, which calls
 * purchaseTicket on success.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

public class MobilePaymentFragment extends BaseFragment {

	TextView hintText;

	TextView pinSmsText;

	TextView validUntilText;

	Button checkButton;

	Button purchaseButton;

	EditText phoneInput;

	EditText pinInput;

	/**
	 * Comes from the arguments and must be present, because onCreateView and purchaseTicket
	 * dereference it without a null check.
	 */
	SubscriberInfo networkInfo;

	/**
	 * Holds the terms dialog opened by purchaseTicket so that PaymentConfirmDialogListener can ask
	 * whether the terms box was ticked.
	 */
	HtdDialog progressHelper;

	private TextView saveDataHint;

	private CheckBox agbCheckBox;
	private CheckBox vrrCheckBox;

	private TextView vrrLabel;

	private TextView agbLabel;

	/**
	 * Last reply to requestPin. When the network supplies the number, its process reference is
	 * used as the PIN.
	 */
	protected RegistrationResponse pinResponse;

	/**
	 * The click listeners set this from phoneInput just before each request, so it reflects the
	 * field at click time.
	 */
	String phoneNumber = "";

	/**
	 * PIN or process reference sent with activation and purchase. purchaseTicket empties it once
	 * the purchase request is started.
	 */
	String pinCode = "";

	private View agbContainer;

	@Override
	protected String getLogTag() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		showPage(getString(R.string.frag_title_handy_rechnung));

		Bundle extra = this.getArguments();
		// Only a non-null serialized value replaces the field; otherwise networkInfo keeps its
		// previous value.
		if (extra != null && extra.getSerializable("networkInfo") != null) {
			networkInfo = (SubscriberInfo) extra.getSerializable("networkInfo");
		}

		View root = inflater.inflate(R.layout.htd_frag_mobilepayment,
				container, false);

		hintText = (TextView) root
				.findViewById(R.id.htd_frag_mobilepayment_telefon_text);

		phoneInput = (EditText) root
				.findViewById(R.id.htd_frag_mobilepayment_telefonnummer);

		pinInput = (EditText) root
				.findViewById(R.id.htd_frag_mobilepayment_pin);

		pinSmsText = (TextView) root
				.findViewById(R.id.htd_frag_mobilepayment_pin_per_sms);

		saveDataHint = (TextView) root
				.findViewById(R.id.htd_frag_mobilepayment_hint_save_data);

		agbContainer = root
				.findViewById(R.id.htd_frag_mobilepayment_accept_agb);

		agbLabel = (TextView) root
				.findViewById(R.id.htd_frag_mobilepayment_accept_agb_ds_label);

		agbCheckBox = (CheckBox) root
				.findViewById(R.id.htd_frag_mobilepayment_accept_agb_ds);

		vrrLabel = (TextView) root.findViewById(R.id.htd_frag_mobilepayment_accept_vrr_bestimmung_label);

		vrrCheckBox = (CheckBox) root.findViewById(R.id.htd_frag_mobilepayment_accept_vrr_bestimmung);

		checkButton = (Button) root
				.findViewById(R.id.htd_frag_mobilepayment_pruefen_btn);

		validUntilText = (TextView) root
				.findViewById(R.id.htd_frag_mobilepayment_gueltig);

		purchaseButton = (Button) root
				.findViewById(R.id.htd_frag_mobilepayment_purchase_btn);

		final View vrrContainer = root.findViewById(R.id.htd_frag_mobilepayment_vrr_bestimmung);

		// Logged-in users get the number saved under REG_MOB and others get getMobileNumber's
		// value. updateViewState may still overwrite either one.
		if (isLoggedIn()) {
			SharedPreferences prefs = this.getActivity().getSharedPreferences(
					"HTD", Activity.MODE_PRIVATE);

			phoneInput
					.setText(prefs.getString("REG_MOB", ""));
		} else {
			phoneInput.setText(getMobileNumber());
		}

		pinInput.addTextChangedListener(new PinTextWatcher(this));

		// The terms label becomes an HTML link to getAgbUrl followed by the consent sentence. The
		// box starts unchecked each time the view is built, so consent needs an explicit tick.
		Spanned agbHtml = Html.fromHtml("<a href='"+getAgbUrl()+"'>"+getString(R.string.mno_agb_ds_akzeptieren_lnk_title)+"</a> "+getString(R.string.mno_agb_ds_akzeptieren));
		agbLabel.setText(agbHtml);
		agbLabel.setMovementMethod(LinkMovementMethod.getInstance()); // Wichtig für die Verlinkung
		agbCheckBox.setChecked(false);

		agbCheckBox
			.setOnCheckedChangeListener(new CheckedChangeListener(this));

		// A non-empty ticket-conditions URL shows a second consent box with its own link.
		// Otherwise that box is pre-checked and hidden, so isInputValid never blocks on it.
		String url = getTicketDateString();

		if (StringUtils.isNotEmpty(url)) {

			Spanned vrrHtml = Html.fromHtml("<a href='"+url+"'>" + getString(R.string.mno_vrr_bestimmungen_akzeptieren_lnk_title)+"</a> "
					+ getString(R.string.mno_vrr_bestimmungen_akzeptieren));

			vrrLabel.setText(vrrHtml);

			vrrLabel.setMovementMethod(LinkMovementMethod.getInstance());

			vrrCheckBox.setChecked(false);

			vrrCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this));

		} else  {
			vrrCheckBox.setChecked(true);
			vrrContainer.setVisibility(View.GONE);
			vrrCheckBox.setVisibility(View.GONE);
		}

		// The check button starts the number lookup and the purchase button starts a PIN request,
		// though updateViewState may replace the latter with SubmitPinClickListener.
		checkButton.setOnClickListener(new CheckNumberClickListener(this));

		purchaseButton.setOnClickListener(new RequestPinClickListener(this));

		updateViewState(networkInfo.isHeActive());

		return root;
	}

	/**
	 * Chooses a layout. With a network-supplied number, the number is read-only and only the
	 * purchase button shows. When logged in, the number is fixed and PIN entry shows. For a guest,
	 * the number is editable and the check button shows. The method then fills the validity line
	 * and recomputes both buttons.
	 */
	private void updateViewState(boolean heActive) {
		if (heActive) {
			// Test wenn Login, dann hol die Nr. von dort
			if (isLoggedIn()
					&& Validator.isDifferentIgnoreCase(
					networkInfo.getMsisdnLocal(), getActivity()
							.getSharedPreferences(
									"HTD",
									Activity.MODE_PRIVATE).getString(
									"REG_MOB", ""))) {
				showInfoMessage(
						getString(R.string.mno_enrichment_und_login_nummer_diff),
						false);

				HandyTicketDatabase.getInstance(getActivity()).insertMitteilung(
						new Message(getString(R.string.mno_mit_title_dual_sim),
								getString(R.string.mno_mit_dual_sim), false));
				HandyTicketDatabase.getInstance(getActivity()).insertMitteilung(
						new Message(
								getString(R.string.mno_mit_title_nummer_gewechselt),
								getString(R.string.mno_mit_nummer_gewechselt),
								false));
				HandyTicketDatabase.getInstance(getActivity()).resetPreferences();
				// ausgelesene Nr.
				phoneInput.setText(getMobileNumber());
			}
			phoneInput.setEnabled(false);
			pinInput.setVisibility(View.GONE);
			pinSmsText.setVisibility(View.GONE);
			checkButton.setVisibility(View.GONE);
			validUntilText.setVisibility(View.VISIBLE);
			purchaseButton.setVisibility(View.VISIBLE);
			// This value is overridden by the isInputValid check at the end of the method.
			purchaseButton.setEnabled(false);
		} else {
			if (isLoggedIn()) {
				// Only an empty field is filled from REG_MOB, so a number already shown is kept.
				if (phoneInput.getText().toString().trim().equals("")) {
					SharedPreferences prefs = this.getActivity()
							.getSharedPreferences("HTD",
									Activity.MODE_PRIVATE);
					phoneInput.setText(prefs.getString(
							"REG_MOB", ""));
				}
				phoneInput.setEnabled(false);
				pinInput.setVisibility(View.VISIBLE);
				purchaseButton.setEnabled(false);
				pinSmsText.setVisibility(View.GONE);
				checkButton.setVisibility(View.GONE);
				validUntilText.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.VISIBLE);
				// In this layout the purchase button submits the PIN instead of requesting one.
				purchaseButton
						.setOnClickListener(new SubmitPinClickListener(this));
			} else {
				if (phoneInput.getText().toString().trim().equals("")) {
					hintText.setText(R.string.mno_handynummer_eingeben);
				} else {
					hintText.setText(R.string.mno_handynummer_pruefen);
				}
				phoneInput.setEnabled(true);
				pinInput.setVisibility(View.GONE);
				pinSmsText.setVisibility(View.VISIBLE);
				saveDataHint.setVisibility(View.GONE);
				checkButton.setVisibility(View.VISIBLE);
				validUntilText.setVisibility(View.GONE);
				purchaseButton.setVisibility(View.GONE);
			}
		}

		// A stored PIN is shown as filler text so the field is not empty; SubmitPinClickListener
		// then sends getStoredPin instead of the field's text.
		if (hasStoredPin()) {
			pinInput.setText("0000");
		}

		// The validity line is set only when the price inquiry has a non-empty start date;
		// otherwise the text stays unchanged.
		PaymentOrder priceInquiry = ProcessDataHandler.getPriceInquiry();
		if (StringUtils.isNotEmpty(priceInquiry.getVfdText())) {
			Calendar validFrom = DateUtil.parseXmlDate(priceInquiry.getVfdText());
			String str = getString(R.string.mno_ticket_gueltigAb) + " "
					+ DateUtil.formatDateTime(validFrom);

			validUntilText.setText(str);
		}

		checkButton.setEnabled(isInputValid(false));

		purchaseButton.setEnabled(isInputValid(true));
	}

	/**
	 * Asks for a PIN or process reference for the current phoneNumber using mobile-billing
	 * payment. The result goes to PinRequestCallback.
	 */
	final void requestPin() {
		RegistrationData regData = new RegistrationData();
		regData.mode = 10;
		// The same normalized number goes into both mobileNumber and kmNumber.
		regData.mobileNumber = IntParser.normalizeNumber(phoneNumber);
		regData.kvpId = DownloadSettings.kvpId;
		regData.infoConsent = false;

		regData.paymentData.type = "BEZ_MNO_BILLING";
		regData.kmNumber = IntParser.normalizeNumber(phoneNumber);
		regData.kmType = "KM_TELEFONNUMMER";

		Dialog progressDialog = HtdDialog
				.createWorkingDialog(getActivity());

		// PinRequestCallback receives the reply, and the working dialog is handed to the task
		// while it runs.
		ResultTask anmeldeTask = new ResultTask(getActivity(),
				new PinRequestCallback(this), regData, progressDialog);

		anmeldeTask.execute();

	}

	/**
	 * Prüft, ob alles OK ist
	 */
	boolean isInputValid(boolean includePin) {
		// Both consent boxes must pass first. The PIN is checked only when includePin is true and
		// the PIN field is visible. For example, with the terms box ticked, the conditions box
		// hidden and the PIN field gone, both calls return true.
		boolean result = Validator.isCheckedOrHidden(agbCheckBox);

		if (result) {
			result = Validator.isCheckedOrHidden(vrrCheckBox);
		}

		if (result) {
			if (includePin && pinInput.getVisibility() == View.VISIBLE) {
				result = Validator.isValidCode(pinInput.getText().toString());
			}
		}

		return result;
	}

	/**
	 * The uid is stored before the request. ActivationResponseListener clears it again if activation fails.
	 */
	final void registerUser(String phone, String pin) {
		HandyTicketDatabase.getInstance(getActivity()).setConfigItem(
				"uid", phone);

		// ActivationResponseListener handles the reply. On error it clears uid again and shows the
		// message; on success it saves the number and calls purchaseTicket.
		AsyncRequestLauncher.startRequest(new ActivationResponseListener(this), this.getActivity(), "generic.FreischaltenProzess", null, "nutzerFreischalten", pin,
				null, true, false, true, false);
	}

	/**
	 * Buys the selected ticket once the terms are accepted. Otherwise it opens the terms dialog,
	 * whose confirm handler records acceptance and calls this method again.
	 */
	final void purchaseTicket() {
		if (hasAcceptedAgb()) {

			// Daten für den Ticketcheck zusammenstellen
			String ticketCheckQuery = this.networkInfo.toNetworkXml()
					+ "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
					+ FragmentRouter.getTicketSelection().buildRequestXml() + "<acceptedAgb>"
					+ FragmentRouter.getTicketSelection().getAgbType() + "</acceptedAgb></fbe>";

			AsyncRequestLauncher.startRequest(new TicketPurchaseCallback(this), this.getActivity(), "generic.TicketErwerbsProzess",
					ticketCheckQuery, null, pinCode, null, true, false, true,
					false);

			// Emptied after the request starts, so a later call sends an empty code unless a
			// listener sets a new one.
			pinCode = "";

		} else {

			AgbInfo info = FareConfig.getInstance(getActivity()).getAgb(
					FragmentRouter.getTicketSelection().getAgbType());

			// If the fare config has no terms entry for the selection's type, a fallback built for
			// the active kvp is shown.
			if (info == null) {
				info = AgbInfo.createForOrg(1, getActiveKvp());

			}

			progressHelper = HtdDialog.showAgbDialog(getActivity(),
					info, new PaymentConfirmDialogListener(this));

		}
	}

}
