/*
 * Screen for requesting a new PIN. When the activity is created it starts a registration request
 * that supplies the security questions. The user picks a question from a dialog and enters a
 * mobile number and an answer, and submit sends a getNewPIN request. Both responses arrive in
 * onDataAvailable, which tells them apart by request name. onResume looks up the views and
 * attaches the listeners, so the click and key handlers rely on it having run.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Map;

public class PinForgotFragment extends BaseFormFragment
  implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, DataListener, DialogListener
{
  private String registeredMobile = "";
  private String extraText = "";
  private TextView questionView = null;
  private EditText mobileInput = null;
  private EditText answerInput = null;
  private Button submitButton = null;
  /**
   * Parallel arrays: index i in keys and in texts belong to the same question. They stay empty
   * until the registration response arrives.
   */
  private String[] questionKeys = new String[0];
  private String[] questionTexts = new String[0];

  private HtdDialog questionDialog = null;
  private String selectedQuestion = null;

  /**
   * Fills both arrays in the map's key iteration order. Each array must be at least the size of
   * the map, which onDataAvailable ensures by sizing them from that map.
   */
  private void fillArrays(Map<String, String> items, String[] keyItems, String[] textItems) {
    int i = 0;
    for (String key : items.keySet()) {
      keyItems[i] = key;
      textItems[i] = items.get(keyItems[i]);
      i++;
    }
  }

  private void startRegistration()
  {
    RegistrationData rd = new RegistrationData();
    // Falls back to kvp 0 when no active one is stored.
    rd.kvpId = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", 0);
    rd.mode = 0;
    AsyncRequestLauncher.startRequest(this, getActivity(), "web.RegisterProzess", rd.toXml(true), null, null, null, true, true, true, false);
  }

  protected String getLogTag() {
    return "PINVergessen";
  }

  /**
   * id indexes questionKeys, so it must be a position within the parallel arrays. The dialog is
   * dismissed whichever dialog it is.
   */
  public void onContextItemSelected(Dialog dialog, int id, int ordinal, String tagName)
  {
    if (dialog == questionDialog) {
      selectedQuestion = questionKeys[id];
      questionView.setText(tagName);
      answerInput.requestFocus();
    }
    dialog.dismiss();
  }

  public void onDataAvailable(String xmlRequestName)
  {
    // A non-empty pending message is treated as an error for either request and shown to the user.
    String msg = ProcessDataHandler.takePendingMessage();
    Log.i(getLogTag(), "onDataAvailable(" + xmlRequestName + ") = " + (TextUtils.isEmpty(msg) ? "OK" : msg));
    if (StringUtils.isNotEmpty(msg))
    {
      showErrorDialog(msg, msg);
    }
    else if (xmlRequestName.equals("web.RegisterProzess"))
    {
      RegistrationResult rr = ProcessDataHandler.getRegistrationResult();
      questionKeys = new String[rr.getQuestions().size()];
      questionTexts = new String[rr.getQuestions().size()];
      fillArrays(rr.getQuestions(), questionKeys, questionTexts);
    }
    else
    {
      // Any other request name, here the PIN request, is treated as success.
      String dlgMsg = getString(R.string.info_pin_per_sms);
      SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
      // A saved PIN is cleared, and the message gains a note saying so.
      if (prefs.getString("STORED_PIN", "").length() > 0) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("STORED_PIN", "");
        editor.commit();
        dlgMsg = dlgMsg + " " + getString(R.string.msg_PinSpeichernBeenden);
      }
      showInfoAlert(dlgMsg);
    }
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.i(getLogTag(), "onActivityCreated()");
    startRegistration();
  }

  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Log.i(getLogTag(), "onAttach()");
  }

  public void onClick(View v)
  {
    // The question view opens the picker. Any other click, such as submit, first needs a selected
    // question.
    if (v.getId() == R.id.tvFrage) {
      questionDialog = HtdDialog.showStringContextMenu(getActivity(), questionTexts, new int[questionTexts.length], getString(R.string.hint_reg_frage), this);
      questionDialog.show();
    }
    else if (TextUtils.isEmpty(selectedQuestion))
    {
      showErrorDialog(getString(R.string.err_Frage_waehlen), "");
    }
    else {
      // The user's text is HTML-encoded. The chosen question key is sent with a BF_ prefix.
      String data = "<getNewPIN>";
      data = data + "<mob>" + TextUtils.htmlEncode(mobileInput.getText().toString()) + "</mob>";
      data = data + "<question>BF_" + selectedQuestion + "</question>";
      data = data + "<answer>" + TextUtils.htmlEncode(answerInput.getText().toString()) + "</answer>";
      data = data + "</getNewPIN>";
      AsyncRequestLauncher.startRequest(this, getActivity(), "web.RetrieveNewPinProzess", data, null, null, null, true, true, true, false);
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    Log.i(getLogTag(), "onCreateView");
    return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
  }

  public void onFocusChange(View v, boolean hasFocus)
  {
    Log.d(getLogTag(), "onFocusChange: " + v.getId() + " / " + hasFocus);
    // Focusing the question view opens the picker, as a click would.
    if ((v == questionView) && (hasFocus))
      onClick(v);
  }

  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    boolean ret = false;
    // On key down, enter or search in the answer field submits, and in the mobile field opens the
    // question picker. It returns true only then, consuming the event.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH)))
    {
      if (v.getId() == answerInput.getId()) {
        onClick(submitButton);
        ret = true;
      }
      else if (v.getId() == mobileInput.getId()) {
        onClick(questionView);
        ret = true;
      }
    }
    return ret;
  }

  public void onResume()
  {
    super.onResume();
    Log.i(getLogTag(), "onResume");
    SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
    // A registered mobile number is filled in and the field locked. Without one the field stays
    // editable.
    registeredMobile = prefs.getString("REG_MOB", "");

    mobileInput = ((EditText)findView(R.id.inputMob));
    if (registeredMobile.length() != 0) {
      mobileInput.setText(registeredMobile);
    }
    mobileInput.setEnabled(registeredMobile.length() == 0);
    mobileInput.setOnKeyListener(this);

    answerInput = ((EditText)findView(R.id.inputAntwort));
    answerInput.setOnKeyListener(this);

    questionView = ((TextView)findView(R.id.tvFrage));
    questionView.setOnClickListener(this);
    questionView.setOnFocusChangeListener(this);

    submitButton = ((Button)findView(R.id.btn_Submit));
    submitButton.setOnClickListener(this);

    showPage(getString(R.string.title_PIN_vergessen));
  }
}
