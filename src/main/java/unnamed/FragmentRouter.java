/*
 * Picks the Fragment to show for a start-function code, taken either from a plain id or from an
 * ExternalConnector. It also carries out connector functions that have no screen and only write a
 * result code back into the connector. The class keeps shared static state: a Context, a lazily
 * created FareConfig, the current TicketParams selection and the portal URL. Routing branches use
 * the static context for dialogs and the database, so setContext or handleStartFunction must run
 * first. Some branches start asynchronous requests whose listener is the WaitingFragment being
 * returned.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;

public class FragmentRouter
{
  public static final int purchasedTicketsButton = R.id.btn_GekaufteTickets;
  public static final int regionsButton = R.id.btn_Regionen;
  public static final int infoButton = R.id.btn_Auskunft;
  public static final int notificationsButton = R.id.btn_Mitteilungen;
  public static final int ticketPurchaseButton = R.id.btn_TicketKauf;
  public static final int favoritesButton = R.id.btn_Favoriten;
  private static final String logTag = FragmentRouter.class.getName();

  /**
   * Null until setContext or handleStartFunction stores one. Every routing branch that shows a
   * dialog or opens the database reads it.
   */
  private static Context context = null;
  private static FareConfig dataManager = null;
  /**
   * The ticket choice in progress, shared by the routing branches and saveTicket.
   * getTicketSelection creates it on first use.
   */
  private static TicketParams ticketSelection = null;
  private static Drawable background = null;
  /**
   * Default portal address. loadPortalUrl and setPortalUrl replace it.
   */
  private static String portalUrl = "http://203.0.113.47/portals/dataportal";

  public static Context getContext() {
    return context;
  }

  /**
   * Passing 0 has no effect here, because a non-null connector's start function overrides the id.
   */
  public static Fragment fragmentForConnector(ExternalConnector extConn) {
    return fragmentForFunction(0, extConn);
  }

  /**
   * With no connector, branches that need connector data fall back: purchase shows the top-seller
   * list, and the web view shows ErrorFragment.
   */
  public static Fragment fragmentForFunction(int functionId) {
    return fragmentForFunction(functionId, null);
  }

  /**
   * Returns null for functions that have no screen, and also when a favourite or top seller can't
   * be found.
   */
  private static Fragment fragmentForFunction(int functionId, ExternalConnector extConn)
  {
    Fragment fragment = null;
    // Set true on every call. Only the result-only functions below reset it to false.
    HTDActivity.startedNormally = true;

    // an external connector overrides the requested function
    int extFunction = functionId;
    if (extConn != null) {
      extFunction = extConn.getStartFunction();
    }
    switch (extFunction)
    {
    // With a connector, a raw request string wins over a request id. If neither is present, this
    // falls back to the top-seller list.
    case ExternalConnector.FUNKTION_TICKETKAUF:
    case ExternalConnector.FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS:
      if (extConn == null) {
        fragment = new TopsellerListFragment();
      }
      else if (!TextUtils.isEmpty(extConn.getAuskunftRequest())) {
        HtdDialog.showInfoOnceDialog(context);
        fragment = new WaitingFragment(extConn);
        try {
          // Takes any pending message before the new request starts.
          ProcessDataHandler.takePendingMessage();
          // The WaitingFragment is the DataListener, so it receives the response. No progress
          // dialog is passed here, unlike the request-id branch.
          new AsyncRequestTask((DataListener)fragment, null, "ext.AuskunftsAnfrageProzess").execute(new String[] { "<requestVbaResponse />" + extConn.getAuskunftRequest(), null, null });
        }
        catch (Exception e) {
          Log.e(logTag, "Unexpected error: ", e);
        }
      }
      else if (!TextUtils.isEmpty(extConn.getAuskunftRequestID())) {
        ProcessDataHandler.takePendingMessage();
        fragment = new WaitingFragment(extConn);
        Dialog dialog = HtdDialog.createWorkingDialog(context);
        AsyncRequestTask task = new AsyncRequestTask((DataListener)fragment, dialog, "generic.AuskunftProzess");
        // The payload is two elements built in order: rqp with value ext, then ref carrying the
        // connector's request id.
        String xmlData = "" + GlobalUtils.buildXmlElement("rqp", "ext", null, null);
        xmlData = xmlData + GlobalUtils.buildXmlElement("ref", extConn.getAuskunftRequestID(), null, null);

        task.execute(new String[] { xmlData, "inf", null });
      } else {
        fragment = new TopsellerListFragment();
      }break;
    case ExternalConnector.FUNKTION_GEKAUFTETICKETS:
      fragment = new PurchasedTicketsFragment();
      break;
    case ExternalConnector.FUNKTION_FAVORITEN:
      fragment = new FavoritesFragment();
      break;
    case ExternalConnector.FUNKTION_REGIONSWAHL:
      fragment = new RegionListFragment();
      break;
    case ExternalConnector.FUNKTION_KONTO_EINSTELLUNGEN:
      fragment = new SettingsFragment();
      break;
    case ExternalConnector.FUNKTION_MITTEILUNGEN:
      fragment = new MessageListFragment();
      break;
    case ExternalConnector.FUNKTION_HILFE:
      fragment = new HelpFragment();
      break;
    // handleStartFunction performs these. The router returns null and marks the start as not
    // normal.
    case ExternalConnector.FUNKTION_TICKET_SPEICHERN:
    case ExternalConnector.FUNKTION_FAVORIT_LOESCHEN:
    case ExternalConnector.FUNKTION_TICKETFAVORITEN:
    case ExternalConnector.FUNKTION_LOGIN:
      HTDActivity.startedNormally = false;
      fragment = null;
      break;
    case ExternalConnector.FUNKTION_AUSKUNFT:
      JourneySearch.reset();
      fragment = new AuskunftMenuFragment();
      break;
    case ExternalConnector.FUNKTION_VERBINDUNGSAUSKUNFT:
      JourneySearch.reset();
      fragment = JourneySearch.getHandler(10);
      break;
    case ExternalConnector.FUNKTION_HALTESTELLENMONITOR:
      JourneySearch.reset();
      fragment = JourneySearch.getHandler(20);
      break;
    case ExternalConnector.FUNKTION_STOERUNGSMELDUNGEN:
      fragment = new StoerungListFragment();
      break;
    case ExternalConnector.FUNKTION_WEBVIEW:
      // Needs a connector with both a non-empty title and a non-empty URL. Anything less shows
      // ErrorFragment.
      if ((extConn != null) && (!TextUtils.isEmpty(extConn.getWebViewTitle())) && (!TextUtils.isEmpty(extConn.getWebViewUrl())))
      {
        fragment = new WebViewFragment();
        ((WebViewFragment)fragment).setUrl(extConn.getWebViewTitle());
        ((WebViewFragment)fragment).setInitialUrl(extConn.getWebViewUrl());
      }
      else
      {
        fragment = new ErrorFragment();
      }break;
    case ExternalConnector.FUNKTION_FAVORIT_KAUFEN:
      // Loads the stored favourite at the connector's index into the shared selection. A load
      // result of 0 routes on to the next parameter screen. Any other result shows a notice,
      // deletes the favourite and falls back to top sellers.
      int favIndex = extConn.getFavorit();
      ProfileRecord fav = HandyTicketDatabase.getInstance(context).getFavorit(favIndex);
      if (fav != null) {
        if (getTicketSelection().load(fav.getXmlData()) == 0) {
          Bundle extData2 = new Bundle();
          extData2.putIntArray("nextParams", getTicketSelection().getParamIds());
          // The bundle hands FragmentFactory the remaining parameter ids and the full query of the
          // current selection.
          extData2.putString("currTicket", getTicketSelection().buildFullQuery());
          fragment = FragmentFactory.resolveFragment(extData2, null);
        }
        else {
          HtdDialog.showResourceMessage(context, R.string.title_Hinweis, R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, null, true);

          HandyTicketDatabase.getInstance(context).removeFavorit(fav);
          fragment = new TopsellerListFragment();
        }
      }
      else {
        fragment = null;
      }
      break;
    case ExternalConnector.FUNKTION_TOPSELLER_KAUFEN:
      // The connector's top-seller number is one higher than the entry id: 3 selects the entry
      // whose id is 2. A value of 0 skips the branch and returns null.
      if ((extConn != null) && (extConn.getTopseller() != 0)) {
        Iterator iter = getDataManager(context).getTopSellers().iterator();

        TopSellerEntry tse = null;
        while (iter.hasNext()) {
          TopSellerEntry entry = (TopSellerEntry)iter.next();
          if (entry.getId() == extConn.getTopseller() - 1) {
            tse = entry;
            break;
          }
        }
        if (tse != null) {
          int[] rgtIds = tse.getNextParams();
          // Replaces the shared selection with a fresh one, so choices from an earlier ticket
          // don't carry over.
          setTicketSelection(new TicketParams());
          TicketParams ctrl = getTicketSelection();
          ctrl.setParamIds(rgtIds);
          // Applies filter slots 0 through 5 from the entry's filter array, so that array needs at
          // least six values.
          for (int i = 0; i <= 5; i++) {
            ctrl.filterParam(i, tse.getFilter()[i]);
          }
          int[] nextParams = new int[rgtIds.length - 1];

          // skip the first parameter if the selection already handles it
          if (ctrl.isParamActive(rgtIds[0])) {
            for (int i = 0; i < rgtIds.length - 1; i++) {
              nextParams[i] = rgtIds[(i + 1)];
            }
          }
          else nextParams = rgtIds;

          Bundle extData2 = new Bundle();
          extData2.putIntArray("nextParams", nextParams);
          extData2.putString("currTicket", getTicketSelection().buildFullQuery());
          fragment = FragmentFactory.resolveFragment(extData2, null);
        }
      }
      break;
    case ExternalConnector.FUNKTION_BIKE_OVERVIEW:
      fragment = new NextBikeOverviewFragment();
      break;
    // Unknown function codes show ErrorFragment.
    default:
      fragment = new ErrorFragment();
    }

    return fragment;
  }

  /**
   * Stores the context first, because later routing depends on it. It then performs result-only
   * functions and returns the same connector with its result set. Functions not handled here fall
   * through to RESULT_ERROR.
   */
  public static ExternalConnector handleStartFunction(Context context, ExternalConnector extConn)
  {
    FragmentRouter.context = context;
    int extFunction = extConn.getStartFunction();
    switch (extFunction) {
    case ExternalConnector.FUNKTION_TICKET_SPEICHERN:
      String ticketBase64 = extConn.getTicketkaufResponse();
      // The result is preset to error, so an empty payload, a non-XML payload or a parse failure
      // all leave it there.
      extConn.setResult(ExternalConnector.RESULT_ERROR);
      if (StringUtils.isNotEmpty(ticketBase64)) {
        byte[] b = null;
        try {
          b = Base64.decode(ticketBase64.getBytes("UTF-8"), 0, ticketBase64.getBytes("UTF-8").length);
        }
        catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        // Only a decoded payload whose first byte is '<' is parsed as a purchase response.
        if (b[0] == '<') {
          try {
            Node response = XmlUtil.parse(new String(b));
            TicketPurchase tp = new TicketPurchase(response);
            // Each authorization is stored and then saved as sections. If the connector asks for
            // it, a confirmation request is also fired per ticket, without a listener.
            for (Authorization auth : (Collection<Authorization>)tp.getPermissions()) {
              HandyTicketDatabase.getInstance(FragmentRouter.context).storeBerechtigung(auth);
              saveTicket(FragmentRouter.context, auth);
              if (extConn.isConfirmTicket()) {
                new AsyncRequestTask(null, null, "generic.TicketBestaetigungProzess").execute(new String[] { auth.getTicketId(), "confirmTicket", null });
              }
            }
            AnalyticsTracker.getInstance(FragmentRouter.context.getApplicationContext()).trackScreen(FragmentRouter.context.getString(R.string.notify_new_ticket));

            // Reached only after every authorization has been stored. An exception before this
            // leaves the result at error.
            extConn.setResult(ExternalConnector.RESULT_OK);
          }
          catch (Exception exc) {
            System.out.println(exc);
          }
        }
      }
      return extConn;
    case ExternalConnector.FUNKTION_FAVORIT_LOESCHEN:
      int favIndex = extConn.getFavorit();
      // deleteFavorit's boolean maps directly to OK or ERROR.
      if (HandyTicketDatabase.getInstance(FragmentRouter.context).deleteFavorit(favIndex))
        extConn.setResult(ExternalConnector.RESULT_OK);
      else
        extConn.setResult(ExternalConnector.RESULT_ERROR);
      return extConn;
    case ExternalConnector.FUNKTION_TICKETFAVORITEN:
      try {
        FavoritesTask favTask = new FavoritesTask(context, extConn);
        // get() blocks the caller until FavoritesTask finishes. Its favourites and result are then
        // copied onto this connector. On an exception, the connector comes back with its result
        // unchanged.
        ExternalConnector response = (ExternalConnector)favTask.execute(new Void[0]).get();
        extConn.setFavoriten(response.getFavoriten());
        extConn.setResult(response.getResult());
        Log.i(logTag, "response: " + extConn.getResult());
      }
      catch (Exception e) {
        Log.e(logTag, "Unexpected error: ", e);
      }
      return extConn;
    case ExternalConnector.FUNKTION_DATEN_LOESCHEN:
      try {
        // Clearing the preferences wipes everything, so the active kvp and tariff version are read
        // first. They are written back after app data and the database are reset. If either was
        // absent, its default (-1 or "") is what gets written back.
        SharedPreferences prefs = FragmentRouter.context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
        int currKvp = prefs.getInt("ACTIVE_KVP", -1);
        String tarifStruktur = prefs.getString("TARIF_STRUKTUR_VERSION", "");

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        new DeviceIdentity(FragmentRouter.context).clearAppData();
        HandyTicketDatabase.getInstance(FragmentRouter.context).resetDatabase();

        editor = prefs.edit();
        editor.putString("TARIF_STRUKTUR_VERSION", tarifStruktur);
        editor.putInt("ACTIVE_KVP", currKvp);
        editor.commit();

        extConn.setResult(ExternalConnector.RESULT_OK);
      } catch (Exception e) {
        extConn.setResult(ExternalConnector.RESULT_ERROR);
      }
      return extConn;
    case ExternalConnector.FUNKTION_LOGIN:
      try {
        // Needs both a msisdn and a PIN. The uid is stored before the activation request, and
        // task.get() blocks until that request completes. An exception breaks out to the final
        // error result.
        if ((!TextUtils.isEmpty(extConn.getMsisdn())) && (!TextUtils.isEmpty(extConn.getPin()))) {
          HandyTicketDatabase.getInstance(FragmentRouter.context).setConfigItem("uid", extConn.getMsisdn());
          AsyncRequestTask task = new AsyncRequestTask(null, null, "generic.FreischaltenProzess");
          task.execute(new String[] { null, "nutzerFreischalten", extConn.getPin() });
          task.get();
          extConn.setResult(ExternalConnector.RESULT_OK);
          return extConn;
        }
        else {
          Log.e(logTag, "Msisdn or Pin may not be NULL");
          extConn.setResult(ExternalConnector.RESULT_ERROR);
          return extConn;
        }
      }
      catch (Exception e) {
        Log.e(logTag, "Unexpected error: ", e);
      }
      break;
    }

    // Reached for function codes not handled above and after a login exception.
    extConn.setResult(ExternalConnector.RESULT_ERROR);
    return extConn;
  }

  /**
   * The context is used only on the first call. setDataManager can swap the instance afterwards.
   */
  public static FareConfig getDataManager(Context context)
  {
    if (dataManager == null) {
      dataManager = FareConfig.getInstance(context);
    }
    return dataManager;
  }

  /**
   * Reads from the "HTD" preferences through the static context. Returns "" when the key is
   * absent.
   */
  public static String getPreference(String name) {
    SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
    return prefs.getString(name, "");
  }

  public static void setContext(Activity context) {
    FragmentRouter.context = context;
  }

  /**
   * Runs only when the second segment limit isn't 1. Builds a section from the shared ticket
   * selection and the authorization's limits, and stores it.
   */
  public static void saveTicket(Context context, Authorization auth)
  {
    if (auth.getSegmentLimits()[1] != 1)
    {
      ProfileRecord fav = getTicketSelection().toProfileRecord();
      SectionRecord section = new SectionRecord(auth.getKvpId(), fav.getDispName(), fav.getDescription(), fav.getXmlData(), auth.getSegmentLimits()[0], auth.getSegmentLimits()[1]);

      int updateResult = HandyTicketDatabase.getInstance(context).updateAbschnitte(section);
      Log.d(logTag, "Abschnitt in Datenbank-Ergebnis: " + updateResult);

      if (FareConfig.isValidCode(auth.getKvpId()))
      {
        Iterator i = FareConfig.getValidCodes().iterator();
        while (i.hasNext()) {
          int c = ((Integer)i.next()).intValue();

          fav.setKvpId(c);
          // replace the length-prefixed kvp id at the start of the xml data
          String xml = fav.getXmlData();
          // The XML data starts with a two-digit length, then the kvp id. For "03123rest" the
          // length is 3, so l=5 and "rest" remains. The new code is then prefixed again through
          // GlobalUtils.lengthPrefixed.
          int l = Integer.valueOf(xml.substring(0, 2)).intValue() + 2;
          xml = xml.substring(l);
          fav.setXmlData(GlobalUtils.lengthPrefixed(String.valueOf(c)) + xml);

          // The same section object is changed and stored again for each valid code.
          section.setKvpId(c);
          section.setXml(fav.getXmlData());

          HandyTicketDatabase.getInstance(context).updateAbschnitte(section);
        }

        Log.e(logTag, "### VRR - Mehrfahrtenkarten ###");
      }
    }
  }

  /**
   * Appends a fixed path to the bundle's targetUrl. A null bundle or an empty value keeps the
   * current URL.
   */
  public static void loadPortalUrl(Bundle b)
  {
    if (b != null)
    {
      String _url = b.getString("targetUrl");
      if (StringUtils.isNotEmpty(_url)) {
        String url = _url + "/portals/dataportal";
        setPortalUrl(url);
      }
    }
  }

  public static void setTicketSelection(TicketParams ticketSelection)
  {
    FragmentRouter.ticketSelection = ticketSelection;
  }

  public static void setDataManager(FareConfig dataManager)
  {
    FragmentRouter.dataManager = dataManager;
  }

  /**
   * After setTicketSelection(null), the next call here creates a fresh selection.
   */
  public static TicketParams getTicketSelection()
  {
    if (ticketSelection == null) {
      ticketSelection = new TicketParams();
    }
    return ticketSelection;
  }

  public static void setPortalUrl(String portalUrl)
  {
    FragmentRouter.portalUrl = portalUrl;
  }

  public static Drawable getBackground()
  {
    return background;
  }

  public static String getPortalUrl()
  {
    return portalUrl;
  }
}
