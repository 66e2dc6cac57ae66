/*
 * Turns parsed server response XML into app state. handleResponse walks each record under the
 * response body and picks a handler by the name of the record's first element. Each handler does
 * one of three things: caches the result in a static field read through the getters, writes it to
 * the database, preferences or private files, or queues a user-facing text. All state is static
 * and shared process-wide, so a later response of the same kind overwrites the earlier one.
 * setContext must be called before any response arrives, because most handlers reach strings,
 * preferences, files or the database through that context.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Handles process responses from HTD-server */
public class ProcessDataHandler {
	/**
	 * Replaced by a new Vector each time an organisation list arrives, so a caller still holding
	 * an older reference from getOrganisations keeps the old list.
	 */
	private static Vector organisations = new Vector();
	private static PaymentOrder priceInquiry = null;
	private static TicketPurchase ticketPurchase = null;
	/**
	 * Unlike organisations, this list is cleared and refilled in place, so a reference obtained
	 * from getAreas sees each new gis response.
	 */
	private static List areas = new ArrayList();
	private static Context context = null;
	/**
	 * Holds at most one message; each setPendingMessage overwrites it, so only the last text
	 * queued by a response survives until takePendingMessage empties it.
	 */
	private static String pendingMessage = "";
	private static String requestId = "";
	private static String balance = "";
	private static ChangePersonalData userData = null;
	private static DirectPaymentResponse directPayment = null;
	private static RegistrationResponse registration = null;

	/** Extract text of the last blob, if any */
	private static String readBlobText(NodeList children) {
		// Stays empty when no child is named blob; callers test its length or pass it on as it is.
		String blobText = "";

		for (int s = 0; s < children.getLength(); s++) {
			Node blob = children.item(s);
			if (blob.getNodeName().compareTo("blob") == 0) {
				blobText = blob.getTextContent();
			}
		}
		return blobText;
	}

	public static Vector getOrganisations() {
		return organisations;
	}

	/** A global context for operations we may need to do on the processed nodes */
	public static void setContext(Context newContext) {
		// Handlers also call getApplicationContext on it for analytics tracking, so it must be set
		// before handleResponse runs.
		context = newContext;
	}

	/**
	 * For each permission in a purchase: tags it with the current ticket selection query, stores
	 * it in the database and saves it through FragmentRouter. It then sends a confirmation request
	 * carrying its ticket id, with no callback, unlike the confirmations sent in handleSyncTicket.
	 */
	private static void processTicketPurchase(TicketPurchase result) {
		Log.i("ProcessDataHandler",result.getPrice() + result.getCurrency());
		Log.i("ProcessDataHandler",result.getAgText());
		for (Iterator iter = result.getPermissions().iterator(); iter.hasNext();) {
			Authorization berechtigung = (Authorization) iter.next();

			berechtigung.setFavorite(FragmentRouter.getTicketSelection().buildFullQuery());
			HandyTicketDatabase.getInstance(context).storeBerechtigung(berechtigung);
			FragmentRouter.saveTicket(context, berechtigung);

			new AsyncRequestTask(null, null, "generic.TicketBestaetigungProzess").execute(new String[] { berechtigung.getTicketId(),
																									   "confirmTicket",
																									   null
			});
		}
		// Tracked once per purchase after all permissions are handled, including when the
		// permission list is empty.
		AnalyticsTracker.getInstance(context.getApplicationContext()).trackScreen(context.getString(R.string.notify_new_ticket));
	}

	private static void setPendingMessage(String newMessage) {
		pendingMessage = newMessage;
	}

