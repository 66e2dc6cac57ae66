/*
 * Login screen with a mobile number field and a masked numeric PIN field. afterTextChanged enables
 * the login button once both fields are long enough. submitLogin records the number as the "uid"
 * config item and sends the unlock request. onDataAvailable then either clears that uid and shows
 * the error, or saves the number to preferences and opens the account screen. Enter moves from the
 * number to the PIN and then submits.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

/**
 * Enter mobile number and PIN; after a successful login the account screen is opened.
 */
public class LoginFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, DataListener {

    private Button registerButton = null, loginButton = null;
    private TextView mobileInput = null;
    private TextView pinInput = null;

    @Override
    protected String getLogTag() {
        return "Login";
    }

    private void updateExtRegisterInfo() {
        // The hint is hidden by default and shown only when the "showExtRegisterInfo" meta flag is
        // true. A layout without this view is left untouched.
        View infoView = findView(R.id.login_expl_ext);
        if (infoView != null) {
            MetaDataReader meta = new MetaDataReader(getActivity());
            infoView.setVisibility(View.GONE);
            if (meta.getBooleanMeta("showExtRegisterInfo")) {
                infoView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void submitLogin() {
        String mob = mobileInput.getText().toString();
        String pin = pinInput.getText().toString();
        // Save the user id before the request is sent
        HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", mob);
        // Runs asynchronously with this fragment as DataListener, so the outcome arrives in
        // onDataAvailable.
        AsyncRequestLauncher.startRequest(
                this, getActivity(), "generic.FreischaltenProzess",
                null,
                "nutzerFreischalten",
                pin, // The password or PIN entered by the user
                null,
                true,
                false,
                true,
                false
        );
    }

    @Override
    public void onDataAvailable(String data) {
        String pending = ProcessDataHandler.takePendingMessage();
        // An empty pending message counts as success; any text is taken as the failure reason and
        // shown as both title and message.
        if (pending.length() != 0) {
            // Login failed, reset user id stored in the database
            HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", "");
            super.showErrorDialog(pending, pending);
        } else {
            // Login ok
            saveRegMobile(this.getActivity(), mobileInput.getText().toString());
            ((HTDActivity) getActivity()).handleButtonClick(R.id.btn_Konto);
        }
        Log.i("Login", "onDataAvailable()");
    }

    public void saveRegMobile(Context context, String mobile) {
        // Stored as REG_MOB; commit writes synchronously, and its result is not checked.
        SharedPreferences.Editor sp = GlobalUtils.getPrefs(context).edit();
        sp.putString("REG_MOB", mobile);
        sp.commit();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // The button is enabled for at least 10 number characters and 4 PIN characters;
        // "0171234567" with "1234" enables it, and a 9-character number keeps it disabled.
        if (mobileInput.getText().length() > 9 && pinInput.getText().length() >= 4)
            loginButton.setEnabled(true);
        else
            loginButton.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onClick(View v) {
        Log.d("Login", "onClick()");

        // Buttons are matched by id; the register button is passed to the activity's handler with
        // its own id.
        if (v.getId() == registerButton.getId()) {
            Log.d("Login", "btnRegister");
            ((HTDActivity) getActivity()).handleButtonClick(registerButton.getId());
        } else if (v.getId() == loginButton.getId()) {
            Log.d("Login", "btnLogin");
            submitLogin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.i("Login", "onCreateView()");
        View v = inflater.inflate(R.layout.screen_login, container, false);
        mobileInput = (TextView) v.findViewById(R.id.inputMob);
        mobileInput.setText(getMobileNumber());
        mobileInput.setOnKeyListener(this);
        mobileInput.addTextChangedListener(this);

        pinInput = (TextView) v.findViewById(R.id.inputPin);
        // Numeric keyboard, and the typed digits are masked.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        pinInput.setOnKeyListener(this);
        pinInput.addTextChangedListener(this);

        registerButton = (Button) v.findViewById(R.id.btn_to_reg);
        registerButton.setOnClickListener(this);

        loginButton = (Button) v.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        return v;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the Enter key-up is consumed; Enter moves on to the PIN or submits the login
        boolean outcome = false;
        // Other key-ups, such as back, are left to the field and the activity.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                // Focus moves to the PIN only from the number field.
                case KeyEvent.KEYCODE_ENTER:
                    outcome = true;
                    if (v == mobileInput) {
                        pinInput.requestFocus();
                    } else if (v == pinInput) {
                        // Enter submits only while the button is enabled, so the same length rule
                        // gates both ways of logging in.
                        if (loginButton.isEnabled()) {
                            submitLogin();
                        }
                    }
                    break;
            }
        }
        return outcome;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The meta flag is read again on every resume.
        updateExtRegisterInfo();
        showPage(getString(R.string.menu_Login_Reg));
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
