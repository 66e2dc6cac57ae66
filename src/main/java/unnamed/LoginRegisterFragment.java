/*
 * Screen where a user logs in or registers before buying a ticket. onCreateView reads the
 * subscriber info and phone number from the arguments, fills the phone field, and wires the
 * register and login listeners; these listeners read and write the fragment's package-private
 * fields directly. Login calls activateUser, whose LoginResponseListener calls startPurchase on
 * success. startPurchase either sends the purchase request or, when the terms are not yet
 * accepted, shows the terms dialog, whose listener calls startPurchase again after acceptance.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.norlalin.htd.android.lib.R;

public class LoginRegisterFragment extends BaseFragment {

	/**
	 * Package-private so that LoginClickListener can read the inputs and set error messages.
	 */
	EditText phoneField, pinField;
	CheckBox savePinBox;
	private Button registerButton, loginButton;
    /**
     * Set only when arguments are present; startPurchase reads it to build the network XML.
     */
    private SubscriberInfo networkState = null;
    /**
     * Kept between login and purchase, because the purchase request needs the PIN again;
     * startPurchase clears it once the request is started.
     */
    String phoneNumber = "", pin="";
    /**
     * Read by PurchaseDialogListener to find out whether the terms checkbox was accepted.
     */
    HtdDialog purchaseDialog;

    final void startPurchase() {
		if (hasAcceptedAgb()) {

			// The subscriber's network XML is placed in front of the fbe body of the purchase
			// request.
			String confirmationMessage = this.networkState.toNetworkXml();

			AsyncRequestLauncher.startRequest(new PurchaseResponseListener(this), this.getActivity(), "generic.TicketErwerbsProzess",
					confirmationMessage + 
					"<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().buildRequestXml() + "<acceptedAgb>" + FragmentRouter.getTicketSelection().getAgbType() + "</acceptedAgb></fbe>", null,pin,null, true,false,true,false);
			pin = "";
		} else {
			
			// Agb-Info ermitteln, ggf. Standard-Info erzeugen
			AgbInfo info = FareConfig.getInstance(getActivity()).getAgb( FragmentRouter.getTicketSelection().getAgbType() );
			
			// Falls back to default terms for the active KVP when the fare configuration has none
			// for this terms type.
			if(info == null) {
				info = AgbInfo.createForOrg(1, getActiveKvp());
			}
			
			this.purchaseDialog = HtdDialog.showAgbDialog(getActivity(), info, new PurchaseDialogListener(this));
			
		}	
	}
	

	final void activateUser(String phone, String pin) {
		HandyTicketDatabase dbin = HandyTicketDatabase.getInstance(getActivity());
    	// The uid is stored before the request; LoginResponseListener resets it to "" if
    	// activation fails.
    	dbin.setConfigItem("uid", phone);
		AsyncRequestLauncher.startRequest(new LoginResponseListener(this), this.getActivity(), "generic.FreischaltenProzess", null, "nutzerFreischalten", pin, null, true,false, true, false);
	}
	
	@Override
    protected String getLogTag() {
        return "LoginRegister";
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		// Without arguments, networkState stays null and phoneNumber keeps its initial empty
		// string.
		if (args != null) {
			if (args.getSerializable("networkInfo")!=null) 
				this.networkState = (SubscriberInfo) args.getSerializable("networkInfo");
			else
				this.networkState = new SubscriberInfo(this.getActivity(), this.getResources());
			this.phoneNumber = args.getString("telefonNummer");
			// Falls back to getMobileNumber when the arguments carry no number.
			if (StringUtils.isEmpty(this.phoneNumber))
				this.phoneNumber = this.getMobileNumber();
		}
		
		View contentArea = inflater.inflate(R.layout.htd_frag_loginregisterkaufen, container, false);
		
		this.phoneField = (EditText) contentArea.findViewById(R.id.htd_frag_loginregister_telefonnummer);
		String tel = "";
		// Logged-in users see the number saved under REG_MOB instead of the one passed in.
		if (this.isLoggedIn()) // user mit handynummer?
			tel = GlobalUtils.getPrefs(this.getActivity()).getString("REG_MOB", "");
		else
			tel = this.phoneNumber;
		
		phoneField.setText(tel);
		pinField = (EditText) contentArea.findViewById(R.id.htd_frag_loginregister_pin);
		savePinBox = (CheckBox) contentArea.findViewById(R.id.htd_frag_loginregister_savepin);
		
		registerButton = (Button) contentArea.findViewById(R.id.htd_frag_loginregister_register_btn);
		registerButton.setOnClickListener(new RegisterClickListener(this));
		
		loginButton = (Button) contentArea.findViewById(R.id.htd_frag_loginregister_loginpurchase_btn);
		loginButton.setOnClickListener(new LoginClickListener(this));
		
		return contentArea;
	}

}