	/**
	 * Handle response from server and store/update model accordingly
	 */
	public static void handleResponse(Element node, ServiceRequest originatingRequest) {
		// The response element's first child is the body; each child of the body is a record whose
		// own first child names the payload type.
		NodeList body = node.getFirstChild().getChildNodes();
		String errorValue = node.getAttribute("error");

		// A non-empty error attribute skips all dispatch; the body element goes to handleError,
		// which reads its first child's text as the message.
		if (errorValue != null && errorValue.length() > 0) {
			handleError(node.getFirstChild(), originatingRequest);
		} else {
			for (int k = 0; k < body.getLength(); k++) {
				Node firstInRecord = body.item(k).getFirstChild();
				// Records with no children are skipped here and again in the news loop below.
				if (firstInRecord == null) {
					continue;
				}
				if (firstInRecord.getNodeName().equals("listOrganisation")) {
					storeOrganisations(firstInRecord);
				} else if (firstInRecord.getNodeName().equals("stylingInfo")) {
					storeStyling(firstInRecord, originatingRequest);
				} else if (firstInRecord.getNodeName().equals("download")) {
					// The download element looks the same for every file kind, so the original
					// request text picks the target. downloadFileList is tested before
					// downloadFile because the shorter string is contained in the longer one;
					// swapping the two would send file lists to storeFile.
					if (originatingRequest.getRequestData().contains("downloadLogo")) {
						storeLogo(firstInRecord, originatingRequest);
					} else if (originatingRequest.getRequestData().contains("downloadTarife")) {
						storeTarif(firstInRecord, originatingRequest);
					} else if (originatingRequest.getRequestData().contains("downloadTemplate")) {
						storeTemplates(firstInRecord);
					} else if (originatingRequest.getRequestData().contains("downloadFileList")) {
						storeFiles(firstInRecord, originatingRequest);
					} else if (originatingRequest.getRequestData().contains("downloadFile")) {
						storeFile(firstInRecord, originatingRequest);
					} else if (originatingRequest.getRequestData().contains("downloadStoerungsmeldung")) {
						storeMessages(firstInRecord, originatingRequest);
					}
				} else if (firstInRecord.getNodeName().contains("auskunftProzessResponse")) {
					JourneySearch.parseResponse(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("hstmonProzessResponse")) {
					JourneySearch.parseDepartureMonitor(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("preisAuskunftProzessResponse")) {
					// Cached for getPriceInquiry, replacing any earlier inquiry.
					ProcessDataHandler.priceInquiry = new PaymentOrder(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("direktPaymentResponse")) {
					ProcessDataHandler.directPayment = new DirectPaymentResponse(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("psaProzessResponse")) {
					JourneySearch.parseRoutes(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("getVBAuskunftIDResponse")) {
					NodeList children = firstInRecord.getChildNodes();
					for (int s = 0; s < children.getLength(); s++) {
						Node child = children.item(s);
						if (child.getNodeName().contains("requestID")) {
							// Takes the text of the first child whose name contains requestID;
							// break stops at that first match.
							requestId = child.getChildNodes().item(0).getNodeValue();
							break;
						}
					}
				} else if (firstInRecord.getNodeName().contains("nutzerFreischalten")) {
					// store UID and crypto key
					NodeList children = firstInRecord.getChildNodes();
					// Each recognized child's text is saved as a config item under the keys uid,
					// key, pkvp or agbs; children with other names are ignored.
					for (int s = 0; s < children.getLength(); s++) {
						Node child = children.item(s);
						if (child.getNodeName().contains("freischaltCode"))
							HandyTicketDatabase.getInstance(context).setConfigItem("uid",
									child.getChildNodes().item(0).getNodeValue());
						else if (child.getNodeName().contains("cryptoKey"))
							HandyTicketDatabase.getInstance(context).setConfigItem("key",
									child.getChildNodes().item(0).getNodeValue());
						else if (child.getNodeName().contains("orgId"))
							HandyTicketDatabase.getInstance(context).setConfigItem("pkvp",
									child.getChildNodes().item(0).getNodeValue());
						else if (child.getNodeName().contains("agbs"))
							HandyTicketDatabase.getInstance(context).setConfigItem("agbs",
									child.getChildNodes().item(0).getNodeValue());
					}
				} else if (firstInRecord.getNodeName().contains("ticketErwerbsProzessResponse")) {
					// Kept in the static field as well as processed, so the last purchase stays
					// reachable after this call.
					ticketPurchase = new TicketPurchase(firstInRecord);
					processTicketPurchase(ticketPurchase);
				} else if (firstInRecord.getNodeName().contains("getKontostandProzessResponse")) {
					// The balance is the text node directly inside the element, not a named child
					// element.
					balance = firstInRecord.getChildNodes().item(0).getNodeValue();
				} else if (firstInRecord.getNodeName().contains("syncTicketResponse")) {
					handleSyncTicket(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("stornoBestaetigung")) {
					Log.i("ProcessDataHandler", "Stornierung best\u00e4tigt");
					AnalyticsTracker.getInstance(context.getApplicationContext()).trackScreen("");
				} else if (firstInRecord.getNodeName().contains("manageNewsProzessResponse")) {
					// news are handled after this loop
				} else if (firstInRecord.getNodeName().contains("tarifVersionResponse")) {
					storeVersionInfo(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("retrievePinProzessResponse")) {
					// The first child's text is a status code: 0 queues nothing, 1 and 2 queue
					// their own error strings, and any other value also queues nothing.
					if (firstInRecord.getFirstChild().getNodeValue().compareTo("0") != 0) {
						if (firstInRecord.getFirstChild().getNodeValue().compareTo("1") == 0) {
							setPendingMessage(context.getString(R.string.err_inkonsistent));
						} else if (firstInRecord.getFirstChild().getNodeValue().compareTo("2") == 0) {
							setPendingMessage(context.getString(R.string.err_inactive));
						}
					}
				} else if (firstInRecord.getNodeName().contains("changeUserDataResponse")) {
					Log.d("ProcessDataHandler", "Got user response.");
					ProcessDataHandler.userData = new ChangePersonalData(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("registerProzessResponse")) {
					ProcessDataHandler.registration = new RegistrationResponse(firstInRecord);
				} else if (firstInRecord.getNodeName().contains("pruefeBonitaetsProzessResponse")) {
					NodeList children = firstInRecord.getChildNodes();

					for (int s = 0; s < children.getLength(); s++) {
						Node child = children.item(s);
						if (child.getNodeName().compareTo("score") == 0) {
							// A true score ends the scan, so an errMsg child placed after it is
							// never read.
							boolean scoreOk = Boolean.parseBoolean(child.getFirstChild().getNodeValue());

							if (scoreOk)
								break;
						} else if (child.getNodeName().compareTo("errMsg") == 0) {
							String errMsg = child.getFirstChild().getNodeValue();

							// Fallback used for unrecognized codes, without the code itself
							// appended. A recognized code replaces it with its own string; either
							// way err_schufa_text follows after a colon and space.
							String errorMessage = context.getString(R.string.err_schufa_fehlercode) + " ";

							if (errMsg.compareTo("ERR_SCHUFA_SCORE_NIEDRIG") == 0)
								errorMessage = context.getString(R.string.err_schufa_score_niedrig);
							else if (errMsg.compareTo("ERR_SCHUFA_SCORE_KEIN") == 0)
								errorMessage = context.getString(R.string.err_schufa_score_kein);
							else if (errMsg.compareTo("ERR_SCHUFA_VORBEHALT_ADRESSE") == 0)
								errorMessage = context.getString(R.string.err_schufa_vorbehalt_adresse);
							else if (errMsg.compareTo("ERR_SCHUFA_COUNT") == 0)
								errorMessage = context.getString(R.string.err_schufa_count);
							else if (errMsg.compareTo("ERR_SCHUFA_GENERIC") == 0)
								errorMessage = context.getString(R.string.err_schufa_generic);

							setPendingMessage(errorMessage + ": " + context.getString(R.string.err_schufa_text));
						}
					}
				} else if (firstInRecord.getNodeName().equals("pruefeBlacklistProzessResponse")) {
					NodeList children = firstInRecord.getChildNodes();

					for (int s = 0; s < children.getLength(); s++) {
						Node child = children.item(s);
						// Only a success child whose text is exactly false queues the message; a
						// missing success child leaves none.
						if (child.getNodeName().equals("success") && child.getFirstChild().getNodeValue().equals("false")) {
							setPendingMessage(context.getString(R.string.err_blacklist_text));
						}
					}
				} else if (firstInRecord.getNodeName().equals("gis")) {
					storeAreas(firstInRecord);
				}
			}
		}
		// Runs after the dispatch loop and also when the error attribute was set; each child of a
		// news element is stored as a Message.
		for (int k = 0; k < body.getLength(); k++) {
			Node firstInRecord = body.item(k).getFirstChild();
			if (firstInRecord != null && firstInRecord.getNodeName().contains("manageNewsProzessResponse")) {
				NodeList children = firstInRecord.getChildNodes();

				for (int s = 0; s < children.getLength(); s++) {
					Node child = children.item(s);
					Log.i("ProcessDataHandler", "Ahh, eine neue Mitteilung");
					HandyTicketDatabase.getInstance(context).insertMitteilung(new Message(child));
				}
			}
			// Sits inside the outer loop, so trackScreen fires once per body record rather than
			// once per response.
			AnalyticsTracker.getInstance(context.getApplicationContext()).trackScreen("");
		}
	}


	private static void storeAreas(Node firstInRecord) {
		// Clearing first means a gis element with no children leaves the list empty; every child
		// must carry area and qual attributes.
		areas.clear();
		NodeList children = firstInRecord.getChildNodes();
		for (int s = 0; s < children.getLength(); s++) {
			Node corrAmount = children.item(s);

			NamedNodeMap amountAttr = corrAmount.getAttributes();
			Node area = amountAttr.getNamedItem("area");
			Node valid = amountAttr.getNamedItem("qual");

			areas.add(new GisObject(area.getNodeValue(), valid.getNodeValue()));
		}
	}

	/** Extract native app logo from the blob and store in a suitable file */
	private static void storeLogo(Node firstInRecord, ServiceRequest originatingRequest) {
		String blobText = readBlobText(firstInRecord.getChildNodes());
		if (blobText.length() > 0) {
			String requestData = originatingRequest.getRequestData();
			// The offset 7 is the length of kvpId=" so the substring starts right after the
			// opening quote. Example: request text containing kvpId="42" yields id 42.
			int idStart = requestData.indexOf("kvpId=\"");
			int idEnd = requestData.indexOf("\"", idStart + 7);
			// Kept when the extracted text does not parse as an integer.
			int id = DownloadSettings.kvpId;
			try {
				id = Integer.parseInt(requestData.substring(idStart + 7, idEnd));
			} catch (NumberFormatException e) {
				// no kvpId; just use the default
			}

			String fileName = "logo_" + GlobalUtils.padNumber(id, 5) + ".png";
			// The old logo is deleted before writing and write errors are ignored, so a failed
			// write leaves the old logo gone.
			context.deleteFile(fileName);
			try {
				FileOutputStream writer = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				writer.write(Base64.decode(blobText));
				writer.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	public static PaymentOrder getPriceInquiry() {
		return priceInquiry;
	}

	private static void storeVersionInfo(Node firstInRecord) {
		int id = 0;
		String version;
		NamedNodeMap attributes = firstInRecord.getAttributes();

		SharedPreferences preferences = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);

		// The wait time is committed before the kvp and version check, so it is kept even when
		// that check returns early.
		Node autocomplete = attributes.getNamedItem("autocomplete");
		if (autocomplete != null) {
			int waitTime = Integer.parseInt(autocomplete.getNodeValue());

			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("AUTOCOMPLETE_WAIT_TIME", waitTime);
			edit.commit();
		}

		Node kvpNode = attributes.getNamedItem("kvp");
		Node versNode = attributes.getNamedItem("version");
		if (kvpNode != null && versNode != null) {
			try {
				// An unparsable kvp leaves id at 0, which is then compared with the stored
				// ACTIVE_KVP.
				id = Integer.parseInt(kvpNode.getNodeValue());
			} catch (NumberFormatException e) {
			}
			version = versNode.getNodeValue();
		} else {
			return;
		}

		// ACTIVE_KVP defaults to -1, so with nothing stored any other kvp takes this branch and
		// records kvp, version and the tmsv manifest value. When the kvp matches, only a version
		// that differs from FareConfig's is written.
		if (id != preferences.getInt("ACTIVE_KVP", -1)) {
			Log.e("ProcessDataHandler", "Kein Aktiver KVP? " + id + ", " + preferences.getInt("ACTIVE_KVP", -1));
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("ACTIVE_KVP", id);
			edit.putString("ACTIVE_TM_VERSION", version);
			try {
				// Reads metadata of the app's own package; a NameNotFoundException leaves
				// TARIF_STRUKTUR_VERSION unchanged while kvp and version are still committed.
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				String tmsv = ai.metaData.getString("tmsv");
				edit.putString("TARIF_STRUKTUR_VERSION", tmsv);
			} catch (PackageManager.NameNotFoundException e) {
			}
			edit.commit();
		} else if (version.compareTo(FareConfig.getInstance(context).getConfigVersion()) != 0) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("ACTIVE_TM_VERSION", version);
			edit.commit();
		}
	}

	/** Extract all file attributes from list */
	private static void storeFiles(Node firstInRecord, ServiceRequest originatingRequest) {
		SharedPreferences preferences = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// Files are attributed to the stored ACTIVE_KVP, -1 if none; only children named file are
		// kept, and the whole list goes to updatePlans in one call.
		int kvp = preferences.getInt("ACTIVE_KVP", -1);
		Vector newFiles = new Vector();
		NodeList fileList = firstInRecord.getChildNodes();
		for (int file = 0; file < fileList.getLength(); file++) {
			Node newFile = fileList.item(file);
			if (newFile.getNodeName().compareTo("file") == 0) {
				newFiles.add(new CachedDocument(kvp, newFile));
			}
		}
		HandyTicketDatabase.getInstance(context).updatePlans(kvp, newFiles);
	}

	public static String getBalance() {
		return balance;
	}


	/**
	 * Populate organisation list with current organisations
	 */
	private static void storeOrganisations(Node firstInRecord) {
		NodeList children = firstInRecord.getChildNodes();
		String id;
		String name;
		String urlregister;
		String listsToShowIn;

		// Fresh Vector sized to the child count; every child must have name, urlregister and an
		// integer id attribute, while listsToShowIn defaults to an empty string.
		organisations = new Vector(children.getLength());

		for (int s = 0; s < children.getLength(); s++) {
			Node organisation = children.item(s);
			NamedNodeMap organisationAttr = organisation.getAttributes();

			Node nameNode = organisationAttr.getNamedItem("name");
			name = nameNode.getNodeValue();
			nameNode = organisationAttr.getNamedItem("urlregister");
			urlregister = nameNode.getNodeValue();
			nameNode = organisationAttr.getNamedItem("id");
			id = nameNode.getNodeValue();
			listsToShowIn = "";
			if (organisationAttr.getNamedItem("listsToShowIn") != null) {
				nameNode = organisationAttr.getNamedItem("listsToShowIn");
				listsToShowIn = nameNode.getNodeValue();
			}
			organisations.add(new Organisation(name, urlregister, Integer.parseInt(id), "", listsToShowIn));
		}
	}

	/** Extract all stoerung messages from list */
	private static void storeMessages(Node firstInRecord, ServiceRequest originatingRequest) {
		SharedPreferences preferences = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// As in storeFiles, messages go under the stored ACTIVE_KVP and only children named
		// message are collected.
		int kvp = preferences.getInt("ACTIVE_KVP", -1);
		Vector newMessages = new Vector();
		NodeList messageList = firstInRecord.getChildNodes();
		for (int m = 0; m < messageList.getLength(); m++) {
			Node xmlMessage = messageList.item(m);
			if (xmlMessage.getNodeName().compareTo("message") == 0) {
				newMessages.add(new ServiceMessage(xmlMessage));
			}
		}
		HandyTicketDatabase.getInstance(context).storeStoerungen(kvp, newMessages);
	}

	public static List getAreas() {
		return areas;
	}

	/** Decode each template and store it in a suitable file */
	private static void storeTemplates(Node firstInRecord) {
		NodeList children = firstInRecord.getChildNodes();

		for (int s = 0; s < children.getLength(); s++) {
			Node node = children.item(s);
			if (node.getNodeName().compareTo("template") == 0) {
				// Each template needs pv and kvp attributes and a first child holding Base64 text;
				// the file name combines both ids passed through GlobalUtils.padLeft.
				String pvId = node.getAttributes().getNamedItem("pv").getNodeValue();
				String kvpId = node.getAttributes().getNamedItem("kvp").getNodeValue();

				String blobText = node.getChildNodes().item(0).getNodeValue();
				String fileName = "template_" + GlobalUtils.padLeft(kvpId, 5) + "_" + GlobalUtils.padLeft(pvId, 5) + ".html";

				// The old file is deleted first; IO errors are swallowed and the loop moves on to
				// the next template.
				context.deleteFile(fileName);
				try {
					FileOutputStream writer = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					byte[] decoded = Base64.decode(blobText);
					writer.write(decoded);
					writer.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	/** Store styling info for the active KVP and reload the settings */
	private static void storeStyling(Node firstInRecord, ServiceRequest originatingRequest) {
		SharedPreferences preferences = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// Styling is saved under the stored ACTIVE_KVP, -1 when none, and ThemeUtils reloads
		// afterwards so the new values are picked up.
		int kvp = preferences.getInt("ACTIVE_KVP", -1);
		StylingInfo styling = new StylingInfo();
		styling.parseNode(firstInRecord);

		HandyTicketDatabase.getInstance(context).saveStyling(kvp, styling);
		ThemeUtils.reloadSettings(context);
	}

	/**
	 * Check for and take pending message
	 * 
	 * @return The pending message
	 */
	public static String takePendingMessage() {
		// Read-and-clear: a second call returns an empty string until a new message is set.
		String pending = pendingMessage;

		pendingMessage = "";
		return pending;
	}

	private static void handleSyncTicket(Node syncTicketResponse) {
		// Defaults to the device time; a systemDate record replaces it with the server's time.
		Calendar serverTime = Calendar.getInstance();
		NodeList syncData = syncTicketResponse.getChildNodes();
		Vector berechtigungen = new Vector();
		Vector ungueltig = new Vector();

		for (int s = 0; s < syncData.getLength(); s++) {
			Node record = syncData.item(s);
			// Logging reads the first child's text; a record without one throws, and the catch
			// keeps that from aborting the sync.
			try {
				Log.d("ProcessDataHandler", record.getNodeName() + ": " + record.getChildNodes().item(0).getNodeValue());
			} catch (Exception e) {
			}

			if (record.getNodeName().compareTo("systemDate") == 0) {
				serverTime = DateUtil.parseXmlDate(record.getChildNodes().item(0).getNodeValue());
			} else if (record.getNodeName().compareTo("berechtigungen") == 0) {
				NodeList blocks = record.getChildNodes();

				for (int i = 0; i < blocks.getLength(); i++) {
					Node block = blocks.item(i);
					Log.i("ProcessDataHandler", XmlUtil.describe(block));
					if (block.getNodeName().compareTo("berechtigung") == 0) {
						berechtigungen.add(new Authorization(block));
					}
				}
			} else if (record.getNodeName().compareTo("ungueltig") == 0) {
				NodeList blocks = record.getChildNodes();

				for (int i = 0; i < blocks.getLength(); i++) {
					// Each child of ungueltig holds a ticket id as its first text node; these ids
					// are later used to clear barcodes.
					ungueltig.add(blocks.item(i).getChildNodes().item(0).getNodeValue());
				}
			}
		}

		// All records are parsed before any database write, so where systemDate sits among the
		// records does not change the time deleteExpiredTickets receives.
		for (Iterator iter = berechtigungen.iterator(); iter.hasNext(); ) {
			Authorization berechtigung = (Authorization) iter.next();
			HandyTicketDatabase.getInstance(context).storeBerechtigung(berechtigung);
			new AsyncRequestTask(new TicketConfirmCallback(), null, "generic.TicketBestaetigungProzess").execute(new String[] { berechtigung.getTicketId(),
																															  "confirmTicket",
																															  null
			});
		}

		for (Iterator iter = ungueltig.iterator(); iter.hasNext(); ) {
			String id = (String) iter.next();
			HandyTicketDatabase.getInstance(context).clearBarcode(id);
		}
		// If DateUtil.parseXmlDate yields null, no expired tickets are deleted in this sync.
		if (serverTime != null) {
			HandyTicketDatabase.getInstance(context).deleteExpiredTickets(serverTime);
		}
		AnalyticsTracker.getInstance(context.getApplicationContext()).trackScreen("");
	}


	// Write received bytes to a file called as specified (fileName)
	@SuppressLint("WorldReadableFiles")
	private static void storeFile(Node firstInRecord, ServiceRequest originatingRequest) {
		Log.d("ProcessDataHandler", originatingRequest.getRequestData());
		try {
			String blobText = readBlobText(firstInRecord.getChildNodes());
			String requestData = originatingRequest.getRequestData();
			// Each value is found as the text between the first quote after the attribute name and
			// the next quote. Example: kvpId="7" fileName="plan.pdf" gives kvp 7 and fileName
			// plan.pdf. The leading space in the fileName and fileType searches means a longer
			// attribute name ending in fileName does not match.
			int start = requestData.indexOf("\"", requestData.indexOf("kvpId"));
			int end = requestData.indexOf("\"", start + 1);
			int kvp = Integer.parseInt(requestData.substring(start + 1, end));

			// Extract file name from archived *request*, not server response
			start = requestData.indexOf("\"", requestData.indexOf(" fileName"));
			end = requestData.indexOf("\"", start + 1);
			String fileName = requestData.substring(start + 1, end);

			// Extract file type from archived *request*, not server response
			start = requestData.indexOf("\"", requestData.indexOf(" fileType"));
			end = requestData.indexOf("\"", start + 1);
			String fileType = requestData.substring(start + 1, end);
			CachedDocument current = new CachedDocument(kvp, fileName, fileType);
			// The document record is saved before the bytes are written, and its fileName()
			// result, not the raw attribute, names the file on disk.
			current.save();
			Log.d("ProcessDataHandler", "fileName = " + current.fileName());

			context.deleteFile(current.fileName());
			try {
				// Viewer apps open the file by its path, which needs it world-readable; from API 24
				// that mode throws, so the file stays private there.
				FileOutputStream writer = context.openFileOutput(current.fileName(),
						Build.VERSION.SDK_INT < 24 ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
				byte[] decoded = Base64.decode(blobText);
				writer.write(decoded);
				writer.close();
			} catch (FileNotFoundException e) {
				Log.e("ProcessDataHandler", e.getMessage());
			} catch (IOException e) {
				Log.e("ProcessDataHandler", e.getMessage());
			}

		} catch (Exception e) {
			// Any failure while reading the request text, such as a non-numeric kvpId, is logged
			// here and nothing is written.
			Log.e("ProcessDataHandler", "updateFile", e);
		}
	}

	public static RegistrationResult getRegistrationResult() {
		// Needs a registerProzessResponse to have been handled first; the result is non-null only
		// when that response had mode 0.
		return registration.getResult();
	}

	/** Extract tariff data from the blob and store it for the requested KVP */
	private static synchronized void storeTarif(Node firstInRecord, ServiceRequest originatingRequest) {
		// synchronized locks the class, but no other method takes that lock, so it only serializes
		// concurrent tariff stores.
		Log.i("ProcessDataHandler", "storeTarif");
		// The blob here is JSON text, not Base64; it is loaded into a new FareConfig installed as
		// the router's data manager before being stored.
		String tarifJson = readBlobText(firstInRecord.getChildNodes());
		FragmentRouter.setDataManager(FareConfig.getInstance(context,false));
		FragmentRouter.getDataManager(context).loadFromJson(tarifJson);
		// Next line could crash if kvpId is missing from the request.
		String id = originatingRequest.getRequestData().split("kvpId=\"")[1];
		// Example: request text ending in kvpId="12" /> splits to 12" />, and cutting at the quote
		// leaves 12, which keys the stored tariff and becomes the active kvp.
		id = id.substring(0, id.indexOf("\""));
		HandyTicketDatabase.getInstance(context).storeTarif(Integer.parseInt(id), tarifJson);
		GlobalUtils.saveActiveKvp(context, Integer.parseInt(id));
	}

	public static ChangePersonalData getUserData() {
		return userData;
	}

	private static void handleError(Node firstInRecord, ServiceRequest originatingRequest) {
		// Journey and departure-monitor errors go to JourneySearch's pending text; every other
		// process, ListOrganisationProzess included, becomes this class's pending message.
		if (originatingRequest.getProcessName().compareTo("generic.AuskunftProzess") == 0
				|| originatingRequest.getProcessName().compareTo("generic.HaltestellenMonitorProzess") == 0) {
			JourneySearch.setPendingText(firstInRecord.getFirstChild().getNodeValue());
		} else if (originatingRequest.getProcessName().compareTo("generic.ListOrganisationProzess") == 0) {
			setPendingMessage(firstInRecord.getFirstChild().getNodeValue());
		} else {
			setPendingMessage(firstInRecord.getFirstChild().getNodeValue());
		}
	}

	public static DirectPaymentResponse getDirectPayment() {
		return directPayment;
	}

	public static RegistrationResponse getRegistration() {
		return registration;
	}
}
