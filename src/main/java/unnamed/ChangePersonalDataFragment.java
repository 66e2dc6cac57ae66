/*
 * Lets the user view and edit personal data, address, email, control medium and a payment method
 * (direct debit, credit card or prepaid), and sends the changes to the server. Control moves
 * through server replies: onActivityCreated requests the registration options with
 * processState.mode 0, and onDataAvailable reads that mode to handle each reply. The options reply
 * fills the key and label arrays and switches to mode 14 to fetch the user's data with the stored
 * PIN; that reply fills spinners and fields and attaches listeners. Text, click and selection
 * events rerun validateAll, which enables the save button only when every check passes. Saving
 * switches to mode 15, and a successful reply closes the page. The spinners, key arrays and the
 * data object share state by position: a spinner's selected position indexes the matching key
 * array.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class ChangePersonalDataFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, DataListener,
        View.OnFocusChangeListener {

    /**
     * Same drawable as the active Amex image; updateCardTypeImages uses it when the card issuer is
     * not one of the three known values.
     */
    private static final int amexIconRes = R.drawable.amex;

    // region Fields
    private String storedPin = "";

    /**
     * User record from the server. It stays null until the mode-14 reply arrives, yet the
     * validators, onClick and onItemSelected dereference it directly, so they assume it has been
     * loaded.
     */
    private ChangePersonalData data = null;

    /**
     * Request state sent to the server and reused locally: mode routes replies in onDataAvailable,
     * kvpId selects the organisation for the SEPA text, and the validators write acceptSepa and
     * the card expiry into it.
     */
    private RegistrationData processState = new RegistrationData();
    /**
     * Registration options from the mode-0 reply; while it is null, validateAll always fails and
     * so keeps the save button disabled.
     */
    private RegistrationResult options = null;

    /**
     * Parallel key and label arrays for the spinners. After loadOptions each has a "-" key at
     * index 0, so a spinner position can index its key array directly. They stay empty until the
     * options arrive.
     */
    private String[] paymentKeys = {};
    private int[] paymentLabelIds = {};
    private String[] paymentLabels = {};
    private String[] countryKeys = {};
    private String[] countryLabels = {};
    private String[] controlMediumKeys = {};
    private String[] controlMediumLabels = {};

    /**
     * Index-aligned with salutationLabelIds and has no "-" entry, so salutation position 0 is a
     * real value.
     */
    private String[] salutationKeys = new String[]{"BF_ANREDE_HERR", "BF_ANREDE_FRAU", "BF_ANREDE_DR"};
    private int[] salutationLabelIds = new int[]{
            R.string.lbl_reg_anrede_herr, R.string.lbl_reg_anrede_frau, R.string.lbl_reg_anrede_dr
    };

    //DatePicker
    Calendar expiryCalendar = Calendar.getInstance();
    /**
     * Starts at the current time and is only passed to the date picker; fillFields shows the
     * stored birth date but does not copy it into this calendar.
     */
    Calendar birthCalendar = Calendar.getInstance();

    //Spinner
    private Spinner salutationSpinner = null;
    private Spinner countrySpinner = null;
    private Spinner paymentSpinner = null;
    private Spinner controlMediumSpinner = null;

    //ImageView
    private ImageView amexButton = null;
    private ImageView masterButton = null;
    private ImageView visaButton = null;

    //Checkbox
    private CheckBox autoDirectPaymentCheck = null;
    private CheckBox directPaymentNoSignatureCheck = null;
    private CheckBox emailInfoCheck = null;

    //Button
    private Button saveButton = null;
    private Button cancelButton = null;

    //EditText
    private EditText nameEdit = null;
    private EditText firstNameEdit = null;
    EditText birthDateEdit = null;
    private EditText streetEdit = null;
    private EditText numberEdit = null;
    private EditText zipEdit = null;
    private EditText cityEdit = null;
    private EditText emailEdit = null;
    private EditText cardOwnerEdit = null;
    private EditText cardNumberEdit = null;
    EditText expiryDateEdit = null;
    private EditText cvcEdit = null;
    private EditText ownerEdit = null;
    private EditText ibanEdit = null;
    private EditText bicEdit = null;
    private EditText controlMediumNumberEdit = null;
    // endregion

    // region Validation
    private boolean areNamesEmpty() {
        // The birth date belongs to the name group, so all three fields count together.
        return isEmpty(nameEdit) && isEmpty(firstNameEdit) && isEmpty(birthDateEdit);
    }

    private boolean areNamesFilled() {
        return isNotEmpty(nameEdit) && isNotEmpty(firstNameEdit) && isNotEmpty(birthDateEdit);
    }

    private boolean isNameValid() {
        // All or nothing: a filled surname with an empty first name is neither fully filled nor
        // fully empty, so this returns false.
        return areNamesFilled() || areNamesEmpty();
    }

    private boolean isAddressEmpty() {
        return isEmpty(streetEdit) && isEmpty(numberEdit) && isEmpty(zipEdit) && isEmpty(cityEdit);
    }

    private boolean isAddressFilled() {
        return isNotEmpty(streetEdit) && isNotEmpty(numberEdit) && isNotEmpty(zipEdit) && isNotEmpty(cityEdit);
    }

    private boolean isAddressValid() {
        // Same all-or-nothing rule for the four address fields, e.g. street and city filled but
        // zip empty gives false.
        return isAddressFilled() || isAddressEmpty();
    }

    /**
     * For prepaid, the address is optional but may not be partial, and the same message is put on
     * all four fields. Every other payment type requires each field. Because &= on booleans
     * evaluates both sides, each field gets its own error marker even after an earlier one fails.
     */
    private boolean validateAddress() {
        boolean ret = true;
        if (data.getPaymentType().equals("BEZ_PREPAID")) {
            ret = isAddressValid();
            setFieldError(streetEdit, isAddressValid() ? null : getString(R.string.err_reg_prepaid_address));
            setFieldError(numberEdit, isAddressValid() ? null : getString(R.string.err_reg_prepaid_address));
            setFieldError(zipEdit, isAddressValid() ? null : getString(R.string.err_reg_prepaid_address));
            setFieldError(cityEdit, isAddressValid() ? null : getString(R.string.err_reg_prepaid_address));
        } else {
            ret &= validateNotEmpty(streetEdit, R.string.err_feld_leer);
            ret &= validateNotEmpty(numberEdit, R.string.err_feld_leer);
            ret &= validateNotEmpty(zipEdit, R.string.err_feld_leer);
            ret &= validateNotEmpty(cityEdit, R.string.err_feld_leer);
        }
        return ret;
    }

    private boolean validateControlMedium() {
        // The selected position indexes controlMediumKeys. The "-" entry fails without setting any
        // error marker on the number field.
        final String val = controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()];
        if ("-".compareTo(val) == 0)
            return false;
        // Keys are matched by prefix: DPA and passport numbers need exactly 10 characters and
        // credit-card media need 15 or 16. Any other medium accepts 4 to 16 characters and reuses
        // the card-number message.
        if (val.startsWith("KM_DPA") || val.startsWith("KM_REISEPASS"))
            return validateLength(controlMediumNumberEdit, 10, 10, R.string.lbl_info_DPA);
        if (val.startsWith("KM_KREDITKARTE"))
            return validateLength(controlMediumNumberEdit, 15, 16, R.string.lbl_info_KKNr);
        return validateLength(controlMediumNumberEdit, 4, 16, R.string.lbl_info_KKNr);
    }

    private boolean validateEmail() {
        boolean emailValid = false;
        // The format check only runs on a non-empty address, so an empty field shows the
        // empty-field message rather than the invalid-email one.
        if (validateNotEmpty(emailEdit, R.string.err_feld_leer)) {
            emailValid = (new EmailValidator()).isValid(emailEdit.getText().toString());
            setFieldError(emailEdit, emailValid ? null : getString(R.string.err_email_invalid));
        }
        return emailValid;
    }

    /**
     * All four checks always run, so every card field's error state is refreshed. When
     * displayErrorDialog is true, a bad expiry also opens a dialog.
     */
    private boolean validateCreditCard(boolean displayErrorDialog) {
        boolean ret = true;
        ret &= validateExpiryDate(displayErrorDialog);
        ret &= validateNotEmpty(cardOwnerEdit, R.string.err_feld_leer);
        ret &= validateLength(cardNumberEdit, 15, 16, R.string.lbl_info_KKNr);
        ret &= validateLength(cvcEdit, 3, 4, R.string.err_invalid_cvc);
        return ret;
    }

    private boolean validateBankData() {
        boolean ret = true;
        ret &= validateNotEmpty(ownerEdit, R.string.err_feld_leer);
        // The BIC must be exactly 8 or 11 characters and the IBAN exactly 22; a 9-character BIC
        // fails.
        ret &= validateLengthIn(bicEdit, new int[] {8, 11}, R.string.err_lev_BIC);
        ret &= validateLengthIn(ibanEdit, new int[] {22}, R.string.err_lev_IBAN);
        // Both SEPA checkboxes must be ticked. They fail here without a marker;
        // validateSepaSignature and validateSepaMandate set their markers.
        ret &= autoDirectPaymentCheck.isChecked();
        ret &= directPaymentNoSignatureCheck.isChecked();
        return ret;
    }

    private boolean validateSepaSignature() {
        setFieldError(directPaymentNoSignatureCheck, directPaymentNoSignatureCheck.isChecked()
                ? null : getString(R.string.err_reg_SEPA_sig));
        return directPaymentNoSignatureCheck.isChecked();
    }

    private boolean validateSepaMandate() {
        // Besides validating, this copies the mandate checkbox into processState.acceptSepa, so
        // the order of calls in validateAll and onResume keeps that flag current.
        setFieldError(autoDirectPaymentCheck, autoDirectPaymentCheck.isChecked() ? null : getString(R.string.err_reg_sepa));
        processState.acceptSepa = autoDirectPaymentCheck.isChecked();
        return autoDirectPaymentCheck.isChecked();
    }

    private void storeEmailFlag() {
        // Only onResume calls this, so infoConsent holds the checkbox state at resume time;
        // clicking the checkbox afterwards does not update it.
        processState.infoConsent = emailInfoCheck.isChecked();
    }

    private boolean isCountrySelected() {
        // Fails on the "-" entry but sets no error marker on the spinner.
        return "-".compareTo(countryKeys[countrySpinner.getSelectedItemPosition()]) != 0;
    }

    /**
     * The payment-specific checks run first. A type other than the three known ones, including
     * "-", forces false, but the shared checks still run so their markers update. The result also
     * switches the save button, so callers use this both to refresh the UI and to test the form.
     */
    protected boolean validateAll(boolean displayErrorDialog) {
        boolean ok = true;
        if (options == null) {
            ok = false;
        } else {
            if (data.getPaymentType().equals("BEZ_LEV")) {
                ok &= validateSepaSignature();
                ok &= validateSepaMandate();
                ok &= validateBankData();
            }else if (data.getPaymentType().equals("BEZ_CREDITCARD")) {
                ok &= validateCreditCard(displayErrorDialog);
            } else if (!data.getPaymentType().equals("BEZ_PREPAID")) {
                ok = false;
            }
            ok &= validatePersonName();
            ok &= validateAddress();
            ok &= validateEmail();
            ok &= validateControlMedium();
            ok &= isCountrySelected();
        }
        if (ok) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
        return ok;
    }

    private boolean validateNotEmpty(EditText edit, int ids) {
        // Only zero length counts as empty, so a value made only of spaces passes.
        boolean ok = edit.getText().toString().length() != 0;
        if (ok)
            setFieldError(edit, null);
        else
            setFieldError(edit, getString(ids));
        return ok;
    }

    private boolean isEmpty(EditText edit) {
        return edit.getText().toString().equals("");
    }

    private boolean isNotEmpty(EditText edit) {
        return !isEmpty(edit);
    }

    private boolean validateLength(EditText edit, int lowerbound, int upperbound, int ids) {
        // Both bounds are inclusive: with 15 and 16 a 16-digit card number passes and a 14-digit
        // one fails.
        boolean ok = edit.getText().length() >= lowerbound && edit.getText().length() <= upperbound;
        if (ok)
            setFieldError(edit, null);
        else
            setFieldError(edit, getString(ids));
        return ok;
    }

    /**
     * Needs one exact length from the list rather than a range.
     */
    private boolean validateLengthIn(EditText edit, int[] lengths, int ids) {
        boolean ok = false;
        for(int i = 0; i < lengths.length; i++) {
            if(edit.getText().length() == lengths[i]) {
                ok = true;
                break;
            }
        }
        if (ok)
            setFieldError(edit, null);
        else
            setFieldError(edit, getString(ids));
        return ok;
    }

    private boolean validateExpiryDate(boolean withErrorDialog) {
        boolean expiryIsValid = true;
        // The calendar value is copied into processState before the check, so it is stored even
        // when it turns out to be invalid.
        processState.paymentData.expiry = expiryCalendar.getTime();
        // The expiry must lie at least 7100308341 milliseconds after the current time. An expiry
        // equal to now gives a difference of 0 and fails, and a past date gives a negative
        // difference and also fails.
        if ((expiryCalendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 7100308341L) {
            expiryIsValid = false;
            if (withErrorDialog) {
                showErrorDialog(getString(R.string.err_reg_kk_datum), "");
            }
            setFieldError(expiryDateEdit, getString(R.string.err_reg_kk_datum));
        } else {
            expiryDateEdit.setError(null);
        }
        return expiryIsValid;
    }

    /**
     * Same split as validateAddress: for prepaid, name, first name and birth date are optional but
     * all or nothing; otherwise each one is required.
     */
    private boolean validatePersonName() {
        boolean ret = true;
        if (data.getPaymentType().equals("BEZ_PREPAID")) {
            ret = isNameValid();
            setFieldError(nameEdit, isNameValid() ? null : getString(R.string.err_reg_prepaid_name));
            setFieldError(firstNameEdit, isNameValid() ? null : getString(R.string.err_reg_prepaid_name));
            setFieldError(birthDateEdit, isNameValid() ? null : getString(R.string.err_reg_prepaid_name));
        } else {
            ret &= validateNotEmpty(nameEdit, R.string.err_feld_leer);
            ret &= validateNotEmpty(firstNameEdit, R.string.err_feld_leer);
            ret &= validateNotEmpty(birthDateEdit, R.string.err_feld_leer);
        }
        return ret;
    }

    /**
     * The second argument is the already resolved message text, despite its name; null removes the
     * error marker.
     */
    private void setFieldError(TextView field, String messageResId) {
        if (null == messageResId) {
            field.setError(null);
        } else {
            field.setError(messageResId);
        }
    }
    // endregion

    // region Events

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
        try {
            // The options are asked for the active region, as the PIN page asks them: a new user
            // who registers has no "pkvp" yet (the login brings it).
            int kvpId = prefs.getInt("ACTIVE_KVP", -1);
            // -1 when no region is stored; this id is also used later to look up the organisation
            // name for the SEPA text.
            processState.kvpId = kvpId;
            processState.mode = 0;
            processState.kvpCount = prefs.getInt("ANZ_BONI_PRUEF", 0);
            // An empty stored PIN makes onDataAvailable skip the user-data request later.
            storedPin = prefs.getString("STORED_PIN", "");
            // The options request is sent with mode 0. onDataAvailable uses processState.mode to
            // tell which reply arrived.
            AsyncRequestLauncher.startRequest(this, getActivity(), "web.RegisterProzess", processState.toXml(true),
                    null, null, null, true, true, true, false);
        } catch (NumberFormatException nfe) {
            // Only a NumberFormatException is caught here; any other failure propagates.
            showErrorDialog(getString(R.string.err_download_init_data), "");
        }
    }

    @Override
    public void onDataAvailable(String tag) {
        // An empty or null message means the request succeeded; otherwise it holds the error text
        // that is shown.
        String resultText = ProcessDataHandler.takePendingMessage();
        Log.i("ChangePersonalData", "onDataAvailable(" + tag + ") = " + (TextUtils.isEmpty(resultText) ? "OK" : resultText));

        if (processState.mode == 0) { // Load options
            if (TextUtils.isEmpty(resultText)) {
                options = ProcessDataHandler.getRegistrationResult();
                if (options != null) {
                    loadOptions();
                }
                // The mode is changed before the next request starts, so its reply is routed to
                // the mode-14 branch. The change happens even when no options were parsed.
                processState.mode = 14;
                // Without a stored PIN no user data is requested, so the form is never filled and
                // listeners are never attached.
                if(!storedPin.equals("")) {
                    AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ChangeUserDataProcess", "",
                            "getUserData", storedPin, null, true, false, true, false);
                }
            } else {
                showErrorDialog(resultText, getString(R.string.title_Fehler));
            }

        } else if (processState.mode == 14) {
            if (TextUtils.isEmpty(resultText)) {
                data = ProcessDataHandler.getUserData();
                if (data == null) {
                    showErrorDialog(resultText, getString(R.string.err_download_init_data));
                }
                // Spinners and fields are filled before the listeners are attached, so the setText
                // calls in fillFields do not start validation. fillSpinners also copes with a null
                // data.
                fillSpinners();
                registerListeners();
            } else {
                showErrorDialog(resultText, getString(R.string.title_Fehler));
            }
        } else if (processState.mode == 15) { // Data saved, close the page
            // On success the user data is read again and a confirmation is shown before the page
            // pops itself off the back stack.
            if (TextUtils.isEmpty(resultText)) {
                data = ProcessDataHandler.getUserData();
                showDialog(getString(R.string.title_Daten_aendern), getString(R.string.lbl_data_was_changed), null);
                getFragmentManager().popBackStackImmediate();
            } else {
                showErrorDialog(resultText, getString(R.string.title_Fehler));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates the layout and binds the views; data, adapters and listeners come later,
        // once the server replies arrive.
        View v = inflater.inflate(R.layout.frag_change_personal_data, container, false);
        salutationSpinner = (Spinner) v.findViewById(R.id.spinner_anrede);
        countrySpinner = (Spinner) v.findViewById(R.id.spinner_country);
        paymentSpinner = (Spinner) v.findViewById(R.id.spinner_payment_procedure);
        controlMediumSpinner = (Spinner) v.findViewById(R.id.spinner_control_medium);
        amexButton = (ImageView) v.findViewById(R.id.btn_amex);
        masterButton = (ImageView) v.findViewById(R.id.btn_master);
        visaButton = (ImageView) v.findViewById(R.id.btn_visa);

        autoDirectPaymentCheck = (CheckBox) v.findViewById(R.id.checkbox_allow_automatic_direct_payment);
        directPaymentNoSignatureCheck = (CheckBox) v.findViewById(R.id.checkbox_allow_direct_payment_without_signature);
        emailInfoCheck = (CheckBox) v.findViewById(R.id.checkbox_enable_email_info);

        saveButton = (Button) v.findViewById(R.id.button_save);
        cancelButton = (Button) v.findViewById(R.id.button_cancel);

        nameEdit = (EditText) v.findViewById(R.id.edit_name);
        firstNameEdit = (EditText) v.findViewById(R.id.edit_vorname);
        birthDateEdit = (EditText) v.findViewById(R.id.edit_birth_date);
        streetEdit = (EditText) v.findViewById(R.id.edit_street);
        numberEdit = (EditText) v.findViewById(R.id.edit_number);
        zipEdit = (EditText) v.findViewById(R.id.edit_zipcode);
        cityEdit = (EditText) v.findViewById(R.id.edit_city);
        emailEdit = (EditText) v.findViewById(R.id.edit_email);
        cardOwnerEdit = (EditText) v.findViewById(R.id.edit_card_owner);
        cardNumberEdit = (EditText) v.findViewById(R.id.edit_card_number);
        expiryDateEdit = (EditText) v.findViewById(R.id.edit_expiry_date);
        cvcEdit = (EditText) v.findViewById(R.id.edit_cvc);
        ownerEdit = (EditText) v.findViewById(R.id.edit_owner);
        ibanEdit = (EditText) v.findViewById(R.id.edit_iban);
        bicEdit = (EditText) v.findViewById(R.id.edit_bic);
        controlMediumNumberEdit = (EditText) v.findViewById(R.id.edit_control_medium_number);

        return v;
    }

    private void registerListeners() {
        // Text watchers go on every edit field except the two date fields, whose text comes from
        // date pickers; those get focus and click listeners below.
        nameEdit.addTextChangedListener(this);
        firstNameEdit.addTextChangedListener(this);
        streetEdit.addTextChangedListener(this);
        numberEdit.addTextChangedListener(this);
        zipEdit.addTextChangedListener(this);
        cityEdit.addTextChangedListener(this);
        emailEdit.addTextChangedListener(this);
        cardOwnerEdit.addTextChangedListener(this);
        cardNumberEdit.addTextChangedListener(this);
        cvcEdit.addTextChangedListener(this);
        ownerEdit.addTextChangedListener(this);
        ibanEdit.addTextChangedListener(this);
        bicEdit.addTextChangedListener(this);
        controlMediumNumberEdit.addTextChangedListener(this);

        // The salutation spinner gets no selection listener; its position is only read when the
        // form is saved.
        countrySpinner.setOnItemSelectedListener(this);
        paymentSpinner.setOnItemSelectedListener(this);
        controlMediumSpinner.setOnItemSelectedListener(this);

        amexButton.setOnClickListener(this);
        masterButton.setOnClickListener(this);
        visaButton.setOnClickListener(this);
        // Checkbox clicks go through onClick, which revalidates, so ticking a SEPA box updates the
        // save button.
        autoDirectPaymentCheck.setOnClickListener(this);
        directPaymentNoSignatureCheck.setOnClickListener(this);
        emailInfoCheck.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        expiryDateEdit.setOnFocusChangeListener(this);
        expiryDateEdit.setOnClickListener(this);
        birthDateEdit.setOnFocusChangeListener(this);
        birthDateEdit.setOnClickListener(this);
    }

    private void fillSpinners() {
        // Salutations use resource labels without the hidden first entry. The other spinners use
        // server-supplied labels whose index 0 is the "-" entry. Without data, the spinners get
        // their lists but no selection.
        setupResourceSpinner(salutationSpinner, data != null ? data.getSalutation() : null, salutationKeys, salutationLabelIds);
        setupSpinner(controlMediumSpinner, data != null ? data.getCmType() : null, controlMediumKeys, controlMediumLabels, true);
        setupSpinner(countrySpinner, data != null ? data.getCountry() : null, countryKeys, countryLabels, true);
        setupSpinner(paymentSpinner, data != null ? data.getPaymentType() : null, paymentKeys, paymentLabels, true);
        if (data != null) {
            // These three steps run only with loaded data, since each one reads from data.
            updateCardTypeImages();
            fillFields();
            loadCheckboxes();
        }
    }

    /**
     * Each array is one longer than its option list to make room for "-" at index 0; three payment
     * types give arrays of length 4. Payment types keep the server's order, while control media
     * and countries are sorted by label in fillFromMap.
     */
    private void loadOptions() {
        paymentKeys = new String[1 + options.getPaymentTypes().size()];
        paymentLabelIds = new int[1 + options.getPaymentTypes().size()];
        paymentLabels = new String[1 + options.getPaymentTypes().size()];

        controlMediumKeys = new String[1 + options.getControlMediums().size()];
        controlMediumLabels = new String[1 + options.getControlMediums().size()];
        fillFromMap(options.getControlMediums(), controlMediumKeys, controlMediumLabels, true);

        countryKeys = new String[1 + options.getCountries().size()];
        countryLabels = new String[1 + options.getCountries().size()];
        fillFromMap(options.getCountries(), countryKeys, countryLabels, true);

        int idx = 0;
        paymentKeys[idx] = "-";
        paymentLabelIds[idx] = R.string.spinner_initial_emptyitem;
        paymentLabels[idx] = getString(paymentLabelIds[idx]);
        idx++;
        for (String paymentType : options.getPaymentTypes()) {
            paymentKeys[idx] = paymentType;
            // A payment type not in this list keeps label id 0 and is shown by its key.
            if(paymentKeys[idx].equals("BEZ_LEV"))
                paymentLabelIds[idx] = R.string.lbl_bez_lev;
            else if(paymentKeys[idx].equals("BEZ_CREDITCARD"))
                paymentLabelIds[idx] = R.string.lbl_bez_kk;
            else if(paymentKeys[idx].equals("BEZ_PREPAID"))
                paymentLabelIds[idx] = R.string.lbl_bez_prepaid;
            // A known type shows its translated label; an unknown one shows its raw key.
            paymentLabels[idx] = paymentLabelIds[idx] != 0 ? getString(paymentLabelIds[idx]) : paymentKeys[idx];
            idx++;
        }
    }

    /**
     * Replaces the $KVP$ token in the SEPA text with the name of the organisation for
     * processState.kvpId; if the database has no such organisation, the token stays in the text.
     */
    private String buildSepaText(){
        String sepaText = getResources().getString(R.string.lbl_accept_SEPA);
        HandyTicketDatabase htdb = HandyTicketDatabase.getInstance(getActivity());
        Organisation org = htdb.getTarifSummary(processState.kvpId);
        if (org != null) {
            sepaText = sepaText.replace("$KVP$", org.getName());
        }
        return sepaText;
    }
    private void loadCheckboxes() {
        // Both SEPA checkboxes are set from the same mandate value; Boolean.parseBoolean is true
        // only for "true" in any letter case, and false for null.
        autoDirectPaymentCheck.setChecked(Boolean.parseBoolean(data.getSepaMandate()));
        directPaymentNoSignatureCheck.setChecked(Boolean.parseBoolean(data.getSepaMandate()));
        // The email checkbox shows the inverse of the noEmail flag.
        emailInfoCheck.setChecked(!Boolean.parseBoolean(data.getNoEmail()));
    }

    private void fillFields() {
        nameEdit.setText(data.getName());
        firstNameEdit.setText(data.getFirstName());
        // Fields that already hold a name or birth date are locked, and the salutation is locked
        // together with the surname.
        if(nameEdit.getText().length() > 0) {
            nameEdit.setEnabled(false);
            salutationSpinner.setEnabled(false);
        }
        if(firstNameEdit.getText().length() > 0)
            firstNameEdit.setEnabled(false);
        if(data.getBirthDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(data.getBirthDate());
            birthDateEdit.setText(DateUtil.formatGermanDate(calendar));
            birthDateEdit.setEnabled(false);
        }
        // With no stored expiry, the calendar falls back to the current time.
        if (data.getExpiry() != null) {
            expiryCalendar.setTime(data.getExpiry());
        } else {
            Calendar cal = Calendar.getInstance();
            expiryCalendar.setTime(cal.getTime());
        }
        streetEdit.setText(data.getStreet());
        numberEdit.setText(data.getHouseNr());
        zipEdit.setText(data.getPostalCode());
        cityEdit.setText(data.getCity());
        // The fields of the payment types not in use are cleared in both data and the UI;
        // data.getPaymentType() must not be null here.
        if(data.getPaymentType().equals("BEZ_LEV")) {
            clearCardFields();
            ownerEdit.setText(data.getAccountOwner());
            ibanEdit.setText(data.getIban());
            bicEdit.setText(data.getBic());
        } else if(data.getPaymentType().equals("BEZ_CREDITCARD")) {
            clearBankFields();
            cardOwnerEdit.setText(data.getCardOwner());
            cardNumberEdit.setText(data.getCardNumber());
            expiryDateEdit.setText(DateUtil.formatMonthYear(data.getExpiry()));
            if (!StringUtils.isEmpty(expiryDateEdit.getText().toString())) {
                expiryCalendar.setTime(data.getExpiry());
            } else {
                Calendar cal = Calendar.getInstance();
                expiryCalendar.setTime(cal.getTime());
            }
            // "-1" from the server is shown as a "****" mask; collectFormData turns "****" back
            // into "-1", so an unchanged hidden CVC is sent back as "-1".
            if(data.getCvc().equals("-1"))
                cvcEdit.setText("****");
            else
                cvcEdit.setText(data.getCvc());
        } else {
            clearCardFields();
            clearBankFields();
        }
        emailEdit.setText(data.getEmail());
        controlMediumNumberEdit.setText(data.getCmNumber());
    }

    /**
     * Resets the card values in data and on screen, and sets the issuer back to Amex. When
     * listeners are attached, clearing the watched edits fires afterTextChanged and so
     * revalidates.
     */
    private void clearCardFields() {
        data.setCardOwner("");
        data.setCardNumber("");
        data.setExpiry(null);
        expiryCalendar.setTime(Calendar.getInstance().getTime());
        data.setCvc("");
        data.setCardIssuer("CARDTYPE_AMEX");

        cardOwnerEdit.setText("");
        cardNumberEdit.setText("");
        expiryDateEdit.setText("");
        cvcEdit.setText("");
    }

    /**
     * Besides the bank details, this clears both SEPA flags and the email-info consent, setting
     * noEmail to "true" and unchecking its box, so choosing card or prepaid also drops the email
     * consent.
     */
    private void clearBankFields() {
        data.setAccountOwner("");
        data.setIban("");
        data.setBic("");
        data.setSepaMandate("false");
        data.setExtra("false");
        data.setNoEmail("true");

        ownerEdit.setText("");
        ibanEdit.setText("");
        bicEdit.setText("");
        autoDirectPaymentCheck.setChecked(false);
        directPaymentNoSignatureCheck.setChecked(false);
        emailInfoCheck.setChecked(false);
    }

    /**
     * Linear scan that keeps going after a match, so the last matching index wins; -1 when there
     * is no match, including when value is null. Array entries must not be null.
     */
    private int indexOfValue(String[] items, String value) {
        int ret = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(value)) {
                ret = i;
            }
        }
        return ret;
    }

    private void showDatePicker(View view, Calendar currentDate) {
        boolean[] opts = new boolean[3];
        opts[0] = true;
        opts[1] = true;
        // The expiry field gets a listener that picks the end of the month; any other field, here
        // the birth date, gets the start-date listener. Both dialogs use the same title resource.
        DatePickedListener listener = (view == expiryDateEdit)?
                new EndOfMonthDateListener(this):
                new StartDateListener(this);
        HtdDialog.showDatePickerDialog(getActivity(), getString(R.string.lbl_GueltigBis), null, opts, null, currentDate, null, false, listener)
                .show();
    }

    /**
     * Labels are resolved from resource ids on each call. The stored value is selected only when
     * data exists; if it is not found, an error is logged and the spinner stays at position 0.
     */
    private void setupResourceSpinner(Spinner spinner, String value, String[] keys, int[] labelIds) {
        String[] labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            labels[i] = getString(labelIds[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (this.data != null) {
            /** Selektieren aktuelle Daten */
            int idx = indexOfValue(keys, value);
            if (idx >= 0) {
                spinner.setSelection(idx);
            } else {
                Log.e("ChangePersonalData", "Init spinner for " + value);
            }
        }
    }

    private void setupSpinner(Spinner spinner, String value, String[] keys, String[] labels, boolean disableFirst) {
        // The adapter receives the disableFirst flag for the "-" entry at index 0. keys and labels
        // must be index-aligned for the selection to match.
        ArrayAdapter<String> adapter = new HiddenFirstArrayAdapter(this, getActivity(),
                android.R.layout.simple_spinner_item, labels, disableFirst);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (this.data != null) {
            /** Selektieren aktuelle Daten */
            int idx = indexOfValue(keys, value);
            if (idx >= 0) {
                spinner.setSelection(idx);
            } else {
                Log.e("ChangePersonalData", "Init spinner for " + value);
            }
        }
    }

    /**
     * The parameter data shadows the field of the same name. The arrays must be sized to the map
     * size plus one when withEmpty is set. Example: {"DE":"Germany","AT":"Austria"} gives keys
     * ["-","AT","DE"] and labels [empty item, "Austria", "Germany"]. This relies on the map from
     * MapSorter iterating in sorted order.
     */
    private void fillFromMap(Map<String, String> data,
                                    String[] keys, String[] values, boolean withEmpty) {
        Map<String, String> sorted_data = MapSorter.sortByValue(data, MapSorter.ascending);
        int idx = 0;
        if (withEmpty) {
            keys[0] = "-";
            values[0] = getString(R.string.spinner_initial_emptyitem);
            idx++;
        }
        Iterator<String> it = sorted_data.keySet().iterator();
        while (it.hasNext()) {
            keys[idx] = it.next();
            values[idx] = sorted_data.get(keys[idx]);
            idx++;
        }
    }

    private void collectFormData() {

        // Falls back to the handler's cached user data if the mode-14 reply was never stored.
        if(data == null) {
            Log.w("ChangePersonalData", "ChangePersonalDataObject should be initialisated before saving data.");
            data = ProcessDataHandler.getUserData();
        }
        // Spinner positions index the key arrays, so a spinner left on its "-" entry stores "-" as
        // its value.
        data.setSalutation(salutationKeys[salutationSpinner.getSelectedItemPosition()]);
        data.setName(nameEdit.getText().toString());
        data.setFirstName(firstNameEdit.getText().toString());
        data.setBirthDate(DateUtil.parseGermanDate(birthDateEdit.getText().toString()));
        data.setStreet(streetEdit.getText().toString());
        data.setHouseNr(numberEdit.getText().toString());
        data.setPostalCode(zipEdit.getText().toString());
        data.setCity(cityEdit.getText().toString());
        data.setCountry(countryKeys[countrySpinner.getSelectedItemPosition()]);
        data.setEmail(emailEdit.getText().toString());
        data.setPaymentType(paymentKeys[paymentSpinner.getSelectedItemPosition()]);
        data.setCmType(controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()]);
        data.setCmNumber(controlMediumNumberEdit.getText().toString());

        // Only the chosen payment type's values are kept; clearing the others also resets
        // on-screen fields and, through the text watchers, runs validation again.
        if(data.getPaymentType().equals("BEZ_LEV")) {
            clearCardFields();
            data.setAccountOwner(ownerEdit.getText().toString());
            data.setIban(ibanEdit.getText().toString());
            data.setBic(bicEdit.getText().toString());
            data.setSepaMandate(Boolean.toString(autoDirectPaymentCheck.isChecked()));
            data.setExtra(Boolean.toString(directPaymentNoSignatureCheck.isChecked()));
            data.setNoEmail(Boolean.toString(!emailInfoCheck.isChecked()));
        } else if(data.getPaymentType().equals("BEZ_CREDITCARD")) {
            clearBankFields();
            data.setCardOwner(cardOwnerEdit.getText().toString());
            data.setCardNumber(cardNumberEdit.getText().toString());
            // The month/year text is stored as the last day of that month.
            data.setExpiryDate(DateUtil.parseMonthYearToLastDay(expiryDateEdit.getText().toString()));
            if(cvcEdit.getText().toString().equals("****"))
                data.setCvc("-1");
            else
                data.setCvc(cvcEdit.getText().toString());
        } else {
            clearBankFields();
            clearCardFields();
        }
    }
    // endregion

    // region Listener Impl.

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if ((view == expiryDateEdit)) {
            if(hasFocus) {
                // The calendar is reloaded from the stored card expiry only when
                // processState.kmValidUntil is set.
                if (processState.kmValidUntil != null) {
                    expiryCalendar.setTime(processState.paymentData.expiry);
                }
                // The picker opens on gaining focus; onClick covers taps on a field that already
                // has focus.
                showDatePicker(view, expiryCalendar);
            }
        } else if(view == birthDateEdit) {
            if(hasFocus) {
                showDatePicker(view, birthCalendar);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            // The save button is only enabled after validateAll passes, so no check is repeated
            // here. Setting mode 15 routes the reply to the closing branch.
            collectFormData();
            processState.mode = 15;
            AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ChangeUserDataProcess", data.getAsXML(true),
                    "setUserData", storedPin, null, true, false, true, false);
        } else if (view == cancelButton) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (view == amexButton){
            data.setCardIssuer("CARDTYPE_AMEX");
        } else if (view == masterButton) {
            data.setCardIssuer("CARDTYPE_MASTER");
        } else if (view == visaButton) {
            data.setCardIssuer("CARDTYPE_VISA");
        } else if ((view == expiryDateEdit)) {
            showDatePicker(view, expiryCalendar);
            // Date fields return early and skip revalidation; the date listeners handle the picked
            // value.
            return;
        } else if(view == birthDateEdit) {
            showDatePicker(view, birthCalendar);
            return;
        } else {
            Log.w("ChangePersonalData", "onClick() without control match");
        }
        // Issuer and checkbox clicks redraw the card icons and revalidate without an error dialog.
        if (view != saveButton && view != cancelButton) {
            updateCardTypeImages();
            validateAll(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Not Implemented
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Not Implemented
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each keystroke in a watched field runs the full validation, refreshing the error markers
        // on every field and the save button.
        validateAll(false);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // The control-medium and country spinners are matched by view id, the payment spinner by
        // reference; the position indexes the matching key array.
        if (parent.getId() == controlMediumSpinner.getId()) {
            data.setCmType(controlMediumKeys[pos]);
        } else if (parent.getId() == countrySpinner.getId()) {
            data.setCountry(countryKeys[pos]);
        } else if (parent == paymentSpinner) {
            // All three payment panels are hidden first, then only the one for the chosen type is
            // shown; "-" or an unknown type leaves all of them hidden.
            LinearLayout credit_card_option = (LinearLayout) findView(R.id.linear_layout_creditcard_option);
            credit_card_option.setVisibility(View.GONE);
            LinearLayout prepaid_option = (LinearLayout) findView(R.id.linear_layout_prepaid_option);
            prepaid_option.setVisibility(View.GONE);
            LinearLayout directDebitProcedure_option = (LinearLayout) findView(R.id.linear_layout_directDebitProcedure_option);
            directDebitProcedure_option.setVisibility(View.GONE);

            data.setPaymentType(paymentKeys[pos]);
            if (paymentKeys[pos].equals("BEZ_LEV")) {
                directDebitProcedure_option.setVisibility(View.VISIBLE);
            } else if (paymentKeys[pos].equals("BEZ_CREDITCARD")) {
                credit_card_option.setVisibility(View.VISIBLE);
            } else if (paymentKeys[pos].equals("BEZ_PREPAID")) {
                prepaid_option.setVisibility(View.VISIBLE);
                // The prepaid information dialog appears every time prepaid is selected.
                showDialog(getString(R.string.lbl_bez_prepaid), getString(R.string.lbl_Prepaid), null);
            }
        }
        validateAll(false);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        //Not Implemented
    }
    // endregion

    @Override
    protected String getLogTag() {
        return "ChangePersonalData";
    }

    protected void updateCardTypeImages() {
        // All three icons are reset to their disabled versions before the active one is lit, so
        // only one shows as active.
        amexButton.setImageResource(R.drawable.amex_dis);
        masterButton.setImageResource(R.drawable.mastercard_dis);
        visaButton.setImageResource(R.drawable.visa_dis);

        if (data.getCardIssuer().equals("CARDTYPE_AMEX")) {
            amexButton.setImageResource(R.drawable.amex);
        } else if (data.getCardIssuer().equals("CARDTYPE_MASTER")) {
            masterButton.setImageResource(R.drawable.mastercard);
        } else if (data.getCardIssuer().equals("CARDTYPE_VISA")) {
            visaButton.setImageResource(R.drawable.visa);
        } else {
            // An unknown issuer is changed to Amex in data as well, so data always ends up with
            // one of the three known issuers.
            amexButton.setImageResource(amexIconRes);
            data.setCardIssuer("CARDTYPE_AMEX");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showPage(getString(R.string.title_Daten_aendern));

        // Sets the SEPA text and runs both SEPA validators so their markers and
        // processState.acceptSepa are current, then stores the email flag. It depends on the views
        // bound in onCreateView.
        autoDirectPaymentCheck.setText(buildSepaText());
        validateSepaMandate();
        validateSepaSignature();
        storeEmailFlag();
    }
}
