package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.Vector;

/**
 * Picks the next selection screen from a queue of parameter indices. Indices 0 to 11 stand for
 * ticket parameters, and 99 means the product is ready. A null result tells the caller to move on
 * to the next index.
 */
public class FragmentFactory
{
	/**
	 * Nimmt das nächste Kriterium und jeweils aktualisierte Flags auf. Die Tasks arbeiten diese ab.
	 */
	
	private static BaseFragment createFragment(int p_nextParam, int[] p_params)
	{
		BaseFragment fragment = null;

		TicketParams tpTicket = FragmentRouter.getTicketSelection();
		TicketProperties chosenAreaItem = null;
		boolean added = false;
		
		// If the chosen area's getUse() is positive, 8 is inserted right after 7 in the local
		// list, unless 8 is already there. Example: {7, 9} becomes {7, 8, 9}.
		if (tpTicket.paramSet[1]) {
			chosenAreaItem = FareConfig.getInstance(FragmentRouter.getContext()).getItem(1, GlobalUtils.log2(tpTicket.paramBits[1]));
			
			// Wenn das Tarifgebiet zur Zielauswahl führt, dann muss Strecke 2 auf jeden Fall auch auf der
			// Auswahlliste erscheinen, wenn das noch nicht der Fall ist. Das wird hier erledigt. Anmerkung: Die
			// Kriterienliste wird nur für die Mehrfachfahrt ausgewertet.
			if (chosenAreaItem.getUse() > 0 && p_params != null) {
				for (int i = 0; i < p_params.length; i++) {
					if (p_params[i] == 8) {
						added = true;
					}
				}
				
				if (!added) {
					int[] temp = new int[p_params.length + 1];
					int g = 0;
					
					for (int i = 0; i < p_params.length; i++) {
						temp[g++] = p_params[i];
						if (p_params[i] == 7) {
							temp[g++] = 8;
						}
					}
					p_params = temp;
				}
				
				// A fragment picked here replaces the one p_nextParam would produce.
				fragment = pickFromState(tpTicket, chosenAreaItem.getUse());
			}
		}

		if (fragment == null) {
			// Each case yields a screen only while its parameter is unset. Parameters that are
			// already set fall through as null.
			switch (p_nextParam) {
				case 0:
					if (!tpTicket.paramSet[0]) {
						fragment = new PvSelectFragment();
					}
					break;

				case 1:
					if (!tpTicket.paramSet[1]) {
						fragment = new SelectAreaScreen();
					}
					break;

				case 2:
					if (!tpTicket.paramSet[2]) {
						fragment = new TimeSelectFragment();
					}
					break;

				case 3:
					if (!tpTicket.paramSet[3]) {
						if (tpTicket.isComplete()) {
							fragment = new UserCountFragment();
						}
						else {
							fragment = new UserSelectFragment();
						}
					}
					break;

				case 4:
					if (!tpTicket.paramSet[4]) {
						fragment = new SelectComfScreen();
					}
					break;

				case 5:
					if (!tpTicket.paramSet[5]) {
						fragment = new QualSelectFragment();
					}
					break;

				case 6:
					
					try {
						int vfdType = FareConfig.getInstance(FragmentRouter.getContext())
								.getItem(2, GlobalUtils.log2(tpTicket.paramBits[2]))
								.needsVFD();

						// needsVFD 0 marks parameter 6 as set with value -1, so no screen is
						// shown. 4 shows the selection list. Any other value opens date input,
						// with the type passed as "keyInputVfdType". An exception here leaves the
						// fragment null, so the step is skipped.
						if (vfdType == 0) {
							tpTicket.paramBits[6] = -1;
							tpTicket.paramSet[6] = true;
						}
						else if (vfdType == 4) {
							fragment = new VfdSelectFragment();							
						}
						else {
							fragment = new DateTimeInputFragment();
							
							Bundle arguments = new Bundle();
							arguments.putInt("keyInputVfdType", vfdType);
							fragment.setArguments(arguments);
						}						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 7:
					if (!tpTicket.paramSet[7]) {
						// All of bits 0x13 set means free journey input. Any other positive flag
						// value means zone selection.
						if ((tpTicket.fromToFlag & 0x13) == 0x13) {
							JourneySearch.reset();
							fragment = new InputStartFragment();
						}
						else if (tpTicket.fromToFlag > 0) {
							// Mehrfachfahrt -> Strecke wählen
							if (chosenAreaItem != null && chosenAreaItem.getUse() == 2) {
								fragment = new OriginZoneFragment(chosenAreaItem.getUse(), p_params);
							}
							else {
								// Zonenauswahl
								fragment = new OriginZoneFragment();
							}
						}
					}
					break;

				case 8:
					if (!tpTicket.paramSet[8]) {
						if ((tpTicket.fromToFlag & 0x13) == 0x13) {
							JourneySearch.reset();
							fragment = new DestinationInputFragment();
						}
						else if (tpTicket.fromToFlag > 0) {
							// Mehrfachfahrt -> Strecke wählen
							if (chosenAreaItem != null && chosenAreaItem.getUse() == 2) {
								fragment = new DestinationZoneFragment(chosenAreaItem.getUse());
							}
							else {
								// Zonenauswahl
								fragment = new DestinationZoneFragment();
							}
						}
					}
					break;

				case 9:
					if (!tpTicket.paramSet[9]) {
						if ((tpTicket.zoneFlag & 0x13) == 0x13) {
							fragment = new ZoneInputFragment();
						}
						else if (tpTicket.zoneFlag > 0) {
							// Zonenauswahl
							fragment = new ViaZoneFragment();
						}
					}
					break;

				case 10:
					if (!tpTicket.paramSet[10]) {
						fragment = new IdentInputFragment();
					}
					break;

				case 11:
					// Reloaded here because chosenAreaItem is only assigned above when parameter 1
					// is set.
					chosenAreaItem = FareConfig.getInstance(FragmentRouter.getContext()).getItem(1, GlobalUtils.log2(tpTicket.paramBits[1]));

					// Level Auswahl
					if (chosenAreaItem.needsRoute() > 0) {
						if (!tpTicket.paramSet[11]) {
							fragment = new PriceLevelDetailFragment();
						}
					}
					break;

				case 99: // ProductReady erstellen
					fragment = new ProductReadyFragment();
					break;

				default:
					Log.e("ParamSelector", "Ungültiger NextParam: " + p_nextParam );
					break;
			}

			try {
				// A list screen with exactly one option is not shown. Its value is stored
				// directly, and null is returned so the caller advances.
				if (fragment != null) {
					if (fragment instanceof HtdSelectFragment) {
						Context context = FragmentRouter.getContext();
						((HtdSelectFragment) fragment).loadItems(context);

						TicketProperties singleItem = ((HtdSelectFragment) fragment).getSingleItem();

						if (singleItem != null) {
							tpTicket.setParam(
									((HtdSelectFragment) fragment).getParamType(),
									singleItem.getName());
							fragment = null;
						}
					}
				}
			} catch (ClassCastException ex) {
			}
		}

		return fragment;
	}

	/**
	 * Consumes "nextParams" from the front until a fragment results. With no bundle, the given
	 * fragment's arguments are used. A missing or empty list gives 99, whose ProductReadyFragment
	 * ends the loop.
	 */
	public static BaseFragment resolveFragment(Bundle p_arguments, Fragment p_fragment)
	{
		BaseFragment outputFragment = null;
		int[] recv_nextParams = null;
		int[] send_nextParams = null;
		
		if (p_arguments == null && p_fragment != null) {
			p_arguments = p_fragment.getArguments();
		}
		
		if (p_arguments != null) {
			recv_nextParams = p_arguments.getIntArray("nextParams");
		}

		// while-Schleife um auch noch leere Fragmentblöcke zu überspringen, falls diese zurückgeliefert wurden
		while (outputFragment == null) {	// Solange kein Fragment gefunden wurde
			int nextParam = 99;

			// Parameter verarbeiten
			if (recv_nextParams != null && recv_nextParams.length > 0) {
				// Zur Aktualisierung vorbereiten, der erste Parameter wird verbraucht.
				// Neues Array um 1 verkleinern.
				send_nextParams = new int[recv_nextParams.length - 1];
				for (int i = 0; i < recv_nextParams.length - 1; i++) {
					send_nextParams[i] = recv_nextParams[i + 1];
				}

				nextParam = recv_nextParams[0];
			}

			// Gets the whole list, including the index being handled.
			outputFragment = createFragment(nextParam, recv_nextParams);
			// A fragment that carries its own flags replaces the queue. It passes on all of them
			// except the first: {7, 8, 9} gives {8, 9}.
			if (outputFragment != null && outputFragment.getFlags() != null) {
				recv_nextParams = outputFragment.getFlags();
				send_nextParams = new int[recv_nextParams.length - 1];
				for (int i = 0; i < recv_nextParams.length - 1; i++) {
					send_nextParams[i] = recv_nextParams[i + 1];
				}
			}
			
			// A price level screen keeps the full list, so the same head is read again afterwards.
			if (outputFragment instanceof PriceLevelFragment) {
				send_nextParams = recv_nextParams.clone();
			}
			
			// Skip this index: {3, 4} becomes {4} for the next pass.
			if (outputFragment == null) {
				recv_nextParams = send_nextParams.clone();
			}
		}	// while END

		// The fragment's own arguments are kept, and the queue and ticket state are added.
		// setArguments throws IllegalStateException on a fragment that is already active, and that
		// case is only logged.
		Bundle nextArguments = new Bundle(); 
		if (outputFragment.getArguments() != null) {
			nextArguments.putAll(outputFragment.getArguments());
		}
		
		try {
			nextArguments.putIntArray("nextParams", send_nextParams);
			nextArguments.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());			
			outputFragment.setArguments(nextArguments);
		}
		catch (IllegalStateException e) {
			Log.e("ParamSelector", e.getMessage());
			
		};
		
		return outputFragment;
	}
	
	/**
	 * Both route ends set and p_continueDistance2 2: the routes are cleared, the area is unset and
	 * price levels are shown. Route missing and 1: the area is unset and the route search is
	 * reused. Otherwise the result is null.
	 */
	private static BaseFragment pickFromState(TicketParams p_ticketParams, int p_continueDistance2)
	{
        BaseFragment fragment = null;
        
        if (p_ticketParams.paramSet[7] && p_ticketParams.paramSet[8]) {
        	
        	if (p_continueDistance2 == 2) {
				JourneySearch.setRoutes(new Vector());
				p_ticketParams.paramSet[1] = false;

				fragment = new PriceLevelFragment();
        	}
        }
        // Es wurde ein Tarifgebiet gewählt, das erzwingt, dass eine Strecke gewählt werden muss.
        else {
        	if (p_continueDistance2 == 1) {
	            p_ticketParams.paramSet[1] = false;
	            JourneySearch.setReuseSearch(true);
	            fragment = JourneySearch.getHandler(11);
        	}
        }

		return fragment;
    }
}
