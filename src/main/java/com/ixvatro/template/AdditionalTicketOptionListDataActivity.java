/*
 * Lets the user pick one value for an additional ticket option and returns it to the caller as an
 * activity result. onCreate builds one of two list views, depending on whether the intent asks for
 * a complex search, and pairs it with a matching loader listener before asking the ticketing
 * manager for the option's data. Loader callbacks switch to the UI thread, find the list by its
 * generated id, fill it and replace the waiting view with it. Tapping an item closes the activity
 * with RESULT_OK; a search request starts a new loader that supersedes the previous one.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AdditionalTicketOptionListDataActivity extends Activity implements OdvInputSeparatedFieldsListview.OdvInputListViewListener {

	@Deprecated
	public static final String INTENT_KEY_FILE_NAME = "file_name";
	public static final String INTENT_KEY_TICKET_OPTION_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionIndex";
	protected static final String INTENT_KEY_TICKET_OPTION_TITLE_RESID = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionTitleResId";
	public static final String INTENT_RESULT_KEY_SELECTED_ITEM = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.Result";
	public static final String INTENT_RESULT_KEY_SELECTED_ITEM_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ResultIndex";
	public static final String INTENT_RESULT_KEY_ERROR_MESSAGE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorMessage";
	public static final String INTENT_RESULT_KEY_ERROR_CODE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorCode";

	/**
	 * Custom result code, distinct from RESULT_OK and RESULT_CANCELED, that callers check to read
	 * the error extras.
	 */
	public static final int RESULT_ERROR = 121;
	protected static final String INTENT_KEY_TICKET_TITLE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketTitle";
	/**
	 * Only the presence of this key matters; its value is never read.
	 */
	public static final String INTENT_KEY_COMPLEX_SEARCH = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.KeyComplexSearch";

	ITicketingManager ticketingManager = TicketingManager.getInstance();

	/**
	 * Id assigned to the list view in onCreate; the loader callbacks look the view up with it and
	 * cast it to the type chosen there.
	 */
	private int listViewId = -1;
	/**
	 * Current loader; callbacks compare themselves with this field so that results from superseded
	 * loaders are dropped.
	 */
	private GenericCollectionLoaderListener loader;
	private int ticketOptionIndex;

	protected void listItemSelected(String item, int indexInData)
	{

		// A null item is sent back as an empty string, so callers always receive a non-null
		// result.
		if (item == null) {
			item = "";
		}
		Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM, item);
		intent.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM_INDEX, indexInData);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_ticketoptions_datainput);

		View rootView = findViewById(R.id.root_container);
		ActionBarController actionBarController = new ActionBarController(rootView, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		actionBarController.setText(actionBarController.getText() + " - " + getString(R.string.ticket_purchase));

		// The waiting view stays up until a loader callback calls showListView, or for good if no
		// option index is supplied.
		showWaitingView();

		Bundle bundle = this.getIntent().getExtras();

		LinearLayout listContainer = (LinearLayout)this.findViewById(R.id.listContainer);

		// The view type and loader type chosen here must match, since each loader's callback casts
		// the view found by listViewId to its own list type.
		if (bundle != null && bundle.containsKey(INTENT_KEY_COMPLEX_SEARCH)) {
			OdvInputSeparatedFieldsListview listView = new OdvInputSeparatedFieldsListview(this);
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);
			listView.setListener(this);
			listContainer.addView(listView);

			loader = new ComplexSearchLoaderListener();
		} else {
			SearchableListView listView = new SearchableListView(this);
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);
			listContainer.addView(listView);

			listView.setListener(new SearchableListView.SearchableListViewListener() {
				@Override
				public void onListItemClicked(String item, int indexInData) {
					listItemSelected(item, indexInData);
				}
			});

			loader = new NoSearchLoaderListener();
		}

		// Loading starts only when an option index is given; the initial request passes a null
		// search query.
		if (bundle != null && bundle.containsKey(INTENT_KEY_TICKET_OPTION_INDEX)) {
			this.ticketOptionIndex = bundle.getInt(INTENT_KEY_TICKET_OPTION_INDEX);
			ticketingManager.loadDataForTicketOption(getApplicationContext(), this.ticketOptionIndex, loader, null);

			// A missing title extra yields null, which string concatenation renders as the text
			// "null".
			String ticketTitle = bundle.getString(INTENT_KEY_TICKET_TITLE);
			// If the title resource id is missing, only the ticket title is shown.
			String ticketOptionTitle = bundle.containsKey(INTENT_KEY_TICKET_OPTION_TITLE_RESID)
					? " - " + getString(bundle.getInt(INTENT_KEY_TICKET_OPTION_TITLE_RESID)) : "";

			TextView title = (TextView) this.findViewById(R.id.title);
			title.setText(ticketTitle + ticketOptionTitle);
		}

	}

	@Override
	public void onOdvInputListItemClicked(View view, String item, int indexInData) {
		listItemSelected(item, indexInData);
	}

	@Override
	public void onOdvInputSearchButtonClicked(View view, Map<String, String> searchQuery) {
		showWaitingView();

		// A fresh loader replaces the field, so any earlier request that finishes later fails the
		// equals check and is ignored.
		this.loader = new ComplexSearchLoaderListener();
		ticketingManager.loadDataForTicketOption(getApplicationContext(), ticketOptionIndex, loader, searchQuery);
	}

	protected void showListView()
	{
		View truncatedListWaitingView = findViewById(R.id.waitingView);
		truncatedListWaitingView.setVisibility(View.GONE);
		View truncatedListContainer = this.findViewById(R.id.listContainer);
		truncatedListContainer.setVisibility(View.VISIBLE);
	}


	protected void showError()
	{
		// TODO: implement
	}

	protected void showWaitingView()
	{
		View truncatedListWaitingView = findViewById(R.id.waitingView);
		truncatedListWaitingView.setVisibility(View.VISIBLE);
		View truncatedListContainer = this.findViewById(R.id.listContainer);
		truncatedListContainer.setVisibility(View.GONE);
	}


	class NoSearchLoaderListener extends GenericCollectionLoaderListener {
		@Override
		public void onCollectionLoadingFailed(final Exception ex, final String error, final int errorCode) {
			// Loader callbacks may arrive off the UI thread, so each hops to it before touching
			// views or finishing.
			AdditionalTicketOptionListDataActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent data = new Intent();
					data.putExtra(INTENT_RESULT_KEY_ERROR_MESSAGE, error);
					data.putExtra(INTENT_RESULT_KEY_ERROR_CODE, errorCode);
					// Any failure of the plain list ends the activity, passing the error text and
					// code back with RESULT_ERROR.
					setResult(RESULT_ERROR, data);
					finish();
				}
			});
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> data) {

			// only the most recently started loader may update the list
			if(AdditionalTicketOptionListDataActivity.this.loader.equals(this))
			{
				AdditionalTicketOptionListDataActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SearchableListView listView = (SearchableListView) findViewById(listViewId);
						// The unchecked cast assumes the loader delivers a List of strings.
						listView.setData((List<String>) data);

						showListView();
					}
				});
			}

		}
	}

	/**
	 * Used for the complex-search view; unlike the plain loader, errors keep the activity open so
	 * the user can search again.
	 */
	class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {

		/**
		 * A failed search leaves the activity open and reports the error as a toast; with a null
		 * error the list is shown without a toast.
		 */
		@Override
		public void onCollectionLoadingFailed(final Exception ex, final String error, final int errorCode) {

			// A failure from a superseded search is dropped so it cannot hide results of the newer
			// request.
			if(AdditionalTicketOptionListDataActivity.this.loader.equals(this))
			{
				AdditionalTicketOptionListDataActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showListView();
						if (error != null) {
							Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> data) {

			if(AdditionalTicketOptionListDataActivity.this.loader.equals(this))
			{
				AdditionalTicketOptionListDataActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cast succeeds only because this loader is created solely alongside the
						// complex-search view.
						OdvInputSeparatedFieldsListview listView = (OdvInputSeparatedFieldsListview) findViewById(listViewId);
						listView.setData((List<String>) data);

						showListView();
					}
				});
			}
		}
	}

}
