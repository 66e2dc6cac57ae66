/*
 * Holds one message with title, text, date and read flag, built empty, from a database cursor,
 * from explicit values or from an XML node. The icon resource always follows the read flag.
 * setRead also writes the message back through HandyTicketDatabase.updateMitteilung, so the
 * cursor, three-argument and XML constructors each trigger that write.
 */
package unnamed;

import android.database.Cursor;

import de.norlalin.htd.android.lib.R;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Info zu einer Nachricht. Wird auch in einer HTD-Datenbank persistiert.
 *
 */
public class Message {
	private int id = 0;
	private Date date = new Date();
	private String title = "";
	private String message = "";
	private int iconRes = R.drawable.ic_post;
	private boolean read = false;
	
	/**
	 * elementlose Nachricht
	 */
	public Message() {
		super();
		this.id = 0;
		this.date = new Date();
		this.title = "";
		this.message = "";
		this.iconRes = R.drawable.ic_post;
		this.read = false;
	}
	
	public Message(Cursor c) {
		super();
		this.id = c.getInt(c.getColumnIndex("id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.message = c.getString(c.getColumnIndex("msg"));
		// mdate holds milliseconds since the epoch, as new Date(long) expects.
		this.date = new Date(c.getLong(c.getColumnIndex("mdate")));
		// Only 1 means read; 0 or any other value gives unread.
		this.setRead((c.getInt(c.getColumnIndex("gelesen")) == 1) ? true : false);
	}
	
	/**
	 * id stays 0 from the field initializer.
	 */
	public Message(String title, String message, boolean read) {
		super();
		this.title = title;
		this.message = message;
		this.date = new Date();
		this.setRead(read);
	}

	public Message(Node xmlData) {
		super();
		this.parseXml(xmlData);
	}
	
	public int getId() {
		return id;
	}

	public void parseXml(Node n) {
		Node n2;
		int i = 0;
		
		NodeList ndlst = n.getChildNodes();
		
		while (i < ndlst.getLength()) {
			n2 = ndlst.item(i);
			
			if (n2.getNodeName().compareTo("title") == 0) {
				// title and text take their first child's value; an empty element yields "".
				this.title = (n2.getFirstChild() != null) ? n2.getFirstChild().getNodeValue() : "";
			} else if (n2.getNodeName().compareTo("text") == 0) {
				this.message = (n2.getFirstChild() != null) ? n2.getFirstChild().getNodeValue() : "";
			}
			
			i++;
		}
		
		// The XML carries only title and text, so each parse sets the date to now and the message
		// to unread, and id stays 0.
		this.date = new Date();
		this.setRead(false);
	}
	
	public void setRead(boolean read) {
		this.read = read;
		// A read message shows ic_post_offen and an unread one ic_post; the icon changes before
		// the database update.
		this.iconRes = ((this.read) ? R.drawable.ic_post_offen : R.drawable.ic_post);
		HandyTicketDatabase.getInstance(FragmentRouter.getContext()).updateMitteilung(this);
	}
	
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Ermittelt den Inhalt der Nachricht
	 */
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * Ermittelt das Datum der Nachricht
	 */
	public Date getDate() {
		return this.date;
	}
	
	/**
	 * Ermittelt, ob die Nachricht gelesen wurde
	 */
	public boolean isRead() {
		return this.read;
	}

	public int getIconRes() {
		return iconRes;
	}
}
