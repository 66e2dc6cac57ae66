/*
 * Lets the user set a count for each traveller type allowed by the current ticket, using up to six
 * rows of label and slider. onActivityCreated keeps the types from config item list 3 whose id bit
 * is set in paramBits[3] and builds one map per kept type with the keys num, multi and single. Row
 * i of the layout shows entry i. onResume draws the rows and the sliders write counts back into
 * the maps. The continue button stores the counts in the ticket selection and opens the next
 * fragment once at least one count is above zero.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UserCountFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private Button weiterButton = null;
	private List userTypes = null;
	/**
	 * Each element is a HashMap with an Integer under num and the plural and singular labels under
	 * multi and single.
	 */
	private ArrayList userEntries = new ArrayList();
		
	/**
	 * Stops at the first count above zero; an empty list gives false.
	 */
	private boolean hasNonZeroCount() {
		boolean hasEntry = false;
		for (int i = 0;i<userEntries.size();i++) {
			HashMap hmItem = (HashMap)userEntries.get(i);
			int iNum = 0;
			try {
				iNum = ((Integer)hmItem.get("num")).intValue();
			} catch (NumberFormatException e) {
				iNum = 0;
			}
			hasEntry = (iNum > 0);
			if (hasEntry)
				break;
		}
		return hasEntry;
	}

	@Override
	protected String getLogTag() {
		return "InputUser";
	}

	protected void updateUserTypeRows() {
		// All six rows are hidden first, so rows left over from a larger list of entries do not
		// stay visible.
		findView(R.id.llUserType0).setVisibility(View.GONE);
		findView(R.id.llUserType1).setVisibility(View.GONE);
		findView(R.id.llUserType2).setVisibility(View.GONE);
		findView(R.id.llUserType3).setVisibility(View.GONE);
		findView(R.id.llUserType4).setVisibility(View.GONE);
		findView(R.id.llUserType5).setVisibility(View.GONE);
		
		for (int i = 0; i < userEntries.size(); i++) {

			HashMap hmItem = (HashMap) userEntries.get(i);
			int iNum = (Integer) hmItem.get("num");
			String sMulti = (String) hmItem.get("multi");
			String sSingle = (String) hmItem.get("single");

			TextView tvUser = null;
			SeekBar sbUsers = null;
			
			switch (i) {
			case 0:
				findView(R.id.llUserType0).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType0);
				sbUsers = (SeekBar) findView(R.id.sbUserType0);
				break;
			case 1:
				findView(R.id.llUserType1).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType1);
				sbUsers = (SeekBar) findView(R.id.sbUserType1);
				break;
			case 2:
				findView(R.id.llUserType2).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType2);
				sbUsers = (SeekBar) findView(R.id.sbUserType2);
				break;
			case 3:
				findView(R.id.llUserType3).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType3);
				sbUsers = (SeekBar) findView(R.id.sbUserType3);
				break;
			case 4:
				findView(R.id.llUserType4).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType4);
				sbUsers = (SeekBar) findView(R.id.sbUserType4);
				break;
			case 5:
				findView(R.id.llUserType5).setVisibility(View.VISIBLE);
				tvUser = (TextView) findView(R.id.tvUserType5);
				sbUsers = (SeekBar) findView(R.id.sbUserType5);
				break;
			}
			// Only a count of exactly one uses the singular label, so 1 shows with single while 0
			// or 3 use multi.
			tvUser.setText(iNum + " " + ((iNum == 1) ? sSingle : sMulti));
			// Progress is set before the listener is attached, so on the first draw this call does
			// not reach onProgressChanged.
			sbUsers.setProgress(iNum);
			sbUsers.setOnSeekBarChangeListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		weiterButton  = (Button)findView(R.id.btn_weiter);

		weiterButton.setOnClickListener(this);

		// The list is rebuilt on each call, so entries from an earlier activity creation are not
		// added twice.
		userEntries = new ArrayList();
		FareConfig cfg = FragmentRouter.getDataManager(getActivity());
		TicketParams selt = FragmentRouter.getTicketSelection();
		userTypes = (List) cfg.getItems(3).clone();
		// die richtigen Benutzer filtern
		int i = 0;
	    // i counts every type, removed ones included, so each kept type reads its start count at
	    // its position in the full list.
	    long flags = selt.paramBits[3];
	    int[] iNumWerte = selt.getParamCounts();
		Iterator iter = userTypes.iterator();
		while (iter.hasNext()) {
			TicketProperties iv = (TicketProperties) iter.next();
			// The shift binds tighter than &, so this tests bit id of flags: for flags 5 (binary
			// 101), ids 0 and 2 are kept and id 1 is removed.
			if ((1L << iv.getId() & flags) > 0) {
				HashMap user = new HashMap();
				user.put("num", new Integer(iNumWerte[i]));
				user.put("multi", iv.subject);
				user.put("single", iv.getName());
				userEntries.add(user);
			} else {
				// Removing through the iterator keeps userTypes aligned with userEntries.
				iter.remove();
			}
			i++;
		}
		// If no count is above zero, the first kept type defaults to 1. Nothing is set when no
		// type passes the filter.
		if (!hasNonZeroCount() && !userEntries.isEmpty()) {
			HashMap user = (HashMap) userEntries.get(0);
			user.put("num", new Integer(1));
			userEntries.set(0, user);
		}
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == weiterButton.getId()) {
			if (this.hasNonZeroCount()) {
				// gib die Daten ans ticket obj weiter
				TicketParams selt = FragmentRouter.getTicketSelection();
			    Vector vIntLnUser = new Vector();

			    // Counts are collected in entry order, one per row shown.
			    for (Iterator iter = userEntries.iterator();iter.hasNext();) {
			        HashMap e = (HashMap) iter.next();
			        vIntLnUser.add((Integer) e.get("num"));
			    }
			    // Counts are written in the order of the filtered entries, which is not the same
			    // indexing as getParamCounts uses above.
			    selt.setParamCounts(vIntLnUser);

			    // zeige das naechste fragment an
			    Fragment nextFrag = FragmentFactory.resolveFragment(null, this);
			    
			    showFragment(nextFrag);
			} else {
				// When every count is zero, only a short toast is shown and the selection stays
				// unchanged.
				Toast.makeText(getActivity(), getActivity().getString(R.string.msg_NutzerEingeben), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i(getLogTag(), "onCreateView()");
		return inflater.inflate(R.layout.frag_multi_user_2, container, false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//	Select the supposed slider
		TextView tvUser = null;
		// Maps the slider id to its row index and label; the index also selects the matching entry
		// in userEntries.
		int i = -1;

		if (seekBar.getId() == R.id.sbUserType0) {
			i = 0;
			tvUser = (TextView) findView(R.id.tvUserType0);
		}
		if (seekBar.getId() == R.id.sbUserType1) {
			tvUser = (TextView) findView(R.id.tvUserType1);
			i = 1;
		}
		if (seekBar.getId() == R.id.sbUserType2) {
			i = 2;
			tvUser = (TextView) findView(R.id.tvUserType2);
		}
		if (seekBar.getId() == R.id.sbUserType3) {
			i = 3;
			tvUser = (TextView) findView(R.id.tvUserType3);
		}
		if (seekBar.getId() == R.id.sbUserType4) {
			i = 4;
			tvUser = (TextView) findView(R.id.tvUserType4);
		}
		if (seekBar.getId() == R.id.sbUserType5) {
			tvUser = (TextView) findView(R.id.tvUserType5);
			i = 5;
		}

		//	Get the user entry for this seekbar
		HashMap user = (HashMap) userEntries.get(i);
		// The count is stored whether the change came from the user or from setProgress, since
		// fromUser is not checked.
		user.put("num", new Integer(progress));
		
		//	Store the entry and update the label
		userEntries.set(i, user);

		int iNum = progress;
		tvUser.setText(iNum + " " + ((iNum == 1) ? (String) user.get("single") : (String) user.get("multi")));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Tarifcode aus den Argumenten ins Ticket-Objekt übernehmen
		Bundle args = getArguments();
		String aktTicket = null;
		if (args != null)
			aktTicket = args.getString("currTicket");
		if (aktTicket != null)
			FragmentRouter.getTicketSelection().load(aktTicket);

		// Rows are drawn from userEntries, which onActivityCreated built earlier in the lifecycle.
		updateUserTypeRows();
		showPage(this.getString(R.string.menu_TicketErwerb));
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//	Select the supposed slider
		int i = -1;
		TextView tvUser = null;

		if (seekBar.getId() == R.id.sbUserType0) {
			i = 0;
			tvUser = (TextView) findView(R.id.tvUserType0);
		}
		if (seekBar.getId() == R.id.sbUserType1) {
			tvUser = (TextView) findView(R.id.tvUserType1);
			i = 1;
		}
		if (seekBar.getId() == R.id.sbUserType2) {
			i = 2;
			tvUser = (TextView) findView(R.id.tvUserType2);
		}
		if (seekBar.getId() == R.id.sbUserType3) {
			i = 3;
			tvUser = (TextView) findView(R.id.tvUserType3);
		}
		if (seekBar.getId() == R.id.sbUserType4) {
			i = 4;
			tvUser = (TextView) findView(R.id.tvUserType4);
		}
		if (seekBar.getId() == R.id.sbUserType5) {
			tvUser = (TextView) findView(R.id.tvUserType5);
			i = 5;
		}

		//	Get the user entry for this seekbar
		HashMap user = (HashMap) userEntries.get(i);

		// Only the label is refreshed here, because onProgressChanged has already stored the
		// count.
		int iNum = seekBar.getProgress();
		tvUser.setText(iNum + " " + ((iNum == 1) ? (String) user.get("single") : (String) user.get("multi")));
	}
}
