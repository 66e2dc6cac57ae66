/*
 * Keeps one profile's history and favourites as small XML files in five subdirectories: visited
 * Odvs, lines and trips, plus favourite Odvs and trips. Each entry is one file named by a
 * millisecond stamp, so sorting the names gives the order of insertion. Inserting first finds and
 * deletes a file whose entry matches, then writes a fresh file, which moves that entry to the
 * newest position. Reading sorts the names and returns entries newest first, and the history
 * stores are trimmed by dropping the smallest names. prepare() creates the directories and must
 * run before any other method.
 */
package com.ixvatro.efa.profile;

import android.content.Context;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ProfileFileHelper 
{
	/**
	 * Name of this profile's folder under the app's external files directory; fixed by the
	 * constructor.
	 */
	final  private  String name;
	/**
	 * These six directory fields stay null until prepare() assigns them, so calling any store
	 * method earlier fails on a null directory.
	 */
	private  File baseDir;
	private File odvHistoryDir;
	private File lineHistoryDir;
	private File tripHistoryDir;
	private  File odvFavoritesDir;
	private File tripFavoritesDir;
	/**
	 * One serializer is used for every read and write this helper does.
	 */
	final private EFAXmlSerializer efaXmlSerializer;
	final private Context context;
	
	

	/**
	 * Static, so stamps keep increasing across all helper instances in the process; it is only
	 * touched inside the synchronized nextFileStamp().
	 */
	private static long lastFileStamp = 0;

	/**
	 * The current time in milliseconds, but always later than the previous name, so entries
	 * written within one millisecond do not overwrite each other.
	 */
	private static synchronized long nextFileStamp() {
		// Example: last stamp 1000 and clock 1000 gives 1001; clock 1500 gives 1500; a clock set
		// back to 900 still gives 1001.
		lastFileStamp = Math.max(System.currentTimeMillis(), lastFileStamp + 1);
		return lastFileStamp;
	}

	/**
	 * Only stores its arguments; nothing touches the disk until prepare().
	 */
	public ProfileFileHelper(Context context, String name) {
		super();
		this.context = context;
		this.name = name;
		this.efaXmlSerializer = new EFAXmlSerializer();
	}



	/**
	 * Deletes the files directly inside dir without recursing, and keeps going after a failed
	 * delete. Returns false if dir is not a directory or if any delete failed.
	 */
	protected boolean clearDirectory(File dir)
	{
		boolean ret = true;
		
		if (dir.isDirectory() == false)
		{
			ret = false;
		}
		else
		{
			File[] entries = dir.listFiles();
			for (File file : entries) 
			{
				if (file.delete() == false)
				{
					ret = false;
				}
			}
		}
		return ret;
	}



	/**
	 * The result of clearDirectory is not passed on to the caller.
	 */
	public void clearFavoriteOdvs()
	{
		clearDirectory(odvFavoritesDir);
	}



	public void clearFavoriteTrips()
	{
		clearDirectory(tripFavoritesDir);
	}
	
	
	
	public void clearLastLines()
	{
		clearDirectory(lineHistoryDir);
	}
	
	
	public void clearLastOdvs()
	{
		clearDirectory(odvHistoryDir);
	}

	
	
	public void clearLastTrips()
	{
		clearDirectory(tripHistoryDir);
	}



	/**
	 * Each favourite file is read back as a plain Odv and compared with equalsForEFA.
	 */
	public boolean containsFavoriteOdv(Odv odv)
	{
		File file = containsInDir(odv, this.odvFavoritesDir);
		return file != null;
	}



	public boolean containsFavoriteTrip(Connection connection) 
	{
		File file = containsInDir(connection, this.tripFavoritesDir);
		return file != null;
	}
	
	
	
	/**
	 * Reads every file in the directory, in the unsorted order listFiles gives, and returns the
	 * first whose Connection matches by equalsForEFA. Returns null when the directory cannot be
	 * listed or nothing matches.
	 */
	protected File containsInDir(Connection conn, File dirToCheck)
	{
		File[] files = dirToCheck.listFiles();
		if (files != null)
		{
			for (File file : files) 
			{
				// A file that cannot be opened yields null here and is skipped rather than
				// stopping the search.
				XmlElement readXmlElement = readXmlElement(file);
				if (readXmlElement != null)
				{
					Connection c = new Connection();
					efaXmlSerializer.fromXml(readXmlElement, c);
					if (c.equalsForEFA(conn) == true)
					{
						return file;
					}
				}
			}
		}
		return null;
	}
	
	

	/**
	 * Same search as the Connection overload, but each file is read as a FavoriteConnection.
	 */
	protected File containsInDir(FavoriteConnection conn, File dirToCheck)
	{
		File[] files = dirToCheck.listFiles();
		if (files != null)
		{
			for (File file : files) 
			{
				XmlElement readXmlElement = readXmlElement(file);
				if (readXmlElement != null)
				{
					FavoriteConnection c = new FavoriteConnection();
					efaXmlSerializer.fromXml(readXmlElement, c);
					if (c.equalsForEFA(conn) == true)
					{
						return file;
					}
				}
			}
		}
		return null;
	}
	
	
	

	/**
	 * Same search, reading each file as a FavoriteOdv and matching with equalsForEFA.
	 */
	protected File containsInDir(FavoriteOdv odv, File dirToCheck)
	{
		File[] files = dirToCheck.listFiles();
		if (files != null)
		{
			for (File file : files) 
			{
				XmlElement readXmlElement = readXmlElement(file);
				if (readXmlElement != null)
				{
					FavoriteOdv o = new FavoriteOdv();
					efaXmlSerializer.fromXml(readXmlElement, o);
					if (o.equalsForEFA(odv) == true)
					{
						return file;
					}
				}
			}
		}
		return null;
	}

	
	
	/**
	 * Unlike the other overloads, lines are matched with equals, called on the passed line.
	 */
	protected File containsInDir(Line line, File dirToCheck) 
	{
		File[] files = dirToCheck.listFiles();
		if (files != null)
		{
			for (File file : files) 
			{
				XmlElement readXmlElement = readXmlElement(file);
				if (readXmlElement != null)
				{
					Line l = new Line();
					efaXmlSerializer.fromXml(readXmlElement, l);
					if (line.equals(l) == true)
					{
						return file;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Same search, reading each file as a plain Odv; used for both the history and the favourite
	 * Odv stores.
	 */
	protected File containsInDir(Odv odv, File dirToCheck)
	{
		File[] files = dirToCheck.listFiles();
		if (files != null)
		{
			for (File file : files) 
			{
				XmlElement readXmlElement = readXmlElement(file);
				if (readXmlElement != null)
				{
					Odv o = new Odv();
					efaXmlSerializer.fromXml(readXmlElement, o);
					if (o.equalsForEFA(odv) == true)
					{
						return file;
					}
				}
			}
		}
		return null;
	}




	public void importFromDataBase(ProfileDBHelper profileDBHelper) 
	{
		// The database lists come newest first; the oldest is inserted first so that it gets the
		// oldest file name.
		ArrayList<Odv> lastOdvs = profileDBHelper.getLastOdvs();
		Collections.reverse(lastOdvs);
		for (Odv odv : lastOdvs) 
		{
			insertOrUpdateLastOdv(odv);
		}
		
		// Favourites are not reversed, so the list's last item gets the newest name and
		// getFavoriteOdvs returns it first.
		ArrayList<FavoriteOdv> favOdvs = profileDBHelper.getFavoriteOdvs();
		for (FavoriteOdv odv : favOdvs) 
		{
			insertOrUpdateFavoriteOdv(odv);
		}
		
		ArrayList<Connection> lastTrips = profileDBHelper.getLastTrips();
		Collections.reverse(lastTrips);
		for (Connection conn : lastTrips) 
		{
			insertOrUpdateLastTrip(conn);
		}
		
		ArrayList<FavoriteConnection> favTrips = profileDBHelper.getFavoriteTrips();
		for (FavoriteConnection conn : favTrips) 
		{
			insertOrUpdateFavoriteTrip(conn);
		}
	}



	public ArrayList<FavoriteOdv> getFavoriteOdvs()
	{
		ArrayList<FavoriteOdv> favs = new ArrayList<>();
		// Entries arrive newest first from getXmlElementsInDir.
		ArrayList<XmlElement> elements = getXmlElementsInDir(this.odvFavoritesDir);
		for (XmlElement xmlElement : elements) 
		{
			FavoriteOdv fav = new FavoriteOdv();
			efaXmlSerializer.fromXml(xmlElement, fav);
			// Every Odv read from the favourite store is marked pinned, whatever the file holds.
			fav.setPinned(true);
			favs.add(fav);
		}
		return favs;
	}



	public ArrayList<FavoriteConnection> getFavoriteTrips() 
	{
		ArrayList<FavoriteConnection> connections = new ArrayList<>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(this.tripFavoritesDir);
		for (XmlElement xmlElement : elements)
		{
			FavoriteConnection fav = new FavoriteConnection();
			efaXmlSerializer.fromXml(xmlElement, fav);
			connections.add(fav);
		}
		return connections;
	}



	/**
	 * Returns an empty list when the directory cannot be listed.
	 */
	protected ArrayList<String> getFilenamesSorted(File dir) 
	{
		String[] names = dir.list();
		ArrayList<String> sorted = new ArrayList<>();
		if (names != null)
		{
			for (String filename : names) 
			{
				sorted.add(filename);
			}
			// Plain string sort: names of equal length, such as stamps with the same digit count,
			// end up in numeric order.
			Collections.sort(sorted);
		}
		return sorted;
	}



	public ArrayList<Line> getLastLines()
	{
		ArrayList<Line> lines = new ArrayList<>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(this.lineHistoryDir);
		for (XmlElement xmlElement : elements)
		{
			Line line = new Line();
			efaXmlSerializer.fromXml(xmlElement, line);
			lines.add(line);
		}
		return lines;
	}


	
	public ArrayList<Odv> getLastOdvs() 
	{
		ArrayList<Odv> odvs = new ArrayList<>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(this.odvHistoryDir);
		for (XmlElement xmlElement : elements)
		{
			Odv odv = new Odv();
			efaXmlSerializer.fromXml(xmlElement, odv);
			odvs.add(odv);
		}
		return odvs;
	}


	
	public ArrayList<Connection> getLastTrips() 
	{
		ArrayList<Connection> connections = new ArrayList<>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(this.tripHistoryDir);
		for (XmlElement xmlElement : elements)
		{
			Connection conn = new Connection();
			efaXmlSerializer.fromXml(xmlElement, conn);
			connections.add(conn);
		}
		return connections;
	}



	/**
	 * Files that cannot be read are left out, so the result can be shorter than the directory
	 * listing.
	 */
	protected ArrayList<XmlElement> getXmlElementsInDir(File dir) 
	{
		ArrayList<String> filenames = getFilenamesSorted(dir);
		ArrayList<XmlElement> elements = new ArrayList<>();
		// file names are timestamps, so walking backwards yields the newest entries first
		for (int i = filenames.size() - 1; i >= 0; i--) 
		{
			File file = new File(dir, filenames.get(i));
			XmlElement readXmlElement = readXmlElement(file);
			if (readXmlElement != null)
			{
				elements.add(readXmlElement);
			}
		}
		return elements;
	}



	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) 
	{
		// Removing the matching file first keeps at most one file per equal entry in the store.
		File file = containsInDir(odv, this.odvFavoritesDir);
		if (file != null)
		{
			file.delete();
		}
		
		// The name is the current time in milliseconds (one more than the last name when written
		// within the same millisecond), so a re-inserted entry gets a newer name than every
		// existing file and moves to the newest position. While all names have the same number of
		// digits, string order equals time order.
		String filename = nextFileStamp() + ".xml";
		file = new File(this.odvFavoritesDir, filename);
		// Favourite Odvs are serialized with the tag "favorite", history Odvs with "history".
		XmlElement elem = this.efaXmlSerializer.toXml(odv, "favorite");
		writeToFile(elem, file);
	}



	public void insertOrUpdateFavoriteTrip(FavoriteConnection conn) 
	{
		File file = containsInDir(conn, this.tripFavoritesDir);
		if (file != null)
		{
			file.delete();
		}
		
		String filename = nextFileStamp() + ".xml";
		file = new File(this.tripFavoritesDir, filename);
		XmlElement elem = this.efaXmlSerializer.toXml(conn);
		writeToFile(elem, file);
	}
	
	
	
	/**
	 * A line already present is matched with equals, deleted and rewritten under a newer name.
	 */
	public void insertOrUpdateLastLine(Line line)
	{
		File file = containsInDir(line, this.lineHistoryDir);
		if (file != null)
		{
			file.delete();
		}
		
		String filename = nextFileStamp() + ".xml";
		file = new File(this.lineHistoryDir, filename);
		XmlElement elem = this.efaXmlSerializer.toXml(line);
		writeToFile(elem, file);
	}

	

	public void insertOrUpdateLastOdv(Odv odv)
	{
		File file = containsInDir(odv, this.odvHistoryDir);
		if (file != null)
		{
			file.delete();
		}
		
		String filename = nextFileStamp() + ".xml";
		file = new File(this.odvHistoryDir, filename);
		XmlElement elem = this.efaXmlSerializer.toXml(odv, "history");
		writeToFile(elem, file);
	}

	

	/**
	 * Used for each imported trip, so matching trips in the import collapse into one file at the
	 * later position.
	 */
	public void insertOrUpdateLastTrip(Connection conn) 
	{
		File file = containsInDir(conn, this.tripHistoryDir);
		if (file != null)
		{
			file.delete();
		}
		
		String filename = nextFileStamp() + ".xml";
		file = new File(this.tripHistoryDir, filename);
		XmlElement elem = this.efaXmlSerializer.toXml(conn);
		writeToFile(elem, file);
	}


	
	/**
	 * True when a trip matching by equalsForEFA is stored in the trip history.
	 */
	public boolean isLastTrip(Connection conn)
	{
		File file = containsInDir(conn, this.tripHistoryDir);
		return file != null;
	}



	/**
	 * Creates the profile folder and its five subdirectories if they are missing; existing files
	 * are kept, so calling it again is harmless.
	 */
	public void prepare() 
	{
		this.baseDir = new File(context.getExternalFilesDir(null), name);
		if (baseDir.exists() == false)
		{
			baseDir.mkdirs();
		}

		
		this.odvHistoryDir = new File(baseDir, "odv_history");
		if (odvHistoryDir.exists() == false)
		{
			odvHistoryDir.mkdirs();
		}
		
		this.lineHistoryDir = new File(baseDir, "line_history");
		if (lineHistoryDir.exists() == false)
		{
			lineHistoryDir.mkdirs();
		}

		this.tripHistoryDir = new File(baseDir, "trip_history");
		if (tripHistoryDir.exists() == false)
		{
			tripHistoryDir.mkdirs();
		}
		
		
		this.odvFavoritesDir = new File(baseDir, "odv_favorites");
		if (odvFavoritesDir.exists() == false)
		{
			odvFavoritesDir.mkdirs();
		}

		this.tripFavoritesDir = new File(baseDir, "trip_favorites");
		if (tripFavoritesDir.exists() == false)
		{
			tripFavoritesDir.mkdirs();
		}
	}

	
	
	/**
	 * Returns null when the file cannot be opened. The stream is closed in the finally block even
	 * if parsing throws, and a failed close is only printed.
	 */
	protected XmlElement readXmlElement(File fileToRead)
	{
		XmlElement readXmlElement = null;
		
		try 
		{
			FileInputStream i = new FileInputStream(fileToRead);
			try {
				readXmlElement = XmlElement.fromXmlString(i);
			} finally
			{
				try {
					i.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return readXmlElement;
	}



	/**
	 * Example: 12 files and howManyToKeep 10 removes the two smallest names, the oldest stamps.
	 * When howManyToKeep is at least the file count, numberToRemove is zero or negative and
	 * nothing is deleted.
	 */
	protected void removeExcessive(File dir, int howManyToKeep) 
	{
		ArrayList<String> sorted = getFilenamesSorted(dir);
		// the oldest files come first in sorted order and are removed
		int numberToRemove = sorted.size() - howManyToKeep;
		for (int i = 0; i < numberToRemove; i++)
		{
			File file = new File(dir, sorted.get(i));
			if (file.exists())
			{
				file.delete();
			}
		}
	}



	public void removeExcessiveLastLines(int howManyToKeep)
	{
		removeExcessive(lineHistoryDir, howManyToKeep);
	}
	
	
	public void removeExcessiveLastOdvs(int howManyToKeep) 
	{
		removeExcessive(odvHistoryDir, howManyToKeep);
	}

	
	
	public void removeExcessiveLastTrips(int howManyToKeep) 
	{
		removeExcessive(tripHistoryDir, howManyToKeep);
	}



	/**
	 * Matches the stored favourites as FavoriteOdv objects, while the Odv overload below reads
	 * them as plain Odvs.
	 */
	public void removeFavoriteOdv(FavoriteOdv fav) 
	{
		File file = containsInDir(fav, this.odvFavoritesDir);
		if (file != null)
		{
			// The file came from a listing made a moment earlier, so it is checked again before
			// deleting.
			if (file.exists())
			{
				file.delete();
			}
		}
	}



	public void removeFavoriteOdv(Odv odv) 
	{
		File file = containsInDir(odv, this.odvFavoritesDir);
		if (file != null)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}



	public void removeFavoriteTrip(FavoriteConnection connection) 
	{
		File file = containsInDir(connection, this.tripFavoritesDir);
		if (file != null)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}
	
	

	public void removeLastLine(Line line)
	{
		File file = containsInDir(line, this.lineHistoryDir);
		if (file != null)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}



	public void removeLastOdv(Odv odv)
	{
		File file = containsInDir(odv, this.odvHistoryDir);
		if (file != null)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}


	
	public void removeLastTrip(Connection connection) 
	{
		File file = containsInDir(connection, this.tripHistoryDir);
		if (file != null)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}



	/**
	 * Clears the store, then inserts in list order, so getFavoriteOdvs later returns the list
	 * reversed; entries that match by equalsForEFA keep only the later position.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> favs) 
	{
		clearFavoriteOdvs();
		for (FavoriteOdv favoriteOdv : favs)
		{
			insertOrUpdateFavoriteOdv(favoriteOdv);
		}
	}



	/**
	 * Same order rule as replaceFavoriteOdvs: the last list item becomes the newest file.
	 */
	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> favs) 
	{
		clearFavoriteTrips();
		for (FavoriteConnection favoriteOdv : favs)
		{
			insertOrUpdateFavoriteTrip(favoriteOdv);
		}
	}



	/**
	 * Writes the element's string form, replacing any existing file. Returns false if opening or
	 * writing throws, and true otherwise; a failed close is only printed.
	 */
	protected boolean writeToFile(XmlElement elem, File f)
	{
		FileWriter w = null;
		try {
			w = new FileWriter(f);
			w.write(elem.toString());
		} catch (IOException e) 
		{
			return false;
		} finally
		{
			if (w != null)
			{
				try {
					w.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}



}
