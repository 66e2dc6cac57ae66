/*
 * Asks for one required text value, stores it in text slot 10 of the shared ticket selection and
 * opens the next fragment; empty input shows an error dialog instead. On resume it first loads a
 * ticket from the currTicket argument when one is present. It then takes the field hint from
 * FareConfig for the index derived from paramBits[0], so the hint and the error message name the
 * same field.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.R;

public class IdentInputFragment extends BaseFragment implements View.OnClickListener {

	private EditText identInput = null;
	private Button nextButton = null;
	
    private boolean hasInput() {
	  // Any character counts, so input made only of spaces passes.
	  return identInput.getText().length() > 0;
    }

	@Override
	protected String getLogTag() {
		return "InputIdent";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are found here, after the layout from onCreateView is attached, and are kept for
		// onClick and onResume.
		identInput  = (EditText)findView(R.id.inputIdent);
		nextButton  = (Button)findView(R.id.btn_Weiter);

		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == nextButton.getId()) {
			if (hasInput()) {
				// gib die eingabe ans ticket obj weiter
				TicketParams selt = FragmentRouter.getTicketSelection();
				selt.paramTexts[10] = identInput.getText().toString();
				selt.paramSet[10] = true;
				Fragment next = FragmentFactory.resolveFragment(null, this);
				showFragment(next);
			} else {
	            // The hint set in onResume is appended, so the message names the empty field.
	            String message = getActivity().getString(R.string.msg_FehlendeEingabe) + identInput.getHint();
	            String title = getActivity().getString(R.string.msg_FeldMussWert);
	            showErrorDialog(message, title);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(getLogTag(), "onCreateView()");
        int layoutId = R.layout.frag_form_with_button;
        return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tarifcode aus den Argumenten ins Ticket-Objekt übernehmen
		Bundle args = getArguments();
		String aktTicket = null;
		if (args != null)
			aktTicket = args.getString("currTicket");
		// The ticket is loaded before the label lookup so that paramBits[0] reflects the ticket
		// from the arguments.
		if (aktTicket != null)
			FragmentRouter.getTicketSelection().load(aktTicket);

		// label anpassen
		int itemIndex = GlobalUtils.lowestSetBitIndex(FragmentRouter.getTicketSelection().paramBits[0]);
		FareConfig cfg = FareConfig.getInstance(getActivity());
		identInput.setHint(cfg.getSelectionLabel(itemIndex, 10));
        Log.v(getLogTag(), "onResume");
		showPage(this.getString(R.string.menu_TicketErwerb));
	}
}
