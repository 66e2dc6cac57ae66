/*
 * Shows the ticket currently selected in FragmentRouter, asks the server for its price, and leads
 * the user from that price to a purchase. onActivityCreated renders the selection, starts a
 * RegisterTask whose RegisterCallback results set numberRegistered and mnoAllowed, and sends the
 * first "generic.PreisAuskunftProzess" request. onDataAvailable handles every server answer by
 * process name. A price answer either shows a list for a further choice, which loops back through
 * onItemClick into a new price request, or fills in the price and enables the buy and favorite
 * buttons. The buy button then opens a payment or login screen, or orders directly. Dialog
 * buttons, account activation and the purchase request all end in startTicketOrder.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProductReadyFragment extends BaseFormFragment implements View.OnClickListener, AdapterView.OnItemClickListener, RegisterCallback, DataListener {


    /**
     * Read from the PIN dialogs and kept across recreation through onSaveInstanceState and
     * onCreate; tel is stored as the registered number after a successful activation, and pin is
     * sent with the purchase request.
     */
    private String pin, tel;
    private static final String DEFAULT_PIN = "";

    private View ticketParamsLayout = null;
    private TextView ticketHeaderText = null;
    private TextView ticketParamsText = null;
    private TextView priceText = null;
    private TextView tariffNoteText = null;
    private TextView validFromText = null;

    private Button buyButton = null;
    private ImageButton favoriteButton = null;

    private HtdDialog pinDialog = null;
    private HtdDialog confirmDialog = null;
    private HtdDialog pinInputDialog = null;

    private ScrollView scrollView = null;
    private ListView listView = null;
    private SimpleAdapter filterAdapter = null;
    /**
     * Rows of the selection list, each a map with icon, filterpos (the filter index as text) and
     * title; rebuilt by loadFilterItems and indexed by list position in onItemClick.
     */
    private ArrayList filterItems = new ArrayList();

    /**
     * Result of the latest price inquiry; null until the first successful answer, and the buy
     * button stays disabled until then, so isMnoAllowed, isCcdAllowed and the neutral dialog
     * button rely on it.
     */
    private PaymentOrder productInfo;
    /**
     * Non-null after a price answer that still needs a choice; the list view is then shown instead
     * of the price.
     */
    TicketFilter filterSource = null;
    /**
     * The OK and back-to-registration branches of both PIN dialog handlers act only when this is
     * 1.
     */
    private int currentScreen = 0;

    /**
     * Set by the RegisterCallback methods; a failed or erroring registration restores these
     * starting values.
     */
    private boolean numberRegistered = false;
    private boolean mnoAllowed = true;

    /**
     * Created in onActivityCreated; passed to the payment and login screens, and its network XML
     * is put in front of the purchase request.
     */
    private SubscriberInfo networkInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.screen_produkt_ready, container, false);

        ticketParamsLayout = view.findViewById(R.id.llTicketParams);
        ticketHeaderText = (TextView) view.findViewById(R.id.tvTicketHeader);
        ticketParamsText = (TextView) view.findViewById(R.id.tvTicketParams);

        scrollView = (ScrollView) view.findViewById(R.id.sv_product_ready_screen);
        listView = (ListView) view.findViewById(R.id.select_listview);

        buyButton = (Button) view.findViewById(R.id.btn_Kaufen);
        // Buy and favorite stay disabled until onDataAvailable receives a successful price answer
        // without a pending selection.
        buyButton.setEnabled(false);
        favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
        favoriteButton.setEnabled(false);

        priceText = (TextView) view.findViewById(R.id.preis);
        validFromText = (TextView) view.findViewById(R.id.gueltigAb);
        
        tariffNoteText = (TextView) view.findViewById(R.id.tarifhinweis);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume because setupListView may have replaced it with
        // the selection title.
        showPage(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the values written by onSaveInstanceState.
        if (savedInstanceState != null) {
            tel = savedInstanceState.getString("tel");
            pin = savedInstanceState.getString("pin");
        }
    }

    @Override
    protected String getLogTag() {
        return "ProduktReady";
    }

    /**
     * Adds one row for each '1' character in the filter string; for example, filter "0101" gives
     * rows for positions 1 and 3, each titled by the FareConfig item for the filter's param at
     * that index.
     */
    private void loadFilterItems() {
        filterItems = new ArrayList();

        for (int pos = 0; pos < filterSource.getFilter().length(); pos++) {
            if (filterSource.getFilter().charAt(pos) == '1') {
                HashMap map = new HashMap();
                map.put("icon", R.drawable.ic_eintrag);
                map.put("filterpos", "" + pos);
                map.put("title", FareConfig.getInstance(getActivity()).getItem(filterSource.getParam(), pos).getName());
                filterItems.add(map);
            }
        }
    }

    /**
     * Fills user row pos (1 to 6) with "name:" and value and returns pos + 1, so that the caller
     * fills the rows in sequence; a row is shown only when the name is non-empty, but the counter
     * advances either way.
     */
    private int bindUserParam(String[] nameAndValue, int pos) {
        int layoutId = 0;
        int titleId = 0;
        int textId = 0;

        switch (pos) {
            case 1:
                layoutId = R.id.ll_param_user1;
                titleId = R.id.tv_param_user_1_title;
                textId = R.id.tv_param_user_1;
                break;
            case 2:
                layoutId = R.id.ll_param_user2;
                titleId = R.id.tv_param_user_2_title;
                textId = R.id.tv_param_user_2;
                break;
            case 3:
                layoutId = R.id.ll_param_user3;
                titleId = R.id.tv_param_user_3_title;
                textId = R.id.tv_param_user_3;
                break;
            case 4:
                layoutId = R.id.ll_param_user4;
                titleId = R.id.tv_param_user_4_title;
                textId = R.id.tv_param_user_4;
                break;
            case 5:
                layoutId = R.id.ll_param_user5;
                titleId = R.id.tv_param_user_5_title;
                textId = R.id.tv_param_user_5;
                break;
            case 6:
                layoutId = R.id.ll_param_user6;
                titleId = R.id.tv_param_user_6_title;
                textId = R.id.tv_param_user_6;
                break;
        }

        // An array from a piece without '#' has no second element; the exception ends in the
        // fallback of showTicketParams.
        if (nameAndValue != null && nameAndValue[0].length() != 0) {
            findView(layoutId).setVisibility(View.VISIBLE);
            ((TextView)findView(titleId)).setText(nameAndValue[0] + ":");
            ((TextView)findView(textId)).setText(nameAndValue[1]);
        }

        return pos + 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position back to the filter index stored as text by loadFilterItems.
        int filterPosition = Integer.parseInt((String) ((HashMap) filterItems.get(position)).get("filterpos"));

        TicketParams params = FragmentRouter.getTicketSelection();
        // The selection object is changed and stored back so that buildRequestXml below sees the
        // new bit.
        params.setBit(filterSource.getParam(), filterPosition);
        FragmentRouter.setTicketSelection(params);

        // Asks for the price again with the completed selection; the answer comes back to
        // onDataAvailable and may show yet another list.
        String paramXml = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().buildRequestXml() + "</fbe>";
        AsyncRequestLauncher.startRequest(this, getActivity(), "generic.PreisAuskunftProzess", paramXml, null, null, null, true, false, true, false);
    }

    @Override
    public void onDataAvailable(String processName) {
        Log.i("ProduktReady", "onDataAvailable("+processName+")");

        // Default is the price view; the price branch switches back to the list when a further
        // choice is needed.
        scrollView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // The pending message is taken once per callback; an empty text means success in the price
        // and activation branches.
        String error = ProcessDataHandler.takePendingMessage();
        if (processName.compareTo("generic.PreisAuskunftProzess") == 0) {
            showPage(getString(R.string.title_SieMoechten));
            if (error.length() == 0) {
                productInfo = ProcessDataHandler.getPriceInquiry();
                filterSource = productInfo.getSelection();

                // A selection in the answer means the product is not yet fully chosen, so the list
                // is shown and the price fields are not filled.
                if (filterSource != null) {
                    scrollView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    setupListView();
                } else {
                    // Fields equal to -1 are not set; every other value is written as a bit into
                    // the shared selection under its param type.
                    if (productInfo.getFilterSet() != null) {
                        TicketParams params = FragmentRouter.getTicketSelection();
                        PriceResult result = productInfo.getFilterSet();
                        if (result.area != -1)
                            params.setBit(TicketFilter.toParamType("area"), result.area);
                        if (result.time != -1)
                            params.setBit(TicketFilter.toParamType("time"), result.time);
                        if (result.user != -1)
                            params.setBit(TicketFilter.toParamType("user"), result.user);
                        if (result.qual != -1)
                            params.setBit(TicketFilter.toParamType("qual"), result.qual);
                        if (result.comf != -1)
                            params.setBit(TicketFilter.toParamType("comf"), result.comf);

                        FragmentRouter.setTicketSelection(params);

                        // Redraws the parameter block with the completed selection.
                        showTicketParams(params);
                    }

                    // The validity text uses the parsed date when one is given, otherwise the
                    // msg_Sofort text.
                    String validText = getText(R.string.msg_GueltigAb) + " ";
                    if(productInfo.getVfdText().length() != 0) {
                        Calendar cal = DateUtil.parseXmlDate(productInfo.getVfdText());
                        validText += DateUtil.formatDateTime(cal);
                    } else {
                        validText += getText(R.string.msg_Sofort);
                    }
                    validFromText.setText(validText);

                    priceText.setText(getString(R.string.lbl_Preis) + " " + productInfo.getPrice() + " " + productInfo.getCurrency());
                    tariffNoteText.setText(productInfo.getTariffInfo());

                    // This is the only place that enables the buttons and registers their
                    // listeners.
                    buyButton.setEnabled(true);
                    buyButton.setOnClickListener(this);

                    favoriteButton.setEnabled(true);
                    favoriteButton.setOnClickListener(this);
                }
            } else {
                showErrorDialog(error, getString(R.string.msg_FehlerVerarb));
                // Clears the tariff note so it does not show text from an earlier answer.
                tariffNoteText.setText("");
            }
        } else if (processName.compareTo("generic.TicketErwerbsProzess") == 0) {
            // After a successful purchase the activity is asked to switch to the bought tickets
            // view.
            if (StringUtils.isNotEmpty(error))
                showErrorDialog(error, getString(R.string.msg_FehlerVerarb));
            else {
                ((HTDActivity) getActivity()).handleButtonClick(R.id.btn_GekaufteTickets);
            }
        } else if(processName.compareTo("generic.FreischaltenProzess") == 0) {
            // Removes the uid stored by activateAccount before the request, so a failed activation
            // leaves none behind.
            if (error.length() != 0) {
                HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", "");
                showErrorDialog(error, error);
            } else {
                // The number from the dialog is saved as the registered number before the order
                // starts; startTicketOrder may still show the confirm dialog first.
                LoginFragment loginF = new LoginFragment();
                loginF.saveRegMobile(getActivity(), tel);

                startTicketOrder();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The superclass runs first; error and info dialogs are then closed without further
        // handling.
        super.onClick(dialog, id);

        // Dialog, Info View, ...
        if (dialog == errorDialog || dialog == infoDialog) {
            dialog.dismiss();
            return;
        }

        // All three checks run in turn, so each dialog that is showing receives the click, in the
        // order confirm, PIN input, registration.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            onConfirmDialogClick(dialog, id);
        }
        if (pinInputDialog != null && pinInputDialog.isShowing()) {
            onPinDialogClick(dialog, id);
        }
        if (pinDialog != null && pinDialog.isShowing()) {
            onRegisterDialogClick(dialog, id);
        }
    }

    private void onConfirmDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // acceptAgb runs before startTicketOrder, which checks hasAcceptedAgb to choose
            // between sending the order and showing this dialog again; the dialog closes in every
            // case.
            if (confirmDialog.isAgbAccepted()) {
                acceptAgb();
                startTicketOrder();
            }
        }
        dialog.dismiss();
    }

    /**
     * Validates the PIN dialog. When the user is not logged in, activation needs a phone number of
     * more than 9 characters and at least 4 PIN characters; otherwise the dialog stays open.
     * When logged in, at least 4 PIN characters are needed to order.
     */
    private void onPinDialogClick(DialogInterface dialog, int id) {
        // False keeps the dialog open; the value is handed to HtdDialog at the end.
        boolean autoDismiss = true;

        if (id == DialogInterface.BUTTON_POSITIVE) {
            Log.i("ProduktReady", "onClick() - Ok Button on Screen " + currentScreen);

            switch (currentScreen) {
                case 1: {
                    EditText passwordField = pinInputDialog.getNewPinField();
                    pin = passwordField.getText().toString();

                    if (!isLoggedIn()) {
                        EditText telField = pinInputDialog.getOldPinField();
                        tel = telField.getText().toString();

                        // A number of 10 or more characters passes; one of 9 characters keeps the
                        // dialog open and shows the error on the number field.
                        if (tel.length() <= 9) {
                            autoDismiss = false;
                        }
                        // A valid number clears an earlier error message.
                        telField.setError(autoDismiss ? "" : getActivity().getString(R.string.msg_TelPinEingeben));

                        // Activation needs both a valid number and a PIN of at least 4 characters.
                        if (autoDismiss && pin.length() > 3) {
                            activateAccount(tel, pin);
                        } else if (pin.length() < 4) {
                            passwordField.setError(getActivity().getString(R.string.msg_TelPinEingeben));
                            autoDismiss = false;
                        } else {
                            autoDismiss = false;
                        }

                    } else {
                        if (pin.length() > 3) {
                            passwordField.setError("");
                            startTicketOrder();
                        } else {
                            passwordField.setError(getActivity().getString(R.string.msg_TelPinEingeben));
                            autoDismiss = false;
                        }
                    }

                    break;
                }
            }
        } else if (id == DialogInterface.BUTTON_NEGATIVE) {
            if (currentScreen == 1) {
                Log.i("ProduktReady", "zur Registrierung");
                ((HTDActivity) getActivity()).handleButtonClick(R.id.btn_to_reg);
            }
        } else if (id == DialogInterface.BUTTON_NEUTRAL) {
            // Picks the payment path from the flags of the price digits: both flags lead to the
            // direct purchase action, only Ccdp to the credit card action, only Mno to the mobile
            // payment screen, and neither to no action.
            FareConfig mFareConfig = FareConfig.getInstance(getActivity());
            if (mFareConfig.isCcdpFlagSet(productInfo.getPriceDigits()) && mFareConfig.isMnoFlagSet(productInfo.getPriceDigits())) { // Direktkauf, wenn sowohl CCDP als auch MNO-Zahlung definiert sind
                ((HTDActivity)getActivity()).handleButtonClick(R.string.btn_direktkauf);
            }
            else if (mFareConfig.isCcdpFlagSet(productInfo.getPriceDigits())) {
                ((HTDActivity)getActivity()).handleButtonClick(R.string.pay_credicard_3d);
            }
            else if (mFareConfig.isMnoFlagSet(productInfo.getPriceDigits())) {
                MnoPaymentFragment mobilePaymentDialog = new MnoPaymentFragment();
                showFragment(mobilePaymentDialog);
            }
        }

        // HtdDialog reads autoDismiss to decide whether to close; any other dialog is closed here.
        if (dialog instanceof HtdDialog)
            ((HtdDialog) dialog).autoDismiss = autoDismiss;
        else
            dialog.dismiss();
    }

    /**
     * Makes the same number and PIN checks as onPinDialogClick on pinDialog's fields; it differs
     * only in the negative button, which leads to registration just for users who are not logged
     * in.
     */
    private void onRegisterDialogClick(DialogInterface dialog, int id) {
        boolean autoDismiss = true;

        if (id == DialogInterface.BUTTON_POSITIVE) {
            Log.i("ProduktReady", "onClick() - Ok Button on Screen " + currentScreen);

            switch (currentScreen) {
                case 1: {
                    EditText passwordField = pinDialog.getNewPinField();
                    pin = passwordField.getText().toString();

                    if (!isLoggedIn()) {
                        EditText telField = pinDialog.getOldPinField();
                        tel = telField.getText().toString();

                        if (tel.length() <= 9) {
                            autoDismiss = false;
                        }
                        telField.setError(autoDismiss ? "" : getActivity().getString(R.string.msg_TelPinEingeben));

                        if (autoDismiss && pin.length() > 3) {
                            activateAccount(tel, pin);
                        } else if (pin.length() < 4) {
                            passwordField.setError(getActivity().getString(R.string.msg_TelPinEingeben));
                            autoDismiss = false;
                        } else {
                            autoDismiss = false;
                        }

                    } else {
                        if (pin.length() > 3) {
                            passwordField.setError("");
                            startTicketOrder();
                        } else {
                            passwordField.setError(getActivity().getString(R.string.msg_TelPinEingeben));
                            autoDismiss = false;
                        }
                    }

                    break;
                }
            }
        } else if (id == DialogInterface.BUTTON_NEGATIVE) {
            if (currentScreen == 1 && !isLoggedIn()) {
                Log.i("ProduktReady", "zur Registrierung");
                ((HTDActivity) getActivity()).handleButtonClick(R.id.btn_to_reg);
            }
        } else if (id == DialogInterface.BUTTON_NEUTRAL) {
            FareConfig mFareConfig = FareConfig.getInstance(getActivity());
            if (mFareConfig.isCcdpFlagSet(productInfo.getPriceDigits()) && mFareConfig.isMnoFlagSet(productInfo.getPriceDigits())) { // Direktkauf, wenn sowohl CCDP als auch MNO-Zahlung definiert sind
                ((HTDActivity)getActivity()).handleButtonClick(R.string.btn_direktkauf);
            }
            else if (mFareConfig.isCcdpFlagSet(productInfo.getPriceDigits())) {
                ((HTDActivity)getActivity()).handleButtonClick(R.string.pay_credicard_3d);
            }
            else if (mFareConfig.isMnoFlagSet(productInfo.getPriceDigits())) {
                MnoPaymentFragment mobilePaymentDialog = new MnoPaymentFragment();
                showFragment(mobilePaymentDialog);
            }
        }

        if (dialog instanceof HtdDialog)
            ((HtdDialog) dialog).autoDismiss = autoDismiss;
        else
            dialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        Log.d("ProduktReady", "onClick()");

        // The favorite button stores the current selection as a profile; a false result from
        // storeFavorit keeps the already-saved message and the icon unchanged.
        if (view.getId() == R.id.btn_Kaufen) {
            onBuyClicked();
        } else if (view.getId() == R.id.btn_als_favorit) {
            ProfileRecord profile = FragmentRouter.getTicketSelection().toProfileRecord();
            int resId = R.string.msg_TicketFavoritBereitsGespeichert;
            if (HandyTicketDatabase.getInstance(getActivity()).storeFavorit(profile)) {
                resId = R.string.msg_TicketFavoritGespeichert;
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            }
            Toast.makeText(getActivity(), getActivity().getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The number is stored as uid before the request; onDataAvailable clears it again when
     * activation fails, and the PIN goes with the request.
     */
    private void activateAccount(String tel, String pin) {
        HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", tel);
        AsyncRequestLauncher.startRequest(this, getActivity(), "generic.FreischaltenProzess", null, "nutzerFreischalten", pin, null, true, false, true, false);
    }

    /**
     * True only for a logged-in user with no stored agbs value; onActivityCreated then stores the
     * default.
     */
    private boolean needsAgbAcceptance() {
        String acceptedAgb = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        return isLoggedIn() && acceptedAgb.length() == 0;
    }

    private void onBuyClicked() {
        // A logged-in user without mobile payment uses a stored PIN to order directly. The check
        // below is then skipped.
        if (isLoggedIn() && !mnoAllowed) {
            String savedPin = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getString("STORED_PIN","");
            if (StringUtils.isNotEmpty(savedPin)) {
                pin = savedPin;
                startTicketOrder();
            }else {
                openTicketScreen();
            }
            return;
        }

        // With neither payment method allowed, the login or register screen is opened; otherwise
        // the payment selection screen.
        if (!isMnoAllowed() && !isCcdAllowed()) {
            openTicketScreen();
        } else {
            openPaymentScreen();
        }
    }

    /**
     * The payment screen receives the network info, both payment flags and the registration state.
     */
    private void openPaymentScreen() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("networkInfo", networkInfo);
        bundle.putBoolean("isMnoAllowed", isMnoAllowed());
        bundle.putBoolean("isCcdAllowed", isCcdAllowed());
        bundle.putBoolean("isNumberRegistered", numberRegistered);

        PaymentSelectFragment paymentSelectFr = new PaymentSelectFragment();
        paymentSelectFr.setArguments(bundle);

        showFragment(paymentSelectFr);
    }

    private void openTicketScreen() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("networkInfo", networkInfo);
        LoginRegisterFragment buyTicketFr = new LoginRegisterFragment();
        buyTicketFr.setArguments(bundle);
        showFragment(buyTicketFr);
    }

    /**
     * Needs the Mno flag for the price digits and a ready SIM; a registered number then takes
     * mnoAllowed from the registration result, and an unregistered one is always allowed. For
     * example, a registration with BEZ_PREPAID gives false.
     */
    private boolean isMnoAllowed() {
        boolean isMnoAllowed = false;

        if (FareConfig.getInstance(getActivity()).isMnoFlagSet(productInfo.getPriceDigits()) && isSimReady()) {
            if(numberRegistered) {
                isMnoAllowed = mnoAllowed;
            } else {
                isMnoAllowed = true;
            }
        }

        return isMnoAllowed;
    }

    /**
     * Only SIM_STATE_READY counts as ready; every other state, including unknown ones, gives
     * false.
     */
    private boolean isSimReady() {
        TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        boolean simReady;
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                simReady = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            default:
                simReady = false;
                break;
        }

        return simReady;
    }

    /**
     * Needs the Ccdp flag for the price digits, with no SIM check; a registered number then takes
     * the value of mnoAllowed, and an unregistered one is allowed.
     */
    private boolean isCcdAllowed() {
        boolean isCcdAllowed = FareConfig.getInstance(getActivity()).isCcdpFlagSet(productInfo.getPriceDigits());
        if (isCcdAllowed) {
            if(numberRegistered) {
                isCcdAllowed = mnoAllowed;
            } else {
                isCcdAllowed = true;
            }
        }
        return isCcdAllowed;
    }

    /**
     * With accepted terms, the network XML, the selection XML and the agb type are sent as one
     * purchase request; the result arrives in onDataAvailable under
     * "generic.TicketErwerbsProzess".
     */
    private void startTicketOrder() {
        if (hasAcceptedAgb()) {
            String paramXml = networkInfo.toNetworkXml() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                    + FragmentRouter.getTicketSelection().buildRequestXml()
                    + "<acceptedAgb>" + FragmentRouter.getTicketSelection().getAgbType() + "</acceptedAgb></fbe>";
            AsyncRequestLauncher.startRequest(this, getActivity(), "generic.TicketErwerbsProzess", paramXml, null, pin, null, true, false, true, false);
            // pin is reset to DEFAULT_PIN once the request has been started.
            pin = DEFAULT_PIN;
        } else {
            AgbInfo acceptedAgb = FareConfig.getInstance(getActivity()).getAgb(FragmentRouter.getTicketSelection().getAgbType());
            // Kept in confirmDialog so that onClick routes the dialog's buttons to
            // onConfirmDialogClick.
            confirmDialog = HtdDialog.showAgbDialog(getActivity(), acceptedAgb, this);
        }
    }

    /**
     * The field map holds String[] {name, value} under integer keys; 2 fills the header, 5 and 1
     * the area, 7 or 9 the start, 8 the destination, 11 the route, 4 the comfort and 3 the
     * travellers. Any exception, for example a missing key 1, 2 or 3, switches to a plain text
     * view built from params.toString().
     */
    private void showTicketParams(TicketParams params) {
        try {
            HashMap paramMap = params.toFieldMap();
            for (int i = 0; i < 12; i++)
                if (paramMap.containsKey(i)) {
                    Log.d(getLogTag(), ((String[]) paramMap.get(i))[0] + ": " + ((String[]) paramMap.get(i))[1] + " (param " + i + ")");
                }

            // A missing key 2 throws here and ends in the fallback below.
            ticketHeaderText.setText(((String[]) paramMap.get(2))[1]);

            //Set up content layout
            TextView tv = (TextView) findView(R.id.tv_param_area);
            // The area text is the trimmed key 5 value plus a space, when present, followed by the
            // key 1 value.
            String text = hasParam(paramMap, 5) ? ((String[]) paramMap.get(5))[1].trim() + " " : "";
            text += ((String[]) paramMap.get(1))[1];
            tv.setText(text);

            tv = (TextView) findView(R.id.tv_param_start);
            // The start row uses key 7 and falls back to key 9; with neither, the row is hidden.
            if (hasParam(paramMap, 7)) {
                ((TextView) findView(R.id.tv_param_start_title)).setText(((String[]) paramMap.get(7))[0] + ":");
                tv.setText(((String[]) paramMap.get(7))[1]);
            } else if (hasParam(paramMap, 9)) {
                ((TextView) findView(R.id.tv_param_start_title)).setText(((String[]) paramMap.get(9))[0] + ":");
                tv.setText(((String[]) paramMap.get(9))[1]);
            } else {
                findView(R.id.ll_param_start).setVisibility(View.GONE);
            }

            tv = (TextView) findView(R.id.tv_param_ziel);
            if (hasParam(paramMap, 8)) {
                ((TextView) findView(R.id.tv_param_ziel_title)).setText(((String[]) paramMap.get(8))[0] + ":");
                tv.setText(((String[]) paramMap.get(8))[1]);
            } else {
                findView(R.id.ll_param_ziel).setVisibility(View.GONE);
            }

            tv = (TextView) findView(R.id.tv_param_route);
            if (hasParam(paramMap, 11)) {
                ((TextView) findView(R.id.tv_param_route_title)).setText(((String[]) paramMap.get(11))[0] + ":");
                tv.setText(((String[]) paramMap.get(11))[1]);
            } else {
                findView(R.id.ll_param_route).setVisibility(View.GONE);
            }

            if (hasParam(paramMap, 4)) {
                ((TextView) findView(R.id.tv_param_komf)).setText(((String[]) paramMap.get(4))[1]);
            } else {
                findView(R.id.tv_param_komf).setVisibility(View.GONE);
            }

            // Repeats the collapse of ";;" until nothing changes, then drops one leading and one
            // trailing ';'; for example ";;A#1;;;B#2;" becomes ";A#1;;B#2;", then ";A#1;B#2;", and
            // finally "A#1;B#2".
            String paramData = ((String[]) paramMap.get(3))[1];
            String rewritten = paramData.replace(";;", ";");
            while (rewritten.compareTo(paramData) != 0) {
                paramData = rewritten;
                rewritten = paramData.replace(";;", ";");
            }
            if (paramData.startsWith(";"))
                paramData = paramData.substring(1);
            if (paramData.endsWith(";"))
                paramData = paramData.substring(0, paramData.length() - 1);

            // Several ';' separated entries fill the numbered user rows through bindUserParam,
            // starting at row 1; a single entry uses the single user row instead.
            if (paramData.contains(";")) {
                findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
                String[] values = paramData.split(";");
                int nameAndCounts = 1;
                for (int pos = 0; pos < values.length; pos++) {
                    if (values[pos].length() != 0) {
                        String[] nameAndValue = values[pos].split("#");
                        nameAndCounts = bindUserParam(nameAndValue, nameAndCounts);
                    }
                }
            } else {
                findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
                if (paramData.contains("#")) {
                    String[] nameAndValue = paramData.split("#");
                    ((TextView) findView(R.id.tv_param_1_user_title)).setText(nameAndValue[0]);
                    ((TextView) findView(R.id.tv_param_1_user)).setText(nameAndValue[1]);
                } else {
                    // A lone "Anzahl" hides the title; any other text without '#' is shown as the
                    // title, and the value view is hidden.
                    if (paramData.compareTo("Anzahl") == 0) {
                        findView(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findView(R.id.tv_param_1_user_title)).setText(paramData);
                    }
                    findView(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Fallback: drops the first line of toString, adds a space after each comma and then
            // collapses the doubled space, so "a,b, c" becomes "a, b,  c" and then "a, b, c".
            String tempParams = params.toString();
            tempParams = tempParams.substring(tempParams.indexOf('\n')).trim();
            tempParams = tempParams.replaceAll(",", ", ");
            tempParams = tempParams.replaceAll(",  ", ", ");

            ticketParamsText.setVisibility(View.VISIBLE);
            ticketParamsText.setText(tempParams);
            findView(R.id.tv_param_area).setVisibility(View.GONE);
            findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findView(R.id.tv_param_komf).setVisibility(View.GONE);
            findView(R.id.ll_param_start).setVisibility(View.GONE);
            findView(R.id.ll_param_ziel).setVisibility(View.GONE);
            findView(R.id.ll_param_route).setVisibility(View.GONE);
        }
    }

    /**
     * True only when the key exists, its entry is non-null and the value element is non-empty.
     */
    private boolean hasParam(HashMap paramMap, int id) {
        return paramMap.containsKey(id) && paramMap.get(id) != null && !TextUtils.isEmpty(((String[]) paramMap.get(id))[1]);
    }

    private void setupListView() {
        loadFilterItems();
        // Binds each row's title to txt_title and its icon to img_user; the row click comes back
        // to onItemClick.
        filterAdapter = new SimpleAdapter(getActivity(),
                filterItems,
                R.layout.menu_row,
                new String[] {"title", "icon"},
                new int[] {R.id.txt_title, R.id.img_user});

        listView.setAdapter(filterAdapter);
        listView.setOnItemClickListener(this);

        // Title and hint of the selection replace the default page title.
        showPage(filterSource.getTitle());
        showInfoAlert(filterSource.getHint());
    }

    @Override
    public void onRegisterSuccess(String authType) {
        // Any registration result marks the number as registered; BEZ_PREPAID, BEZ_LEV and
        // BEZ_CREDITCARD turn mnoAllowed off, and every other type turns it on.
        numberRegistered = true;

        if ("BEZ_PREPAID".compareTo(authType) == 0) {
            mnoAllowed = false;
        } else if ("BEZ_LEV".compareTo(authType) == 0) {
            mnoAllowed = false;
        } else if ("BEZ_CREDITCARD".compareTo(authType) == 0) {
            mnoAllowed = false;
        } else {
            mnoAllowed = true;
        }
    }

    @Override
    public void onRegisterFailed() {
        // Back to the starting state: not registered, mobile payment allowed.
        numberRegistered = false;
        mnoAllowed = true;
    }

    @Override
    public void onRegisterError(String error) {
        // Shows the error and resets to the same state as onRegisterFailed.
        showErrorDialog(error, error);
        numberRegistered = false;
        mnoAllowed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ThemeUtils.applyButtonColor(getActivity(), ticketParamsLayout);
        ThemeUtils.applyTextColor(getActivity(), ticketHeaderText);

        ThemeUtils.applyTextColor(getActivity(), validFromText);

        ThemeUtils.applyTextColor(getActivity(), priceText);

    	// Runs after the views exist; the parameters are drawn from the shared selection before
    	// the price request is sent.
    	TicketParams params = FragmentRouter.getTicketSelection();
    	showTicketParams(params);
        // A logged-in user without a stored agbs value gets the default one stored here.
        if (needsAgbAcceptance()) {
            int acceptedAgb = FareConfig.getInstance(getActivity()).getDefaultAgb();
            HandyTicketDatabase.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(acceptedAgb));
        }
        
        ProfileRecord profile = FragmentRouter.getTicketSelection().toProfileRecord();
        if(HandyTicketDatabase.getInstance(getActivity()).existsFavorit(profile)) {
        	favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        }
        
        // networkInfo has to exist before the buy button is usable, since the payment screens and
        // the purchase request read it.
        networkInfo = new SubscriberInfo(getActivity(), getResources());
        String nummer;
        // A logged-in user is checked with the saved REG_MOB number, any other user with the local
        // number from networkInfo; without a number no RegisterTask runs, and the registration
        // fields keep their starting values.
        if (isLoggedIn()) {
            nummer = GlobalUtils.getPrefs(getActivity()).getString("REG_MOB", "");
        } else {
            nummer = networkInfo.getMsisdnLocal();
        }

        if(StringUtils.isNotEmpty(nummer)) {
            new RegisterTask(this, nummer, null).execute(new String[0]);
        }

        // The first price inquiry; its answer drives the rest of the screen through
        // onDataAvailable.
        String paramXml = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().buildRequestXml() + "</fbe>";
        AsyncRequestLauncher.startRequest(this, getActivity(), "generic.PreisAuskunftProzess", paramXml, null, null, null, true, false, true, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog inputs read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putString("tel", tel);
        outState.putString("pin", pin);
    }
}
