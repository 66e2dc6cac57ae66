/*
 * Builds the body sent by XmlServiceClient for one backend process. The constructor stores the
 * inputs, falls back to the stored user id when none is given, and calls prepare at once, so the
 * finished string can be read immediately. prepare resolves the pin into a 32-character hex value
 * and builds the XML through buildRequestXml. That XML holds portal, device and process elements,
 * plus, for most processes, extra news, ticket-store and tariff-version processes built by
 * buildProcess. The XML is then Base64-encoded and prefixed with the length-prefixed app version
 * and a "#".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * This class prepares and encodes the request for a web service.
 */
public class ServiceRequest {

	/**
	 * Field initialisers run before the constructor body, so the context is available for the user
	 * id lookup and for prepare.
	 */
	private Context context = FragmentRouter.getContext();
	private String processName;
	private String requestData;
	private String alias;
	private String userId;
	private String pin;
	private String signedRequest = null;
	private boolean anonymous = false;

	/**
	 * Constructor.
	 * An anonymous request is sent without alias and pin.
	 */
	public ServiceRequest(String processName, String requestData, String alias, String uid, String pin, boolean anonymous) {

		this.processName = processName;
		this.requestData = requestData;
		this.alias = alias;
		this.pin = pin;

		// Stop empty UID from being sent...
		if (StringUtils.hasText(uid)) {
			this.userId = uid;
		} else {
			// An empty or missing uid is replaced by the "uid" value stored in the database
			// config.
			this.userId = HandyTicketDatabase.getInstance(context).getConfigValue("uid");
		}

		this.anonymous = anonymous;

		// Must stay last: prepare reads every field assigned above.
		prepare();
	}

	/**
	 * Checks if the pin is a md5-sum and md5-encrypts it
	 * if not.
	 */
	private String resolvePin(String thePin) {

		// A null pin becomes an empty string. An empty pin is replaced by the stored pin. Any
		// result whose length is not 32 is hashed to an MD5 hex digest, which is 32 characters
		// long, so a 32-character value passes through unchanged.
		if (thePin != null) {
			if (thePin.length() == 0) {
				SharedPreferences preferences = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
				thePin = preferences.getString("STORED_PIN", "");
			}

			if (thePin.length() != 32) {
				Md5Hasher md5 = new Md5Hasher(thePin);
				thePin = md5.getHexDigest();
			}
		}
		else {
			thePin = "";
		}

		return thePin;
	}

	/**
	 * Builds the request XML.
	 */
	private String buildRequestXml(String processName, String processData, String dataActionName, String alias, String scode, String scodeType) {

		XmlElement mserviceRequest = new XmlElement("mserviceRequest");
		mserviceRequest.setAttribute("version", "2.0.2");
		mserviceRequest.setAttribute("responseEncoding", "UTF-8");

		// portal
		XmlElement portal = new XmlElement("portal");
		portal.setAttribute("name", "handyPortal");

		// The version comes from the stored preference, or else from the "tmsv" manifest metadata;
		// if the package lookup fails, it stays empty.
		String tmsv = FragmentRouter.getPreference("TARIF_STRUKTUR_VERSION");

		if (!StringUtils.hasText(tmsv)) {
			tmsv = "";
			try {
				tmsv = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tmsv");
			} catch (PackageManager.NameNotFoundException ex) {
			}
		}

		portal.setAttribute("version", tmsv);
		Calendar now = Calendar.getInstance();
		// The trigger time is the current local date and time joined by a space.
		portal.setAttribute("triggerTime", DateUtil.formatGermanDate2(now) + " " + DateUtil.formatTime2(now));
		XmlElement data = new XmlElement("data");
		portal.addChild(data);
		mserviceRequest.addChild(portal);

		// device
		DeviceIdentity device = new DeviceIdentity(context);

		XmlElement deviceElement = new XmlElement("device");
		deviceElement.setAttribute("deviceId", device.getDeviceId());
		deviceElement.setAttribute("deviceName", device.getDeviceModel());
		deviceElement.setAttribute("deviceTyp", device.getOsName());
		deviceElement.setAttribute("osVersion", device.getOsVersion());
		deviceElement.setAttribute("appVersion", device.getAppVersionName());
		deviceElement.setAttribute("appName", device.getAppName());
		mserviceRequest.addChild(deviceElement);

		XmlElement processes = new XmlElement("processes");

		// process
		XmlElement process = new XmlElement("process");
		String processId = "proc01";
		process.setAttribute("id", processId);
		process.setAttribute("lang", Locale.getDefault().getLanguage());
		process.setAttribute("act", processName);

		// Generics
		XmlElement ident = new XmlElement("ident");
		XmlElement aliasElement = new XmlElement("alias", alias);
		ident.addChild(aliasElement);
		XmlElement scodeElement = new XmlElement("scode", scode);
		scodeElement.setAttribute("type", scodeType);
		ident.addChild(scodeElement);
		process.addChild(ident);

		// data
		XmlElement elem;
		// With an action name, the request data is wrapped in a tag of that name inside the data
		// element; without one, the raw data itself is parsed as the content of data. prepare
		// passes the alias field in this position.
		if (dataActionName != null) {
			elem = new XmlElement("data");
			String myElement = XmlUtil.wrapInTag(dataActionName, processData);
			elem.addChild(XmlElement.parse(myElement));
		} else {
			elem = XmlElement.parse("<data>" + processData + "</data>");
		}
		process.addChild(elem);
		processes.addChild(process);

		// Einige Prozesse duerfen nicht mit weiteren begleitet werden 
		if (processName.compareTo("generic.FreischaltenProzess") != 0 && 
				processName.compareTo("generic.DownloadProzess") != 0 && 
				processName.compareTo("generic.ChangePinProzess") != 0 && 
				processName.compareTo("generic.ResendAnswerProzess") != 0 && 
				processName.compareTo("web.ManageNewsProcess") != 0 && 
				processName.compareTo("generic.SyncTicketStoreProzess") != 0 && 
				processName.compareTo("generic.TarifVersionProzess") != 0 && 
				processName.compareTo("generic.ListOrganisationProzess") != 0 && 
				processName.compareTo("generic.ResolvePointProzess") != 0 && 
				processName.compareTo("generic.DirektPaymentProcess") != 0 &&
				alias.length() > 0) {

			// News
			if (processName.compareTo("web.ManageNewsProcess") != 0) {

				// The inner check never fails here because ManageNewsProcess is already excluded
				// by the outer condition; a news process is added to every eligible request.
				XmlElement processNews = buildProcess("web.ManageNewsProcess", "mnp", alias, "", "0", GlobalUtils.buildXmlElement("alias", alias, null, null));
				processes.addChild(processNews);
			}

			// Ticket store sync
			if (processName.compareTo("generic.TicketErwerbsProzess") != 0 && 
					processName.compareTo("generic.SyncTicketStoreProzess") != 0 && 
					processName.compareTo("generic.TicketBestaetigungProzess") != 0) {

				XmlElement processStc = buildProcess("generic.SyncTicketStoreProzess", "sts", alias, "", "0", "");
				processes.addChild(processStc);
			}

			if (processName.compareTo("generic.TarifVersionProzess") != 0) {

				SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
				int kvpId = prefs.getInt("ACTIVE_KVP", -1);

				// The tariff-version process asks for the version of the active id, or of -1 when
				// no id is stored.
				XmlElement processTvp = buildProcess("generic.TarifVersionProzess", "gtv", alias, "", "0", "<getVersion kvpId=\"" + kvpId + "\"/>");
				processes.addChild(processTvp);
			}
		}

		mserviceRequest.addChild(processes);

		return (mserviceRequest.toString());
	}

