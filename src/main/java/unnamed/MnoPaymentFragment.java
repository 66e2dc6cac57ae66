/*
 * Runs a ticket purchase billed through the mobile operator as a small state machine over the
 * fields mode, phoneNumber, purchaseToken and paymentDialog. In mode 1 the entered phone number is
 * checked by a RegisterTask. A registered number leads to PIN entry (mode 3); an unregistered one
 * leads to a terms dialog, whose acceptance sends registration data through a ResultTask and whose
 * success in onSuccess either activates directly or asks for the PIN. Activation sends the
 * FreischaltenProzess request; when onDataAvailable sees it succeed, startPurchase sends the
 * TicketErwerbsProzess request, and its success opens the bought tickets.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

public class MnoPaymentFragment extends BaseFragment implements View.OnClickListener, RegisterCallback, ResultCallback, DataListener{
	private EditText phoneNumberEditText;
	private EditText pinEditText;
	private TextView phoneNumberLabel;
	private Button registerButton;
	private String phoneNumber = "";
	/**
	 * Holds 1 while the phone number is asked for and 3 while the PIN is; it is set only through
	 * setPhoneUi and read by onClick(View).
	 */
	private int mode;
	/**
	 * Set by onSuccess. Its procRef stands in for the PIN when SubscriberInfo.isHeActive is true,
	 * so it is null until registration has succeeded.
	 */
	private RegistrationResponse purchaseToken;
	private HtdDialog paymentDialog = null;
	
	/**
	 * Step 1 shows number entry, step 3 shows PIN entry and step 2 changes nothing. Step 4 follows
	 * a successful registration: with HE active it starts activation at once, using the token's
	 * procRef as PIN, and leaves the screen as it is; otherwise it shows PIN entry with a
	 * different label and mode 3.
	 */
	private void setPhoneUi(int step) {
		switch(step) {
		case 1:
			phoneNumberLabel.setText(R.string.lbl_telefonnummer_eingeben);
			registerButton.setText(R.string.polish_command_goOn);
			mode = 1;
			// eingabefelder
			phoneNumberEditText.setVisibility(View.VISIBLE);
			pinEditText.setVisibility(View.GONE);
			break;
		case 2:
			break;
		case 3:
			phoneNumberLabel.setText(R.string.lbl_pin_eingeben);
			registerButton.setText(R.string.polish_command_kaufen);
			mode = 3;
			// eingabefelder
			phoneNumberEditText.setVisibility(View.GONE);
			pinEditText.setVisibility(View.VISIBLE);
			break;
		case 4:
			SubscriberInfo xml = new SubscriberInfo(getActivity(), getResources());
			if (xml.isHeActive()) {
				activateSubscription(phoneNumber, purchaseToken.getProcRef());
			}else {
				phoneNumberLabel.setText(R.string.lbl_pin_eingeben_gesendet);
				// 3 hier ist korrekt!
				registerButton.setText(R.string.polish_command_kaufen);
				mode = 3;
				// eingabefelder
				phoneNumberEditText.setVisibility(View.GONE);
				pinEditText.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	@Override
	protected String getLogTag() {
		return "MnoPayment";
	}

	/**
	 * Replaces all filters of the view with this one length filter.
	 */
	static private void limitLength(TextView edit, int maxLength) {
		InputFilter[] aInputFilters = { new InputFilter.LengthFilter(maxLength) };
        edit.setFilters(aInputFilters);
	}

	@Override
	public void onSuccess(RegistrationResponse response) {
		purchaseToken = response;
		this.setPhoneUi(4);
	}
	
//  activation
	private void activateSubscription(String phoneNumber, String PIN) {
    	// The uid is stored before the request is sent and is cleared again in onDataAvailable
    	// when activation fails.
    	HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", phoneNumber);
    	String requestXml = null;
    	AsyncRequestLauncher.startRequest(this, getActivity(), "generic.FreischaltenProzess", requestXml, "nutzerFreischalten", PIN, null, true, false, true, false);
	}
    
	@Override
	public void onDataAvailable(String answerType) {
    	// The pending answer is taken before its type is checked, so an answer of any other type
    	// is consumed and dropped.
    	String answerXml = ProcessDataHandler.takePendingMessage();
    	// hier werden alle prozesse behandelt
    	if (answerType.compareTo("generic.TicketErwerbsProzess") == 0) {
    		// For the purchase an empty answer is the error case, which is the reverse of the
    		// activation branch below.
    		if(StringUtils.isEmpty(answerXml)){
    			showErrorDialog(answerXml, this.getString(R.string.msg_FehlerVerarb));
    		}else{
    			// kaufe erfolgreich
    			((HTDActivity)getActivity()).handleButtonClick(R.id.btn_GekaufteTickets);
    		}
    	}
    	else if (answerType.compareTo("generic.FreischaltenProzess") == 0) {
    		// For activation an empty answer means success, and any text is the failure message,
    		// shown as both message and title.
    		if (answerXml.length() != 0) {
    			// freischalten fehlgeschlagen
    	    	HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", "");
    			showErrorDialog(answerXml, answerXml);
    		}else{
    			// freischalten erfolgreich, kaufe gleich weiter
           	 	new LoginFragment().saveRegMobile(getActivity(), this.phoneNumber);
    			startPurchase();
    		}
    	}
	}
	
	@Override
	public void onError(String errorDescription) {
		showErrorDialog(errorDescription, errorDescription);
	}
	
	@Override
	public void onRegisterFailed() {
		Log.i(getLogTag(), "onPruefeTelefonnummerNichtRegistriert");
        // This callback can arrive after the fragment has left its activity, so the dialog is only
        // shown while an activity is attached.
        if ( getActivity() != null ) {
	    	AgbInfo firmanAgb = FareConfig.getInstance(getActivity()).getAgb(FragmentRouter.getTicketSelection().getAgbType());
	    	if (firmanAgb == null)
	    		firmanAgb = AgbInfo.createForOrg(1, getActiveKvp());
    	    paymentDialog = HtdDialog.showMobilePaymentDialog(this.getActivity(), firmanAgb, this);
        }
	}
	
	private void startPurchase() {
		// With accepted terms, the request body is the network element from SubscriberInfo
		// followed by the fbe block. Without them the terms dialog is shown again and nothing is
		// sent.
		if (hasAcceptedAgb()) {
			String pin;
			SubscriberInfo xml = new SubscriberInfo(getActivity(), getResources());
			String input = xml.toNetworkXml();
			if (xml.isHeActive())
				pin = purchaseToken.getProcRef();
			else
				pin = pinEditText.getText().toString();
				// This line lies outside the else, so the fbe block with the ticket request and
				// the accepted terms type is appended in both cases.
				input += "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" +
						FragmentRouter.getTicketSelection().buildRequestXml() +
						"<acceptedAgb>" + FragmentRouter.getTicketSelection().getAgbType() +
						"</acceptedAgb></fbe>";
			AsyncRequestLauncher.startRequest(this, getActivity(), "generic.TicketErwerbsProzess", input, null, pin, null, true, false, true, false);
		} else {
			AgbInfo firmanAgb = FareConfig.getInstance(getActivity()).getAgb(FragmentRouter.getTicketSelection().getAgbType());
			if (firmanAgb == null)
				firmanAgb = AgbInfo.createForOrg(1, getActiveKvp());
			paymentDialog = HtdDialog.showMobilePaymentDialog(getActivity(), firmanAgb, this);
		}
	}
	private void onConfirmDialog(DialogInterface dialog, int which) {
		// Only a positive answer with the terms box ticked accepts the terms and starts
		// registration. The dialog is dismissed in every case.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (paymentDialog.isAgbAccepted()) {
			    acceptAgb();
				purchaseByCredentials();
    		}
		}
		dialog.dismiss();
	}
	
	private void purchaseByCredentials() {
		// Uses mode 10 with MNO billing, and the normalized number serves as both the mobile
		// number and the kmNumber. This fragment is passed as the callback, together with a
		// working dialog for the task.
		RegistrationData regData = new RegistrationData();
		regData.mode = 10;
		regData.mobileNumber = IntParser.normalizeNumber(phoneNumber);
		regData.kvpId = DownloadSettings.kvpId;
		regData.infoConsent = false;

		regData.paymentData.type = "BEZ_MNO_BILLING";
		regData.kmNumber = IntParser.normalizeNumber(phoneNumber);
		regData.kmType = "KM_TELEFONNUMMER";
		Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
		new ResultTask(getActivity(), this, regData, workingDialog).execute();
	}

	@Override
	public void onRegisterSuccess(String handyType) {
		Log.i(getLogTag(), "onPruefeTelefonnummerIstRegistriert");
		// The three named payment types still lead to PIN entry but also show a hint. Any other
		// non-empty type goes to PIN entry without a hint, and an empty type is reported as an
		// error.
		if("BEZ_PREPAID".compareTo(handyType) == 0) {
        	setPhoneUi(3);
        	showInfoAlert(this.getString(R.string.msg_registriert_anderes_bez));
		}else if("BEZ_LEV".compareTo(handyType) == 0) {
        	setPhoneUi(3);
        	showInfoAlert(this.getString(R.string.msg_registriert_anderes_bez));
		}else if("BEZ_CREDITCARD".compareTo(handyType) == 0) {
        	setPhoneUi(3);
        	showInfoAlert(this.getString(R.string.msg_registriert_anderes_bez));
		} else if (handyType.length() > 0) {
        	setPhoneUi(3);
        }else {
        	showErrorDialog(this.getString(R.string.err_reg_mob), this.getString(R.string.err_reg_mob));
        }
	}
	

	@Override
	public void onRegisterError( String errorDescription) {
		Log.i(getLogTag(), "onPruefeTelefonnummerError");
        showErrorDialog(errorDescription, errorDescription);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Logged-in users skip number entry: with no stored PIN the PIN step is shown, and with
		// one the activation is sent at once. onCreateView has already built the views, so
		// setPhoneUi and setText can use them.
		if (isLoggedIn()) {
			SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
            phoneNumber = prefs.getString("REG_MOB", "");
            String pin = prefs.getString("STORED_PIN", "");
            if (pin.length() == 0) {
    	    	setPhoneUi(3);
            } else {
	        	activateSubscription(phoneNumber, pin);
            }
        } else {
    		phoneNumber = this.getMobileNumber();
    		phoneNumberEditText.setText(phoneNumber);
        }
		showPage(this.getString(R.string.title_kauf_per_handy_rechnung));
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // Error and info dialogs are only dismissed. Any other dialog click is treated as the
        // payment dialog's while that dialog is showing.
        if ((dialog == errorDialog) || (dialog == infoDialog))
        {
    		dialog.dismiss();
        } else {
	        if (paymentDialog != null && paymentDialog.isShowing()) {
	        	onConfirmDialog(dialog, which);
	        }
		}
	}
	
	@Override
	public void onClick(View button) {
		if(button.getId() == registerButton.getId()) {
			if (mode == 1) {
				phoneNumber = phoneNumberEditText.getText().toString();
				phoneNumber = IntParser.normalizeNumber(phoneNumber);
				// After normalizing, the number must have 10 to 15 characters and a leading 0; for
				// example 01512345678, with 11, passes. Otherwise the click does nothing.
				if(phoneNumber.length() > 9 && phoneNumber.length() < 16 && phoneNumber.startsWith("0")) {
					Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
					new RegisterTask(this, phoneNumber, workingDialog).execute();
				}
			}else if(mode == 3) {
				//confirm
				activateSubscription(phoneNumber, pinEditText.getText().toString());
	        }
		}
	}
	
	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_mno_register, container, false);
        phoneNumberLabel = (TextView)v.findViewById(R.id.frag_mno_tv_telefonnummer);
		phoneNumberEditText = (EditText)v.findViewById(R.id.frag_mno_reg_telefonnummer);
		phoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumberEditText.addTextChangedListener(new PhoneTextWatcher(this));
		pinEditText = (EditText)v.findViewById(R.id.frag_mno_reg_pin);
		// Numeric password input, masked and limited to 6 characters, hidden until the PIN step.
		pinEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		pinEditText.setTransformationMethod(new PasswordTransformationMethod());	// replace the input with *
		limitLength(pinEditText, 6);
		pinEditText.setVisibility(View.GONE);
		registerButton = (Button)v.findViewById(R.id.frag_mno_btn_register_mno);
		registerButton.setOnClickListener(this);
		setPhoneUi(1);
        return v;
	}
}
