/*
 * Posts a form body to a URL on a background thread, then parses the XML reply on the UI thread to
 * decide whether the owning credit-card fragment may continue the payment. doInBackground hands
 * both parameters to postRequest, and its result string goes through onPostExecute to
 * handleResponse. An empty reply is replaced by an error document holding the timeout message, so
 * the parser always gets XML. A non-empty error attribute shows an error dialog. Otherwise the
 * direktPaymentResponse is stored on the owner, and response code 3 triggers payWithoutAuth.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import org.w3c.dom.Element;

class AuthRequestTask extends AsyncTask<String, Integer, String> {

    final CreditCardFragment owner;

    AuthRequestTask(CreditCardFragment owner) {
        super();
        this.owner = owner;
    }

    protected String postRequest(String... params) {
        Log.e("DirektKaufKKDaten", "### do request...");
        // params[0] is the URL and params[1] the body, in the order AuthRequestRunnable passes
        // them to execute.
        String result = HttpHelper.postRequest(params[0], params[1]);
        Log.e("DirektKaufKKDaten", "### request done...");
        return result;
    }

    protected void handleResponse(String result) {
        Log.e("DirektKaufKKDaten", "### " + result);

        if (!StringUtils.isNotEmpty(result)) {
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" + FragmentRouter.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
        }

        Element mServiceResponse = XmlParser.parse(result);
        String error = mServiceResponse.getAttribute("error");
        if (StringUtils.isNotEmpty(error)) {
            owner.showErrorDialog(error, "Fehler beim Versuch die Autorisierung durchzuführen.");
        } else {
            Element processes = (Element) mServiceResponse.getElementsByTagName("processes").item(0);
            Element process = (Element) processes.getElementsByTagName("process").item(0);
            Element direktPaymentResponse = (Element) process.getElementsByTagName("direktPaymentResponse").item(0);
            owner.directPaymentResult = new DirectPaymentResponse(direktPaymentResponse);

            if (owner.directPaymentResult.getResponseCode() == 3) {
                owner.payWithoutAuth();
            } else {
                owner.showErrorDialog(error, "Nicht authorisiert!");
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return postRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
