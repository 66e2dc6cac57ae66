package com.ixvatro.efa.ticketing.vbswebticketing.requests;

import android.net.Uri;
import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBSTicketingLoginRequest implements IHttpListener 
{	
	private final String LOG_TAG = "VBSTicketingLoginRequest";
	
	public static final String URL_CHECKUSER = "https://www.ticketshop.example/shop/checkUser.php";
	public static final int ERROR_OK = 0;
	public static final int ERROR_PARAMETER_WRONG = 1;
	public static final int ERROR_PARAMETER_MISSING = 2;
	
	/** 
	 * Interface for Listener to login request
	 * If any errors occur onFailure() is called <br />
	 * If login has been successful onSuccess() is called.
	 */
	public interface VBSTicketingLoginListener 
	{
		public void onSuccess();
		public void onFailure(int errorCode, String errorMsg);
	}
	
	private final String email;
	private final String password;
	
	private final VBSTicketingLoginListener listener;
	
	/**
	 * Create login request - interact via listener interface
	 */
	public VBSTicketingLoginRequest(String email, String password, VBSTicketingLoginListener listener)
	{
		this.email = email;
		this.password = password;
		this.listener = listener;
	}
	
	/**
	 * Generate postdata for login request
	 */
	private String getPostData()
	{
		String re = "";
		
		if (email != null)
		{
			// Values are percent-encoded with Uri.encode and joined by '&'; null fields are
			// omitted, so two null fields yield an empty body.
			re+="Kunde=";
			re+=Uri.encode(email);
			re+="&";
		}
		
		if (password != null)
		{
			re+="Passwort=";
			re+=Uri.encode(password);
			re+="&";
		}
		
		// remove last "&"
		if (re.endsWith("&"))
		{
			// Drops only the single trailing separator, e.g. "Kunde=x&Passwort=y&" becomes
			// "Kunde=x&Passwort=y".
			re = re.substring(0, re.length()-1);
		}
		
		return re;
	}
	
	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// parse the response
		VBSTicketingLoginResponseHandler rh = new VBSTicketingLoginResponseHandler();
		try
		{
			String response = request.getResponseAsString();
			MDVLogger.d(LOG_TAG, "parsing response " + response);
			Xml.parse(response, rh);
			// Example: LoginSuccessful "1" with ErrorCode 1 leads to onFailure(1, ErrorText);
			// LoginSuccessful "0" with no ErrorCode leads to onFailure(0, null).
			if (rh.isLoginSuccessful())
			{
				if (listener != null)
					listener.onSuccess();
			} else {
				if (listener != null)
					listener.onFailure(rh.getErrorCode(), rh.getErrorText());
			}
		}  
		catch (IOException ex)
		{
			ex.printStackTrace();
		} 
		catch (SAXException ex) 
		{
			ex.printStackTrace();
			if (listener != null)
			{
				// Reported when Xml.parse cannot parse the reply.
				listener.onFailure(HttpRequest.ERROR_PARSING, "Parsing error!");
			}
		}
	}
	
	/**
	 * Handles SAX-Events for parsing of XML-Response from server
	 */
	class VBSTicketingLoginResponseHandler extends DefaultHandler 
	{
		
		/**
		 * Cleared on each start tag, so at an end tag it holds only the text received since then.
		 */
		private String currentText = "";
		private int errorCode;
		private String errorText;
		private boolean isLoginSuccessful;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// One element's text may arrive in several calls, so the chunks are concatenated.
			currentText += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// set data for current element
			if (qName.equalsIgnoreCase("ErrorCode")) 
			{
				errorCode = Integer.parseInt(currentText);
			} else if (qName.equalsIgnoreCase("ErrorText"))
			{
				errorText = currentText;
			} else if (qName.equalsIgnoreCase("LoginSuccessful"))
			{
				// The comparison is exact and untrimmed, so " 1" or "true" both count as not
				// logged in.
				isLoginSuccessful = currentText.equals("1");
			}
			
		}

		public int getErrorCode()
		{
			return errorCode;
		}
		
		public String getErrorText()
		{
			return errorText;
		}
		
		public boolean isLoginSuccessful()
		{
			// errorCode stays 0 when no ErrorCode element was present, and the flag alone then
			// decides.
			return (isLoginSuccessful && getErrorCode() == ERROR_OK);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// clear current text for current element
			currentText = "";
		} 
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		if (listener != null)
		{
			// The request's return code is forwarded as the error code.
			listener.onFailure(request.getReturnCode(), "Login failed! Request aborted!");
		}
	}
	
	/**
	 * start login request. 
	 */
	public void start()
	{
		MDVLogger.d(LOG_TAG, "Sending post request to " + URL_CHECKUSER);
		HttpPostRequest request = new HttpPostRequest(URL_CHECKUSER, getPostData(), this);
		request.start();
	}
}