	/**
	 * Builds an additional process
	 */
	private XmlElement buildProcess(String processName, String processId, String alias, String uploadForm, String scodeType, String processData) {

		XmlElement process = new XmlElement("process");
		process.setAttribute("id", processId);
		process.setAttribute("lang", Locale.getDefault().getLanguage());
		process.setAttribute("act", processName);

		XmlElement ident = new XmlElement("ident");
		XmlElement aliasNode = new XmlElement("alias", alias);
		ident.addChild(aliasNode);
		XmlElement scodeNode = new XmlElement("scode", uploadForm);
		scodeNode.setAttribute("type", scodeType);
		ident.addChild(scodeNode);
		process.addChild(ident);
		XmlElement data = new XmlElement("data");

		XmlElement opStcNode = XmlElement.parse(processData);
		data.addChild(opStcNode);
		process.addChild(data);
		return (process);
	}

	/**
	 * prepares and encodes the request.
	 */
	private void prepare() {

		String theScodeType = "";
		String thePin = "";

		// A non-null pin is sent as scode type 2 with its resolved value; a null pin gives type 0
		// and an empty scode.
		if (pin != null) {
			thePin = resolvePin(pin);
			theScodeType = "2";
		} else {
			theScodeType = "0";
		}

		String requestXml = "";

		if (anonymous) {
			// Arguments are positional: the alias field fills the dataActionName slot and the user
			// id fills the alias slot. The anonymous form leaves alias and scode empty, and an
			// empty alias also skips the extra processes.
			requestXml = buildRequestXml(this.processName, this.requestData, this.alias, "", "", "0");
		} else {
			requestXml = buildRequestXml(this.processName, this.requestData, this.alias, this.userId, thePin, theScodeType);
		}

		// The XML is Base64-encoded first, and the version prefix and "#" are then put before the
		// encoded text.
		signedRequest = Base64.encodeToString(requestXml.getBytes());
		DeviceIdentity deviceInfo = new DeviceIdentity(context);
		String currentVersion = deviceInfo.getAppVersionName();
		signedRequest = GlobalUtils.lengthPrefixed(currentVersion) + "#" + signedRequest;
	}

	/**
	 * Gets the signed request.
	 */
	public String getSignedRequest() {

		return signedRequest;
	}

	/**
	 * Gets the service name.
	 */
	public String getProcessName() {

		return processName;
	}

	/**
	 * Gets the request data.
	 */
	public String getRequestData() {

		return requestData;
	}
}
