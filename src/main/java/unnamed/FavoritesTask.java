/*
 * Loads the favourite ticket profiles from the local database on a background thread and hands
 * them to an ExternalConnector. They are passed as a map from profile ID to a two-entry vector of
 * title and description. When the connector's initial KVP is 6108, both texts are assembled from
 * the ticket parameters stored in the profile's XML; otherwise the profile's display name and
 * description are used. After filling the map, the connector's result is set to OK and the
 * connector is returned.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class FavoritesTask  extends
								AsyncTask {
	private Context context = null;
	private ExternalConnector connector = null;
	
	public FavoritesTask(Context aContext, ExternalConnector aExternalConnector) {
		context = aContext;
		connector = aExternalConnector;
	}

	
	/*
	 * Ueberschriften fuer Fahrkarten je nach Art und Bedingungstext
	 */
	private Vector buildTitles(ProfileRecord profile) {
		Vector ans = new Vector();
		TicketParams tsel = new TicketParams();
		tsel.load(profile.getXmlData());
		
		Log.i("TicketFavoritenTask", "## " + profile.getId() + ": ########");
		// The map is keyed by parameter number; each value is a String array whose index 0 is a
		// label and index 1 is the value.
		HashMap aP = tsel.toFieldMap();
		for (int i = 0; i < 12; i++)
		{
			if (aP.containsKey(i))
				Log.d("TicketFavoritenTask", ((String[])aP.get(i))[0] + ": " + ((String[])aP.get(i))[1] + " (param " +i + ")");
		}
		
		Log.i("TicketFavoritenTask", "");

		StringBuilder ticketTitle = new StringBuilder();
		StringBuilder ticketDescription = new StringBuilder();
		
		// Parameter 2 is read without a hasParam check, so it must be present in every profile
		// reaching this method.
		ticketTitle.append(((String[])aP.get(2))[1]);
		if(hasParam(aP, 5)) { // and maybe a qualification
			String quality = ((String[])aP.get(5))[1];
			// The qualification is appended unless it is one of these two region names.
			if( !quality.equals("Orte mit Stadtlinienverkehr") && !quality.equals("Berlin-Brandenburg (VBB)")) {
				 ticketTitle.append(" ");
				 ticketTitle.append(quality);
			}
		}
		
		if(hasParam(aP, 1)) {
			 ticketTitle.append(" ");
			 ticketTitle.append(((String[])aP.get(1))[1]);
		}
		
		String persons = ((String[])aP.get(3))[1];
		// Repeated replacement collapses any run of semicolons: "Person 1;;;" becomes "Person
		// 1;;", then "Person 1;". The trimming below then yields "Person 1".
		String personsClean = persons.replace(";;", ";");
		while(personsClean.compareTo(persons) != 0) {
			persons = personsClean;
			personsClean = persons.replace(";;", ";");
		}
		
		if(persons.startsWith(";")) {
			persons = persons.substring(1);
		}
		
		if(persons.endsWith(";")) {
			persons = persons.substring(0,persons.length() - 1);
		}
		// ticket starts with counted persons instead of passenger types e.g. 1 Erwachsener, 2 Kinder
		if (!persons.contains(";") && !persons.contains("#")) {
			// Only a single entry without "#" reaches the title; for example "Person 1" turns into
			// "1" and the title gains " 1". Lists with ";" or "#" add nothing.
			persons = persons.replaceAll("Person ", "");
			ticketTitle.append(" ");
			ticketTitle.append(persons);
		}
		
		// description part
		if(hasParam(aP, 7)) {
			ticketDescription.append(((String[])aP.get(7))[1]);
		}
		
		// If parameter 7 is missing but 8 exists, the description starts with " - ".
		if(hasParam(aP, 8)) {
			ticketDescription.append(" - ");
			ticketDescription.append(((String[])aP.get(8))[1]);
		}
		
		ans.add(ticketTitle.toString()); //Title
		ans.add(ticketDescription.toString()); //Description
		
		return ans;
	}
	
	/**
	 * True only if the key exists, its array is non-null, and its value at index 1 is non-empty.
	 */
	private boolean hasParam(HashMap aParams, int aIndex) {
		return aParams.containsKey(aIndex) && 
					   aParams.get(aIndex) != null && 
					   !TextUtils.isEmpty(((String[])aParams.get(aIndex))[1]);
	}
	
	protected ExternalConnector loadFavorites(Void... params) {

		Log.i("TicketFavoritenTask", "start backgroundTask: get favorites");
		
		Collection<ProfileRecord> favoritenVec =
				HandyTicketDatabase.getInstance(context).getFavorits();


		//Favoriten Info vorbereiten fuer uebergabe nach extern,
		//Daraus zusammengestellt
		//key 0: profilRecord.getId()
		//value Vector(0): Titel
		//value Vector(1): Beschreibung
		HashMap retFav = new HashMap();


		//Alle Favoriten in der Map retFav ausgeben
		Vector<String> textVector;
		for( final ProfileRecord profile : favoritenVec ) {

			// 6108 selects the parameter-derived titles; every other KVP uses the stored display
			// texts.
			if (connector.getInitialKvp() == 6108){
				textVector = this.buildTitles(profile);
			} else{
				textVector = new Vector();
				textVector.add(profile.getDispName()); //Title
				textVector.add(profile.getDescription()); //Description
			}
			
			// Keys are profile IDs, so a repeated ID keeps only the last profile's texts.
			retFav.put(profile.getId(), textVector );
			
		}

		//In Connector einbringen
		connector.setFavoriten( retFav );
		connector.setResult( ExternalConnector.RESULT_OK ); //Erfolgreiches setzen

		return connector;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return this.loadFavorites((Void[])params);
	}
}
