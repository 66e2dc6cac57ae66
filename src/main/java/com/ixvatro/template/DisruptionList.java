package com.ixvatro.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.ReportAbuseMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class DisruptionList extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or Android throws; the screen
		// uses its own ActionBarController instead of the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.disruption_list);

		headerIcon = (ImageView) findViewById(R.id.line_disruption_list_mot_icon);
		headerText = (TextView) findViewById(R.id.line_disruption_list_header);
		content = (LinearLayout) findViewById(R.id.line_disruption_list_content);

		View parent = findViewById(R.id.line_disruption_list_root);
		setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
				R.id.action_bar_action_container));

		// The button is created and given a click handler here, but onCreate does not add it to a
		// layout.
		createDisruptionMessage = new ImageButton(getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CreateDisruptionReport.class);
				startActivity(intent);
			}
		});

		// Analytics starts only when a non-empty tracking id is configured; onDestroy stops it
		// again.
		String ua = AppConfig.getInstance().GoogleAnalytics_UA;
		if (ua != null && ua.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(ua, getApplication());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The state is set again on every resume, so it is current again when the user comes back
		// from another screen.
		StateManager.getInstance().changeToState(STATE_DISRUPTIONS_LIST);

		boolean updateDisruptions = true;
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
		// A location fix is waited for only when there are reports to show and the current
		// position has no valid coordinates. Otherwise the page is built at once. If the position
		// is still invalid, calculateDistanceToReportLocation returns 0, so vote links are still
		// shown.
		if (!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() && reports != null && reports.size() > 0) {
			showProgressDialog(I18n.get("PleaseWait"), null);
			updateDisruptions = false;
			// The flag records that a fix is still awaited, so onUpdatesStopped rebuilds the page
			// only if no position arrived first.
			isPositioningStarted = true;

			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				@Override
				public void onNewCurrentOdv(Odv odv) {
					isPositioningStarted = false;
					hideProgressDialog();
					// With a new position the page is built with the distance check, so vote links
					// appear only for reports within range.
					updateNotesFromGlobal(true);
				}

				@Override
				public void onUpdatesStopped() {
					if (isPositioningStarted) {
						hideProgressDialog();
						// The updates stopped without a fix, so the page is built with
						// updateDistanceToReports false, which leaves out every vote link.
						updateNotesFromGlobal(false);
					}
				}
			}, 10000);
		}

		if (updateDisruptions) {
			updateNotesFromGlobal(true);
		}

		// The keyboard is kept hidden; the page has no input fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public ActionBarController getActionBarController() {
		return actionBar;
	}

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Any exception from dismiss is caught and ignored, so hiding never breaks the caller. The
	 * field still points to the dismissed dialog.
	 */
	protected void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized, and it hides the previous dialog first, so only one dialog is referenced at a
	 * time. The dialog can be cancelled only when a cancel listener is given.
	 */
	public synchronized void showProgressDialog(String message, DialogInterface.OnCancelListener onCancelListener) {
		hideProgressDialog();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);

		if (onCancelListener != null) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(onCancelListener);
		}

		progressDialog.show();
	}

	/**
	 * Builds the whole page as one HTML string in this order: reports, booking info, then notes.
	 * updateDistanceToReports controls whether vote links can appear. If no line is selected, the
	 * activity just finishes.
	 */
	protected void updateNotesFromGlobal(final boolean updateDistanceToReports) {
		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		if (line == null) {
			finish();
		} else {
			Bitmap icon = ImageHelper.getLineIcon(getApplicationContext(), line.getName(), null, line.getMotType());
			if (icon != null) {
				headerIcon.setImageBitmap(icon);
			} else {
				// If there is no icon, the view is hidden, so the header text is not indented by
				// an empty image.
				headerIcon.setVisibility(View.GONE);
			}
			headerText.setText(line.getName());

			String html = "";
			// The dir attribute sets the text direction of the page when the layout is
			// right-to-left.
			if (AppConfig.getInstance().Layout_RTL) {
				html = "<html dir=\"RTL\">";
			} else {
				html = "<html>";
			}
			html += "<body>";

			@SuppressWarnings("unchecked")
			ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("SelectedReports");

			if (reports != null) {

				for (Report report : reports) {
					html += "<p>";
					ArrayList<Odv> stops = report.getReferencedStops();
					// A report is shown only if it has at least one referenced stop and one
					// referenced line. Only the first of each is used, and a report missing either
					// produces only an empty paragraph start.
					if (stops.size() != 0) {
						Odv stop = stops.get(0);

						ArrayList<Line> lines = report.getReferencedLines();
						if (lines.size() != 0) {
							Line showLineRef = lines.get(0);

							html += "<span>";
							// Liability is cut to an int and drawn as filled stars, then padded
							// with empty stars up to five. For example, 3.7 gives 3 filled and 2
							// empty stars; a value of 5 or more gives no empty stars.
							int liability = (int) report.getLiability();
							for (int i = 0; i < liability; i++) {
								html += "<img src=\"file:///android_res/drawable/star_filled.png\" />";
							}
							for (int i = liability; i < 5; i++) {
								html += "<img src=\"file:///android_res/drawable/star_empty.png\" alt=\"O\" />";
							}
							html += "</span";

							html += "<b>" + fixEncodingWorkaround(I18n.get("CommunityDisruptions.ReportHeader")) + "</b><br>";
							html += fixEncodingWorkaround(I18n.get("CommunityDisruptions.NearStop")) + " ";
							html += fixEncodingWorkaround(TextUtils.htmlEncode(stop.getName())) + " ";
							html += fixEncodingWorkaround(I18n.get("towards")) + " ";
							html += fixEncodingWorkaround(TextUtils.htmlEncode(showLineRef.getDirection())) + " ";
							// The report content is not shown directly: it forms the last part of
							// a translation key with the CommunityDisruptions prefix.
							html += fixEncodingWorkaround(I18n.get("CommunityDisruptions." + report.getContent())) + "<br><br>";

							if (report.getReferencedNote() != null) {
								// the note is written by other users, so it is escaped before it goes into the page
								html += fixEncodingWorkaround(I18n.get("CommunityDisruptions.UserLeftANote") + "<br>"
										+ TextUtils.htmlEncode(report.getReferencedNote().toString())) + "<br><br>";
							}

							// Rating and abuse links are never offered on the user's own report; a
							// short label is shown instead.
							if (report.isCreator()) {
								html += "<font size=\"-1\"><span>" + I18n.get("CommunityDisruptions.ReportIsCreatedByYou") + "</span></font> ";
							} else {
								// Both branches offer the same links, in mirrored order. RTL gives
								// abuse, incorrect, correct, then the prompt; LTR gives the
								// prompt, correct, incorrect, then abuse.
								if (AppConfig.getInstance().Layout_RTL) {

									if (report.getReferencedNote() != null) {
										// The URL format is scheme, report id, then "?" and the
										// vote value (empty for abuse). DisruptionWebClient parses
										// it by the position of "?".
										html += "<a href=\"reportabuse://" + report.getId() + "?\">"
												+ I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
										html += " | ";
									}

									if (updateDistanceToReports) {
										if (calculateDistanceToReportLocation(report) < 500) {
											html += "<a href=\"vote://" + report.getId() + "?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect")
													+ "</a></span>";
											html += " | ";
											html += "<span><a href=\"vote://" + report.getId() + "?correct\">" + I18n.get("CommunityDisruptions.Correct")
													+ "</a>";
											html += "<font dir=\"LTR\" size=\"-1\"><span>" + I18n.get("CommunityDisruptions.RateThisReport") + "</span></font> ";
										}
									}

								} else {

									if (updateDistanceToReports) {
										if (calculateDistanceToReportLocation(report) < 500) {
											html += "<font size=\"-1\"><span>" + I18n.get("CommunityDisruptions.RateThisReport") + "</span></font> ";
											html += "<span><a href=\"vote://" + report.getId() + "?correct\">" + I18n.get("CommunityDisruptions.Correct")
													+ "</a>";
											html += " | ";
											html += "<a href=\"vote://" + report.getId() + "?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect")
													+ "</a></span>";
										}
									}

									if (report.getReferencedNote() != null) {
										html += " | ";
										html += "<a href=\"reportabuse://" + report.getId() + "?\">"
												+ I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
									}
								}

								html += "</p>";
							}

							html += "<hr size=\"1\">";
						}
					}
				}

			}

			// Booking info is added whenever it is set, whether or not there are reports.
			BookingInfo bookingInfo = (BookingInfo) GlobalDataManager.getInstance().getGlobalValue("SelectedBookingInfo");
			if (bookingInfo != null) {
				html += "<p>";

				html += "<b>" + fixEncodingWorkaround(I18n.get("BookingRequired")) + "</b><br>";
				html += "<a href=\"" + TextUtils.htmlEncode(bookingInfo.getBookingLink()) + "\">" + I18n.get("BookingLink") + "</a>";

				html += "</p>";

				html += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
			}

			@SuppressWarnings("unchecked")
			ArrayList<Note> disruptions = (ArrayList<Note>) GlobalDataManager.getInstance().getGlobalValue("SelectedDisruptions");
			if (disruptions != null) {
				// First the notes are sorted ascending by priority level. Two notes where either
				// priority is null compare as equal.
				Collections.sort(disruptions, new Comparator<Note>() {
					public int compare(Note arg0, Note arg1) {
						if (arg0.getPriority() != null && arg1.getPriority() != null) {
							if (Note.getPriorityLevel(arg0.getPriority()) < Note.getPriorityLevel(arg1.getPriority())) {
								return -1;
							} else if (Note.getPriorityLevel(arg0.getPriority()) > Note.getPriorityLevel(arg1.getPriority())) {
								return 1;
							}
						}
						return 0;
					}
				});

				// Insertion then builds a descending list, with a null priority treated as
				// "normal". A note goes before the first entry with a lower level, so notes of
				// equal level keep their order. Example with levels 1, 2, 3 after the sort: [1],
				// then [2,1], then [3,2,1].
				ArrayList<Note> sortedDisruptions = new ArrayList<Note>();
				for (Note note : disruptions) {
					boolean isInserted = false;
					for (int i = 0; i < sortedDisruptions.size(); i++) {
						if (Note.getPriorityLevel(sortedDisruptions.get(i).getPriority() == null ? "normal" : sortedDisruptions.get(i).getPriority()) < Note.getPriorityLevel(note.getPriority() == null ? "normal" : note.getPriority())) {
							sortedDisruptions.add(i, note);
							isInserted = true;
							break;
						}
					}
					if (!isInserted)
						sortedDisruptions.add(note);
				}

				for (Note note : sortedDisruptions) {
					// Html.fromHtml removes markup from the header, which is then encoded again
					// below. A header longer than 100 characters is cut to 97 plus "(...)", for
					// 102 in all, but only when there is body text to show the rest.
					String header = Html.fromHtml(note.getHeader()).toString();
					if (header.length() > 100 && note.getText() != null && note.getText().length() > 0) {
						header = header.substring(0, 97) + "(...)";
					}

					html += "<p>";

					// The header is left out when it equals the text, so the same content does not
					// appear twice.
					if (!note.getHeader().equals(note.getText())) {
						html += "<b>" + fixEncodingWorkaround(TextUtils.htmlEncode(header)) + "</b><br>";
					}
					html += fixEncodingWorkaround(note.getText());

					// A reference link counts only if the config flag is set and the link is
					// longer than three characters. The same test is repeated inside the block to
					// choose which list items to write.
					boolean showReferenceLink = AppConfig.getInstance().Disruptions_ShowReferenceLinks && note.getReferenceLink() != null
							&& note.getReferenceLink().length() > 3;
					if (showReferenceLink || note.getLinks().size() > 0) {
						html += "<p>" + I18n.get("More") + "<br/><ul " + I18n.get("DisruptionListStyle") + ">";

						if (AppConfig.getInstance().Disruptions_ShowReferenceLinks && note.getReferenceLink() != null
								&& note.getReferenceLink().length() > 3) {
							// The encoded link is used both as the href and as the visible text.
							String referenceLink = TextUtils.htmlEncode(note.getReferenceLink());
							html += "<li><a href=\"" + referenceLink + "\">" + referenceLink + "</a></li>";
						}

						if (note.getLinks().size() > 0) {
							for (Link link : note.getLinks()) {
								String label = link.getLabel();
								html += "<li><a href=\"" + TextUtils.htmlEncode(link.getUrl()) + "\">" + TextUtils.htmlEncode(label) + "</a></li>";
							}
						}
						html += "</ul></p>";
					}

					html += "</p>";

					html += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
				}
			}

			html += "</body></html>";

			final String finalHtml = html;
			// The WebView is created and attached inside runOnUiThread, because this method is
			// also called from the location listener callbacks.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String efaKey = ProfileManager.getInstance().getActiveEfaKey();
					String datatypeXMLEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
					String encoding = datatypeXMLEncoding;
					// A null or "utf_8" setting gives UTF-8 and "iso_8859_1" gives ISO-8859-1. Any
					// other value is passed to loadDataWithBaseURL exactly as configured.
					if (datatypeXMLEncoding == null || datatypeXMLEncoding.equalsIgnoreCase("utf_8")) {
						encoding = HTMLENCODING_UTF8;
					} else if (datatypeXMLEncoding.equalsIgnoreCase("iso_8859_1")) {
						encoding = HTMLENCODING_ISO88591;
					}

					// Old views are removed first, so each rebuild replaces the previous WebView
					// instead of stacking a new one under it.
					content.removeAllViews();

					WebView wv = new WebView(getApplicationContext());
					// The custom client handles every link tap, so links never load inside this
					// WebView.
					wv.setWebViewClient(new DisruptionWebClient());
					wv.loadDataWithBaseURL("fake://hostname.com", finalHtml, "text/html", encoding, "");
					wv.requestLayout();
					wv.postInvalidate();
					content.addView(wv);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
				}

			});
		}
	}

	/**
	 * Every URL returns true, so the WebView itself never navigates. Vote and abuse links do
	 * nothing if the user has no community id. If parsing the id fails, the exception is caught,
	 * no JSON is built and nothing is sent.
	 */
	private class DisruptionWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("vote:")) {
				final String userId = ProfileManager.getInstance().getMobileCommunityID();
				if (userId != null) {
					final String id = url.substring("vote://".length(), url.indexOf("?"));
					String vote = url.substring(url.indexOf("?") + 1);

					JSONObject reportJson = null;

					if (vote.equals("correct")) {
						try {
							// A correct vote is sent as rating 1.0 and an incorrect vote as 0.0.
							reportJson = CreateRatingMessage.createJson(1.0f, "", Integer.parseInt(id), userId, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (vote.equals("incorrect")) {
						try {
							reportJson = CreateRatingMessage.createJson(0.0f, "", Integer.parseInt(id), userId, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (reportJson != null) {
						String ratingUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createRating/";
						HttpPostRequest.request(ratingUrl, reportJson.toString().getBytes(), new IHttpListener() {
							public void onContentUpdate(HttpRequest request) {
							}

							public void onResponseReceived(HttpRequest request) {
								try {
									CreateRatingResponse response = CreateRatingMessage.parseResponse(request.getInputStream());
									// Error code 0 gives the rating-sent message and 23 gives the
									// rating-updated message. Any other code shows no toast. Only
									// an IOException while parsing the response shows the failure
									// toast.
									if (response.getErrorCode() == 0) {
										showToast(I18n.get("CommunityDisruptions.RatingSent"));
									}
									if (response.getErrorCode() == 23) {
										showToast(I18n.get("CommunityDisruptions.RatingUpdated"));
									}
								} catch (IOException ex) {
									ex.printStackTrace();
									showToast(I18n.get("CommunityDisruptions.RatingFailed"));
								}
							}

							public void onAborted(HttpRequest request) {
								showToast(I18n.get("CommunityDisruptions.RatingFailed"));
							}

							// The listener may be called off the UI thread, so each toast is
							// posted through runOnUiThread.
							protected void showToast(final String text) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(DisruptionList.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});

						// The thanks toast is shown as soon as the request is issued, before any
						// response arrives, so it can come before a failure toast.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} else if (url.startsWith("reportabuse:")) {
				final String userId = ProfileManager.getInstance().getMobileCommunityID();
				if (userId != null) {
					final String id = url.substring("reportabuse://".length(), url.indexOf("?"));

					JSONObject reportJson = null;

					try {
						reportJson = ReportAbuseMessage.createJson(userId, Integer.parseInt(id));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (reportJson != null) {
						String reportUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/reportAbuse/";
						HttpPostRequest.request(reportUrl, reportJson.toString().getBytes(), new IHttpListener() {
							public void onContentUpdate(HttpRequest request) {
							}

							public void onResponseReceived(HttpRequest request) {
								try {
									ReportAbuseResponse response = ReportAbuseMessage.parseResponse(request.getInputStream());
									// Only error code 0 gives a success toast; other codes show
									// nothing.
									if (response.getErrorCode() == 0) {
										showToast(I18n.get("CommunityDisruptions.AbuseReported"));
									}
								} catch (IOException ex) {
									ex.printStackTrace();
									showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed"));
								}
							}

							public void onAborted(HttpRequest request) {
								showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed"));
							}

							protected void showToast(final String text) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(DisruptionList.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} else {
				// Any other link, such as booking, reference or note links, is handed to whatever
				// app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}

			return true;
		}
	}

	/**
	 * Returns the distance from the report's first stop to the current position. It returns 0 when
	 * the position is null or invalid, or when the report has no stops, so such reports pass the
	 * caller's range test of under 500.
	 */
	private int calculateDistanceToReportLocation(Report report) {
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		if (currentOdv != null && currentOdv.hasValidCoordinates()) {
			ArrayList<Odv> stops = report.getReferencedStops();
			if (stops.size() > 0) {
				Odv stop = stops.get(0);
				return stop.distanceTo(currentOdv);
			}
		}
		return 0;
	}

	/**
	 * Replaces a fixed set of characters with numeric HTML character references, so they show the
	 * same whatever encoding is chosen for the page. Text without them is returned unchanged.
	 */
	protected String fixEncodingWorkaround(String str) {
		str = str.replace("ä", "&#228;");
		str = str.replace("ö", "&#246;");
		str = str.replace("ü", "&#252;");
		str = str.replace("Ä", "&#196;");
		str = str.replace("Ö", "&#214;");
		str = str.replace("Ü", "&#220;");
		str = str.replace("ß", "&#223;");
		str = str.replace("\u0080", "&#8364;");

		return str;
	}

	public static final String HTMLENCODING_ISO88591 = "ISO-8859-1";
	public static final String HTMLENCODING_UTF8 = "UTF-8";

	private static final String STATE_DISRUPTIONS_LIST = "Disruptions.List";

	private ImageButton createDisruptionMessage;
	private ActionBarController actionBar;
	private ImageView headerIcon;
	private TextView headerText;
	private LinearLayout content;
	private ProgressDialog progressDialog;

	/**
	 * Set while onResume waits for a fix and cleared when a new position arrives, so a later
	 * onUpdatesStopped does not rebuild the page a second time.
	 */
	protected boolean isPositioningStarted = false;
}
