/*
 * Collects credit-card, mobile and e-mail input for a direct ticket purchase and drives a chain of
 * server processes told apart by process name. A valid submit in onClick saves or clears the
 * remembered fields and starts generic.DirektPaymentProcess. onDataAvailable then routes on the
 * process name, and response code 0 or 1 leads to payWithoutAuth, which runs a registration
 * ResultTask. Its onSuccess stores the user id and starts both the unlock and the ticket purchase
 * processes; the purchase needs directPaymentResult from the earlier step. A separate path through
 * onPageLoaded posts MD and PaRes via AuthRequestRunnable, whose task sets directPaymentResult
 * itself.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CreditCardFragment extends BaseFormFragment implements View.OnClickListener, View.OnFocusChangeListener, S3DWebListener, ResultCallback, DataListener, DatePickedListener {

	/**
	 * Reused across submits: fillPaymentData overwrites it each time, and payWithoutAuth and
	 * onSuccess read the card owner, number, expiry and CVC back from it.
	 */
	private ChangePersonalData creditCard = new ChangePersonalData();
	/**
	 * Starts at the current time and is the picker's initial value; onDatePicked replaces it with
	 * the chosen date.
	 */
	private Calendar expiryDate = Calendar.getInstance();

	private EditText cardOwnerField = null;
	private EditText cardNumberField = null;
	private EditText expiryDateField = null;
	private EditText cvcField = null;
	private EditText mobileField = null;
	private EditText emailField = null;
	private CheckBox saveCheckBox = null;
	private CheckBox agbCheckBox = null;
	private Button submitButton = null;
					
	@Override
	protected String getLogTag()
	{
		return "DirektKaufKKDaten";
	}
	
	@Override
	public void onClick(View v)
	{
		// The expiry field opens the month/year picker instead of submitting; the only other view
		// registered here is the submit button, which runs validation.
		if (v == expiryDateField) {
			showExpiryDialog();
			return;
		}
		// Payment data is copied before validation, so creditCard holds the latest input even when
		// validation fails.
		fillPaymentData();
		if (validateForm()) {

			// Save data in case check box is checked
			SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE); /* HTD */
			SharedPreferences.Editor settingsEdit = settings.edit();
			// When checked, stores the e-mail, the normalized mobile number and the card number
			// for the next onCreateView; when unchecked, removes all three keys.
			if (saveCheckBox.isChecked()) {
				settingsEdit.putString("DIRPAY_EMAIL_ADRESS", emailField.getText().toString());
				settingsEdit.putString("DIRPAY_PHONE", IntParser.normalizeNumber(mobileField.getText().toString()));
				settingsEdit.putString("DIRPAY_CREDITCARD_NUMBER", cardNumberField.getText().toString());
			} else {
				settingsEdit.remove("DIRPAY_EMAIL_ADRESS");
				settingsEdit.remove("DIRPAY_PHONE");
				settingsEdit.remove("DIRPAY_CREDITCARD_NUMBER");
			}
			settingsEdit.commit();

			PaymentOrder po = ProcessDataHandler.getPriceInquiry();
			// The payload is the normalized mobile number as alias, the card data as XML and the
			// price digits of the current price inquiry.
			String processData = "<aliasname>" + IntParser.normalizeNumber(mobileField.getText().toString()) + "</aliasname>" + 
					"<userData>" + creditCard.getAsXML(true) + "</userData>" +
					"<amount>" + po.getPriceDigits() + "</amount>";
			AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DirektPaymentProcess", processData, "direktPayment", null, "", true, true, true, false);
		}
	}
	
	private void initDefaults() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
						
		View rootView = inflater.inflate(R.layout.frag_cc_direkt, container, false);
						
		cardOwnerField = (EditText) rootView.findViewById(R.id.edit_card_owner);
		cardNumberField = (EditText) rootView.findViewById(R.id.edit_card_number);
		expiryDateField = (EditText) rootView.findViewById(R.id.edit_expiry_date);
		expiryDateField.setOnFocusChangeListener(this);
		expiryDateField.setOnClickListener(this);
		cvcField = (EditText) rootView.findViewById(R.id.edit_cvc);
		mobileField = (EditText) rootView.findViewById(R.id.inputMob);
		emailField = (EditText) rootView.findViewById(R.id.inputEMail);
		saveCheckBox =	(CheckBox) rootView.findViewById(R.id.chk_SaveOnDevice);
		agbCheckBox =	(CheckBox) rootView.findViewById(R.id.chkAGBDS);
		submitButton = (Button) rootView.findViewById(R.id.btn_Submit);
		submitButton.setOnClickListener(this);
		
		// preset fields from last input
		SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE); /* HTD */
		String creditCardNumber = settings.getString("DIRPAY_CREDITCARD_NUMBER", "");
		String mail = settings.getString("DIRPAY_EMAIL_ADRESS", "");
		String phone = settings.getString("DIRPAY_PHONE", "");
		emailField.setText(mail);
		cardNumberField.setText(creditCardNumber);
		// Only when no phone is saved is the field filled, from getMobileNumber().
		if (phone.isEmpty())
		{
			mobileField.setText(getMobileNumber());
		}
		// The save box starts checked if any remembered value exists; for example, only a saved
		// 10-character e-mail gives 0+10+0 > 0.
		saveCheckBox.setChecked((creditCardNumber.length() + mail.length() + phone.length()) > 0);
						
		initDefaults();
		return rootView;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v == expiryDateField && hasFocus)
		{
			showExpiryDialog();
		}
	}

	private void showExpiryDialog() {
		boolean[] fieldFlags = {true, true, false};
		// expiryDate is the picker's start value and this fragment the listener, so the chosen
		// date arrives in onDatePicked.
		Dialog dialog = HtdDialog.showDatePickerDialog(getActivity(), getString(R.string.lbl_GueltigBis), null, fieldFlags, null, expiryDate, null, false, this);
		dialog.show();
	}

	@Override
	public void onDatePicked(Dialog dialog, Calendar date) {
		expiryDateField.setText(DateUtil.formatMonthYear(date));
		expiryDate = date;
		dialog.dismiss();
	}

	private SpannableStringBuilder buildErrorText(int textId)
	{
		String text = getResources().getString(textId);
		
		// An opaque black span over the whole message draws the error text in black.
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(0xFF000000);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text);
		ssbuilder.setSpan(fgcspan, 0, text.length(), 0);
		
		return ssbuilder;
	}
	
	private boolean validateForm() {
		// One flag per check: card number, mobile, e-mail and terms box. The e-mail flag defaults
		// to true, so an empty e-mail passes.
		boolean[] validation = {
				CardNumberValidator.isValid(cardNumberField.getText().toString()),
				true,
				true,
				true
			};
		
		cardNumberField.setError(validation[0] ? null : buildErrorText(R.string.lbl_info_KKNr));
	
		// Mobile is not nullable
		String mobileNumber = IntParser.normalizeNumber(mobileField.getText().toString());
		// The field is rewritten with the normalized number, so the user sees what will be sent.
		mobileField.setText(mobileNumber);
		// Accepts 11 to 15 characters starting with 0; for example, 0123456789012 (13 characters)
		// passes, while 0123456789 (10) fails.
		validation[1] = mobileNumber.length() >= 11 && mobileNumber.length() <= 15 && mobileNumber.startsWith("0");
		mobileField.setError(validation[1] ? null : buildErrorText(R.string.err_reg_mob));
		
		// Email field is just checked if something is entered
		String mail = emailField.getText().toString();
		if (StringUtils.isNotEmpty(mail))
		{
			Pattern pattern = Pattern.compile("^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$");
			Matcher matcher = pattern.matcher(mail);
			validation[2] = matcher.matches();
		}
		emailField.setError(validation[2] ? null : buildErrorText(R.string.pay_quitt_per_email));
		
		validation[3] = agbCheckBox.isChecked();
		agbCheckBox.setError(validation[3] ? null : buildErrorText(R.string.err_reg_agb));
				
		// All four checks run and set their field errors before being combined, so every invalid
		// field is marked at once.
		return (validation[0] && validation[1] && validation[2] && validation[3]);
	}
		
	private void fillPaymentData()
	{
		creditCard.setPaymentType("BEZ_CREDITCARD");
		
		creditCard.setCardOwner(cardOwnerField.getText().toString());
		creditCard.setCardNumber(cardNumberField.getText().toString());
		creditCard.setExpiry(expiryDateField.getText().toString());
		creditCard.setCvc(cvcField.getText().toString());

		creditCard.setCmType("KM_KREDITKARTE");
		// The card number also serves as the customer medium number.
		creditCard.setCmNumber(cardNumberField.getText().toString());
	}
		
	final void payWithoutAuth()
	{
		Toast.makeText(getActivity(), "Karte ohne 3DS", Toast.LENGTH_SHORT).show();
		
		RegistrationData data = new RegistrationData();
		
		data.mode = 10; 
		data.mobileNumber = IntParser.normalizeNumber(mobileField.getText().toString());
		data.kvpId = DownloadSettings.kvpId;
		data.infoConsent = true;
		data.paymentData.type = "BEZ_CREDITCARDDIREKT";
		data.paymentData.holder = creditCard.getCardOwner();
		data.paymentData.cardNumber = creditCard.getCardNumber();
		data.paymentData.expiry = creditCard.getExpiry();
		data.paymentData.cvc = creditCard.getCvc();
		data.email = emailField.getText().toString();
		data.kmNumber = creditCard.getCardNumber();
		data.kmType = "KM_KREDITKARTE";
		data.kmValidUntil = creditCard.getExpiry();

		Dialog dialog = HtdDialog.createWorkingDialog(getActivity());
		// This fragment is passed as the ResultCallback, whose onSuccess continues the purchase.
		ResultTask task = new ResultTask(getActivity(), this, data, dialog);
		task.execute();
	}

	@Override
	public void onProgressChanged(int newProgress)
	{
		Log.e("DirektKaufKKDaten", "onAuthorizationWebPageLoadingProgressChanged");
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		Log.e("DirektKaufKKDaten", "onAuthorizationWebPageLoadingError");
	}

	@Override
	public void onPageLoaded(String md, String paRes, String acsUrl)
	{
		Log.e("DirektKaufKKDaten", "onAuthorizationCompleted");
		Log.e("DirektKaufKKDaten", acsUrl);
		// The MD and PaRes values from the finished page are forwarded to the ACS URL.
		sendV3dsRequest(md, paRes, acsUrl);
	}

	@Override
	public void onError(String errorMsg)
	{
		showErrorDialog(errorMsg, errorMsg);
	}
	
	private void sendV3dsRequest(String md, String paRes, String acsUrl)
	{
		Log.e("DirektKaufKKDaten", "### validate");
		
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("MD", md));
		nameValuePairs.add(new BasicNameValuePair("PaRes", paRes));
		// Form-encodes MD and PaRes as UTF-8 into a string body; for example, MD "a b" becomes
		// MD=a+b&PaRes=....
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			entity.writeTo(baos);
		} catch (IOException e1) {
		}
		String parameters = baos.toString();
		Log.e("DirektKaufKKDaten", "### call V3dsTask do request..." + ": " + acsUrl);
		
		// Posted to the UI thread because AsyncTask.execute must be called there; the runnable
		// starts AuthRequestTask.
		getActivity().runOnUiThread(new AuthRequestRunnable(this, acsUrl, parameters));	
	}

	private String userId = "";
	DirectPaymentResponse directPaymentResult;
	
	@Override
	public void onSuccess(RegistrationResponse result)
	{
		Log.i("DirektKaufKKDaten", "user registered");

		String processRef = ProcessDataHandler.getRegistration().getProcRef();
		// Kept in a field because onDataAvailable saves it once the unlock process succeeds.
		userId = IntParser.normalizeNumber(mobileField.getText().toString());
		HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", userId);
		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.FreischaltenProzess", null, "nutzerFreischalten", processRef, null, true, false, true, false);

		String cvc = creditCard.getCvc();
		// directPaymentResult must already be set, by onDataAvailable or AuthRequestTask, before
		// this callback runs.
		String paymentRef = directPaymentResult.getPaymentRef();
		String processData = "<fbe>" +
			"<payRef>" + paymentRef + "</payRef>" +
			"<ccRef>" + cvc + "</ccRef>" + 
			"<ausgabePortal><handyTicketPortal /></ausgabePortal>" +
			FragmentRouter.getTicketSelection().buildRequestXml() +
			"</fbe>";
		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.TicketErwerbsProzess", processData, null, processRef, userId, true, false, true, false);
	}

	@Override
	public void onDataAvailable(String processName)
	{
		String msgs = ProcessDataHandler.takePendingMessage();

		// Pending messages stop every process except the unlock process, which handles its own
		// messages below.
		if (StringUtils.isNotEmpty(msgs) && processName.compareTo("generic.FreischaltenProzess") != 0)
		{
			showErrorDialog(msgs, getString(R.string.msg_FehlerVerarb));
		}
		else if (processName.compareTo("generic.DirektPaymentProcess") == 0)
		{
			directPaymentResult = ProcessDataHandler.getDirectPayment();

			// Codes 0 and 1 continue with registration; any other code only shows a toast.
			switch (directPaymentResult.getResponseCode()) {
				case 0:
				case 1:
					payWithoutAuth();
					break;
				default:
					Toast.makeText(getActivity(), getString(R.string.err_kk_validation_failed), Toast.LENGTH_SHORT).show();
			}
		}
		else if (processName.compareTo("generic.FreischaltenProzess") == 0)
		{
			if (msgs.length() != 0)
			{
				// A failed unlock clears the stored uid set in onSuccess.
				HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", "");
				showErrorDialog(msgs, msgs);
			}
			else
			{
				new LoginFragment().saveRegMobile(getActivity(), userId);
			}
		}
		else if (processName.compareTo("generic.TicketErwerbsProzess") == 0)
		{
			Log.i("DirektKaufKKDaten", "ticketerwerbsprocess wurde durchgeführt");
			
			if (StringUtils.isNotEmpty(msgs))
			{
				showErrorDialog(msgs, getString(R.string.msg_FehlerVerarb));
			}
			else
			{
				HTDActivity activity = (HTDActivity) getActivity();
				// On success the activity handles the purchased-tickets button click.
				activity.handleButtonClick(R.id.btn_GekaufteTickets);
			}
		}
	}
}
