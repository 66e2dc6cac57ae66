/*
 * Static factories build blue-styled dialogs as HtdDialog instances: messages, progress spinners,
 * confirmations, PIN entry, AGB acceptance, date/time pickers and list-style context menus. Most
 * message variants go through buildMessageDialog, which picks a layout by message length via
 * createBaseDialog and sets the text, icons and buttons. It can also drop the dialog entirely when
 * a stored "don't show again" preference is set. Button clicks reach the dialog's own onClick,
 * which turns positive/negative/neutral views into DialogInterface.OnClickListener calls and then
 * dismisses while autoDismiss is true. Checkbox state is copied into fields by onCheckedChanged
 * and read through isShowAgain and isAgbAccepted. The date-picker and context-menu factories
 * return unshown dialogs, and helper listeners take over their clicks.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The dialog is its own click and checked-change listener, so every button and checkbox wired by
 * the factories reports back into the same instance's fields.
 */
public class HtdDialog extends Dialog implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Preference key that showInfoOnceDialog passes as showAgainID and that
	 * InfoDialogClickListener sets to true when the user opts out.
	 */
	public final static String SHOW_AGAIN = "DO_NOT_SHOW_VBA_SOFORT";

	/**
	 * True once the opt-out checkbox is ticked; isShowAgain returns the inverse.
	 */
	private boolean furtherChecked = false; // checkbox
	/**
	 * Copy of agbCheckBox's checked state, kept current by onCheckedChanged.
	 */
	private boolean agbAccepted = false;
	/**
	 * The three PIN fields are assigned only by the PIN factories; in every other dialog they stay
	 * null.
	 */
	private EditText oldPinField;
	private EditText newPinField;
	private EditText confirmPinField;
	private CheckBox furtherCheckBox;
	/**
	 * Package-private so AgbCheckBoxClickListener can read its state.
	 */
	CheckBox agbCheckBox;
	/**
	 * Package-private so AgbCheckBoxClickListener can enable it; onClick matches clicked views
	 * against it by identity.
	 */
	Button positiveButton;
	private Button negativeButton;

	private Button neutralButton;
	/**
	 * Receives BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL from onClick; while null, a
	 * click only dismisses, and only if autoDismiss is set.
	 */
	private OnClickListener buttonListener;

	/**
	 * Read by IndexedItemClickListener and StringItemClickListener without a null check, so a
	 * context menu needs a non-null listener before any row is tapped.
	 */
	DialogListener contextMenuCallback;
	private DatePickedListener dateCallback;

	/**
	 * Dialog automatisch schließen
	 */
	public boolean autoDismiss = true;

	public HtdDialog(Context context) {
		super(context);
		this.autoDismiss = true;
	}

	/**
	 * May return null; see showProgress.
	 */
	public static Dialog createWorkingDialog(Context con) {
		return showProgress(con, con.getString(R.string.msg_Working));
	}

	/**
	 * Resolves the title resource, then delegates, so the result has at most a positive button
	 * plus the default Cancel when cancel is true.
	 */
	public static Dialog showTitledMessage(Context con, int titleId,
			String message, int iconId, int btnId,
			OnClickListener buttonListener, boolean cancel) {
		String title = con.getString(titleId);
		return showSimpleMessage(con, title, message, iconId, btnId,
				buttonListener, cancel);
	}

	/**
	 * Same as showTitledMessage, with the icon fixed to the platform info drawable.
	 */
	public static Dialog showTitledMessageNoNeutral(Context con, int titleId,
			String message, int btnId, OnClickListener buttonListener,
			boolean cancel) {
		return showTitledMessage(con, titleId, message,
				android.R.drawable.ic_dialog_info, btnId, buttonListener, cancel);
	}

	/**
	 * Start a progress dialog similar to the update progress dialog
	 * 
	 * @param con
	 *            application context
	 * @param message
	 *            the text shown in the dialog
	 * @return the progress dialog
	 */
	private static Dialog showProgress(Context con, String message) {

		// No dialog is built when HTDActivity.startedNormally is false, and null is returned;
		// callers must check before dismissing.
		final Dialog dialog = HTDActivity.startedNormally ? createBaseDialog(
				con, con.getString(R.string.msg_BitteWarten),
				R.layout.htd_progress_dialog_blue) : null;

		if (dialog != null) {
			// Not cancelable, so only the caller's dismiss closes it.
			dialog.setCancelable(false);

			final TextView msgTextView = (TextView) dialog
					.findViewById(R.id.htd_progress_dialog_text);
			msgTextView.setText(message);

			// Add animation to loading image
			final ImageView graview = (ImageView) dialog
					.findViewById(R.id.htd_progress_dialog_image);
			Animation animation = AnimationUtils.loadAnimation(con,
					R.anim.htd_progress_dialog_animation);
			graview.startAnimation(animation);

			dialog.show();
		}

		return dialog;
	}

	/**
	 * Unlike showSimpleMessage, btnId2 labels the negative button, but only when cancel is true;
	 * without cancel the negative button is hidden regardless.
	 */
	public static Dialog showMessageDialog(Context context, String title,
			String message, int iconId, int btnId, int btnId2,
			OnClickListener buttonListener, boolean cancel) {
		HtdDialog dialog = createMessageDialog(context, title, message, iconId,
				btnId, btnId2, buttonListener, cancel);

		dialog.show();

		return dialog;
	}

	/**
	 * Show a dialog. Works somehow similar to the AlertDialog. The dialogs are
	 * implemented in blue. If there are enough characters in the message the
	 * layout will change to scroller design. This design will allow to slide up
	 * and down for long texts.
	 * 
	 * @param con
	 *            application context
	 * @param title
	 *            the title
	 * @param message
	 *            the message shown in the dialog
	 * @param iconId
	 *            the icon to show (if <= 0 no icon)
	 * @param btnId
	 *            the positive button which should be shown in the dialog (if <=0
	 *            no positive button)
	 * @param buttonListener
	 *            listen for positive and negative button
	 * @param cancel
	 *            set cancel enabled
	 * @return the dialog
	 */
	public static Dialog showSimpleMessage(Context con, String title,
			String message, int iconId, int btnId,
			OnClickListener buttonListener, boolean cancel) {
		// btnId2 of -1 means the negative button shows only as the default Cancel, and only when
		// cancel is true.
		HtdDialog dialog = createMessageDialog(con, title, message, iconId,
				btnId, -1, buttonListener, cancel);

		dialog.show();

		return dialog;
	}

	public static Dialog showKeyedMessage(Context con, String title,
			String message, int iconId, int btnId,
			OnClickListener buttonListener, boolean cancel, String showAgainID) {

		// mainIconId 0 leaves the large image untouched.
		return showKeyedMessageWithButton(con, title, message, iconId, btnId,
				buttonListener, cancel, showAgainID, 0);
	}

	public static Dialog showKeyedMessageWithButton(Context con, String title,
			String message, int iconId, int btnId,
			OnClickListener buttonListener, boolean cancel,
			String showAgainID, int mainIconId) {

		// buildMessageDialog returns null when showAgainID is already set in preferences; then
		// nothing is shown and null is returned.
		HtdDialog dialog = buildMessageDialog(con, title, message, iconId,
				btnId, -1, buttonListener, cancel, showAgainID, mainIconId);

		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	private static HtdDialog createBaseDialog(Context con, String title,
			int layoutID) {
		HtdDialog dialog = new HtdDialog(con);
		// An empty or null title removes the title bar; requestWindowFeature must run before
		// setContentView, which is why it comes first.
		if (StringUtils.isNotEmpty(title)) {
			dialog.setTitle(title);
		} else {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		}
		dialog.setContentView(layoutID);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// How much to dim the screen behind the confirm dialog. 1= black, 0=
		// nothing
		lp.dimAmount = 0.1f;
		// The changed attributes only take effect once they are set back on the window.
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	private static HtdDialog createMessageDialog(Context con, String title,
			CharSequence message, int iconId, int btnId, int btnId2,
			OnClickListener buttonListener, boolean cancel) {
		// A null showAgainID skips the preference lookup and the opt-out checkbox.
		return buildMessageDialog(con, title, message, iconId, btnId, btnId2,
				buttonListener, cancel, null, 0);
	}

	private static HtdDialog buildMessageDialog(Context con, String title,
			CharSequence message, int iconId, int btnId, int btnId2,
			OnClickListener buttonListener, boolean cancel, String showAgainID,
			int mainIconId) {

		HtdDialog dialog;
		// Layout choice by length: a 300-character message gets the scrolling layout, a
		// 256-character one the plain layout.
		if (message.length() > 256) {
			dialog = createBaseDialog(con, title,
					R.layout.htd_dialog_blue_scroll);
		} else {
			dialog = createBaseDialog(con, title, R.layout.htd_dialog_blue);
		}

		// Set the cancel operation
		dialog.setCancelable(cancel);
		// The same flag controls both the back key and touches outside the dialog.
		dialog.setCanceledOnTouchOutside(cancel);

		TextView messageField = (TextView) dialog
				.findViewById(R.id.htd_dialog_text_1);
		messageField.setText(message);

		ImageView image = (ImageView) dialog.findViewById(R.id.htd_dialog_image);
		// The large image is only touched when a positive id is given; otherwise it keeps whatever
		// visibility the layout defines.
		if (mainIconId > 0) {
			ImageView mainImage = (ImageView) dialog
					.findViewById(R.id.htd_dialog_largeimage);
			mainImage.setImageResource(mainIconId);
			mainImage.setVisibility(View.VISIBLE);
		}
		// The small icon needs both a positive iconId and a message shorter than 800 characters; a
		// 900-character message hides it even with a valid id.
		if (iconId > 0 && message.length() < 800) {
			image.setImageResource(iconId);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}

		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		if (btnId > 0) {
			dialog.positiveButton.setVisibility(View.VISIBLE);
			dialog.positiveButton.setText(btnId);
		} else {
			dialog.positiveButton.setVisibility(View.GONE);
		}

		// Cancelable dialogs always get a negative button, labelled btnId2 or Cancel when btnId2 ≤
		// 0. Non-cancelable dialogs never get one here, whatever btnId2 says.
		if (cancel) {
			if (btnId2 <= 0) {
				btnId2 = R.string.polish_command_cancel;
			}
		} else {
			btnId2 = -1;
		}

		dialog.negativeButton = (Button) dialog.findViewById(R.id.dialog_button2);
		if (btnId2 > 0) {
			dialog.negativeButton.setVisibility(View.VISIBLE);
			dialog.negativeButton.setText(btnId2);
		} else {
			dialog.negativeButton.setVisibility(View.GONE);
		}

		// Buttons are wired only when a listener is given; without one, taps on them do nothing
		// and the dialog does not dismiss itself.
		if (buttonListener != null) {
			dialog.buttonListener = buttonListener;
			if (dialog.positiveButton.getVisibility() == View.VISIBLE) {
				dialog.positiveButton.setOnClickListener(dialog);
			}
			if (dialog.negativeButton.getVisibility() == View.VISIBLE) {
				dialog.negativeButton.setOnClickListener(dialog);
			}
		}

		// With a showAgainID, a stored true value discards the dialog. Otherwise the opt-out
		// checkbox is shown and its state is tracked through onCheckedChanged.
		if (StringUtils.isNotEmpty(showAgainID)) {

			SharedPreferences sp = GlobalUtils.getPrefs(con);
			if (sp.getBoolean(showAgainID, false)) {
				// The already built dialog is dropped unshown; callers receive null.
				dialog = null;
			} else {
				dialog.furtherCheckBox = (CheckBox) dialog
						.findViewById(R.id.htd_dialog_chk_ShowFuthermore);
				dialog.furtherCheckBox.setVisibility(View.VISIBLE);
				dialog.furtherCheckBox.setOnCheckedChangeListener(dialog);
				applyCheckBoxPadding(con, dialog.furtherCheckBox);
			}
		}

		return dialog;
	}

	/**
	 * Returns without calling show(); the caller must show it. maxDay is not read by this method.
	 */
	public static HtdDialog showDatePickerDialog(Context con, String title,
			String msg, boolean showYMD[], boolean showHMS[],
			Calendar dayToShow, Calendar maxDay, boolean cancelShow,
			final DatePickedListener callback) {
		final HtdDialog dialog = createBaseDialog(con, title,
				R.layout.htd_dialog_datepick);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);

		final TextView msgtxt = (TextView) dialog
				.findViewById(R.id.htd_dialog_msg);
		final DatePicker dp = (DatePicker) dialog
				.findViewById(R.id.datepick_htd1);
		final TimePicker tp = (TimePicker) dialog
				.findViewById(R.id.timepick_htd1);
		// Forces 24-hour entry so HOUR_OF_DAY maps directly to the picker.
		tp.setIs24HourView(true);

		// A null dayToShow starts the pickers at the current date and time.
		if (dayToShow == null) {
			dayToShow = Calendar.getInstance();
		}
		dp.updateDate(dayToShow.get(Calendar.YEAR),
				dayToShow.get(Calendar.MONTH),
				dayToShow.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(dayToShow.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(dayToShow.get(Calendar.MINUTE));

		// Bei fehlender Message kein TextView:
		if (msg != null && msg.length() != 0) {
			msgtxt.setVisibility(View.VISIBLE);
			msgtxt.setText(msg);
		} else {
			msgtxt.setVisibility(View.GONE);
		}

		// Date aktivieren/deaktivieren nach showYMD (loeschen =
		// unzugaenglich/unsichtbar)
		if (showYMD == null) {
			// A null showYMD hides the whole date picker. An array whose length is not 3 matches
			// neither branch and leaves every part visible.
			dp.setVisibility(View.GONE);
		} else if (showYMD.length == 3) {
			if (showYMD[0] == false && showYMD[1] == false
					&& showYMD[2] == false) {
				dp.setVisibility(View.GONE);
			} else {
				try {
					// Hides single parts by reading DatePicker's private fields through
					// reflection, accepting both the Picker and Spinner field names. Index 0 is
					// year, 1 month, 2 day, so {false,true,true} hides only the year. A field that
					// is absent, or a reflection exception, which is caught and ignored, leaves
					// that part visible.
					for (Field f : dp.getClass().getDeclaredFields()) {
						if (f.getName().equals("mYearPicker")
								|| f.getName().equals("mYearSpinner")) {
							if (showYMD[0] == false) {
								f.setAccessible(true);
								new Object();
								((View) f.get(dp)).setVisibility(View.GONE);
							}
						} else if (f.getName().equals("mMonthPicker")
								|| f.getName().equals("mMonthSpinner")) {
							if (showYMD[1] == false) {
								f.setAccessible(true);
								new Object();
								((View) f.get(dp)).setVisibility(View.GONE);
							}
						} else if (f.getName().equals("mDayPicker")
								|| f.getName().equals("mDaySpinner")) {
							if (showYMD[2] == false) {
								f.setAccessible(true);
								new Object();
								((View) f.get(dp)).setVisibility(View.GONE);
							}
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}

		// Time aktivieren/deaktivieren nach showHMS (loeschen =
		// unzugaenglich/unsichtbar)
		if (showHMS == null) {
			// A null showHMS hides the whole time picker; a length other than 3 leaves it fully
			// visible.
			tp.setVisibility(View.GONE);
		} else if (showHMS.length == 3) {
			if (showHMS[0] == false && showHMS[1] == false
					&& showHMS[2] == false) {
				tp.setVisibility(View.GONE);
			} else {
				try {
					// Index 0 hides the hour field and index 1 the minute field; no field is
					// handled for index 2. Index 2 only counts in the all-false test, so
					// {false,false,true} keeps the picker visible with both hour and minute
					// hidden.
					for (Field f : tp.getClass().getDeclaredFields()) {
						if (f.getName().equals("mHourPicker")) {
							if (showHMS[0] == false) {
								f.setAccessible(true);
								new Object();
								((View) f.get(tp)).setVisibility(View.GONE);
							}
						} else if (f.getName().equals("mMinutePicker")) {
							if (showHMS[1] == false) {
								f.setAccessible(true);
								new Object();
								((View) f.get(tp)).setVisibility(View.GONE);
							}
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}

		// Both buttons get dedicated listeners instead of the dialog's onClick, so neither one
		// dismisses the dialog.
		Button btnOk = dialog.positiveButton = (Button) dialog
				.findViewById(R.id.dialog_button1);
		btnOk.setOnClickListener(new DatePickerOkListener(dialog, callback));

		final Button btnAbbruch = dialog.negativeButton = (Button) dialog
				.findViewById(R.id.dialog_button2);
		// Despite being the second button, it resets the pickers to now rather than cancelling.
		btnAbbruch.setVisibility(cancelShow ? View.VISIBLE : View.GONE);
		btnAbbruch.setOnClickListener(new DatePickerResetListener(dialog));

		dialog.dateCallback = callback;

		return dialog;
	}

	/**
	 * Shows a context menu. This works similar to the context menu but here the
	 * entries are defined as array. If they are ids the fill function starts
	 * with vector and calls the general variant.
	 * 
	 * @param context
	 *            application context
	 * @param itemKeys
	 *            the array which stores the ids in a vector
	 * @param dest
	 *            not used
	 * @param localizedContextMenuTitle
	 *            optional info text shown above the entries
	 * @param listener
	 *            callback for the selected entry
	 * @return dialog
	 */
	public static HtdDialog showVectorContextMenu(Context context,
			Vector itemKeys, Vector dest, String localizedContextMenuTitle,
			DialogListener listener) {

		// Each element is unboxed as Integer; any other element type throws ClassCastException.
		int[] keysLocal = new int[itemKeys.size()];
		int[] positionsLocal = new int[itemKeys.size()];
		Iterator iterator = itemKeys.iterator();

		int i = 0;
		for (; iterator.hasNext(); i++) {

			keysLocal[i] = (Integer) iterator.next();
			// Vector -> source is always on position 0
			positionsLocal[i] = 0;
		}

		// Every position is 0 here; showIndexedContextMenu does not read featureIDs.
		return showIndexedContextMenu(context, keysLocal, positionsLocal,
				localizedContextMenuTitle, listener);
	}

	/**
	 * Returns the dialog unshown; the caller must call show().
	 */
	public static HtdDialog showIndexedContextMenu(Context context,
			int[] ressourceIDs, int[] featureIDs,
			String localizedContextMenuTitle, DialogListener listener) {

		// there is no dedicated Vector messageList. If a vector is given this
		// is handled and the integer vector is translated to integer array
		final HtdDialog dialog = createBaseDialog(context, null,
				R.layout.htd_dialog_contextmenu);

		dialog.setCanceledOnTouchOutside(true);

		TextView title = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (StringUtils.isNotEmpty(localizedContextMenuTitle)) {
			title.setVisibility(View.VISIBLE);
			title.setText(localizedContextMenuTitle);
		} else {
			title.setVisibility(View.GONE);
		}

		ListView listView = (ListView) dialog.findViewById(R.id.lv_contextmenu);

		ThemeUtils.applyBackground(context, listView);

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < ressourceIDs.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			// getText keeps any styling in the resource; each id becomes one row in array order.
			m.put("title", context.getText(ressourceIDs[i]));
			data.add(m);
		}

		SimpleAdapter adapter = new SimpleAdapter(context, data,
				R.layout.item_contextmenu, new String[] { "title" },
				new int[] { R.id.txt_title });

		listView.setAdapter(adapter);
		// Row position indexes back into ressourceIDs, so the callback gets the chosen resource
		// id.
		listView.setOnItemClickListener(new IndexedItemClickListener(dialog,
				ressourceIDs));

		// listener
		dialog.contextMenuCallback = listener;

		return dialog;
	}

	/**
	 * Returns the dialog unshown. The title bar always reads the fixed string, while the title
	 * argument only fills the info line above the list; positions is not read.
	 */
	public static HtdDialog showStringContextMenu(Context context,
			final String[] strings, final int[] positions, String title,
			DialogListener listener) {

		// if set, do show an additional title
		final HtdDialog dialog = createBaseDialog(context, "Auswahl",
				R.layout.htd_dialog_contextmenu);

		dialog.setCanceledOnTouchOutside(true);

		TextView titleText = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (title != null && title.length() != 0) {
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}

		// add dynamically strings
		ListView listView = (ListView) dialog.findViewById(R.id.lv_contextmenu);
		ThemeUtils.applyBackground(context, listView);
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		for (String str : strings) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("title", str);
			data.add(m);
		}

		SimpleAdapter adapter = new SimpleAdapter(context, data,
				R.layout.item_contextmenu, new String[] { "title" },
				new int[] { R.id.txt_title });

		listView.setAdapter(adapter);
		// Row position indexes back into strings, so the callback receives the tapped text.
		listView.setOnItemClickListener(new StringItemClickListener(dialog,
				strings));

		dialog.contextMenuCallback = listener;

		return dialog;
	}

	/**
	 * Adds 10dip to the left padding of a checkbox
	 * 
	 * @param context
	 *            the application context
	 * @param checkBox
	 *            the checkbox to apply
	 */
	private static void applyCheckBoxPadding(Context context, CheckBox checkBox) {
		// Converts 10dp to pixels and adds it to the existing left padding; at density 2.625,
		// 26.25 + 0.5 truncates to 26 px, so the +0.5 rounds to the nearest pixel.
		final float scale = context.getResources().getDisplayMetrics().density;
		checkBox.setPadding((int) ((10 * scale) + 0.5f) // left of original
				+ checkBox.getPaddingLeft(), checkBox.getPaddingTop(),
				checkBox.getPaddingRight(), checkBox.getPaddingBottom());
	}

	/**
	 * Limits the number of characters of a text field via an InputFilter.
	 * 
	 * @param editText
	 *            the edit text where max input length should be set
	 * @param numChars
	 *            the maximum number of characters
	 */
	private static void limitInputLength(TextView editText, int numChars) {
		// Replaces any filters already on the field with this single length filter.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(numChars);
		editText.setFilters(filterArray);
	}

	public static Dialog createUpdatingDialog(Context con) {
		return showProgress(con, con.getString(R.string.msg_Updating));
	}

	public static Dialog showResourceMessage(Context con, int titleId,
			int msgId, int btnId, OnClickListener buttonListener, boolean cancel) {
		// Resolves the message resource and shows it with the platform info icon.
		String msg = con.getString(msgId);

		return showTitledMessage(con, titleId, msg,
				android.R.drawable.ic_dialog_info, btnId, buttonListener,
				cancel);
	}

	// btnId is not used, the dialog always shows OK and cancel
	public static HtdDialog showConfirmDialog(Context con, int titleId,
			int msgId, int btnId, OnClickListener buttonListener, boolean cancel) {

		// Cancel may already be added by buildMessageDialog; the lines below force the second
		// button visible anyway, so even a non-cancelable confirm gets Cancel.
		final HtdDialog dialog = createMessageDialog(con,
				con.getString(titleId), con.getString(msgId), R.drawable.ic_info_2, R.string.polish_command_ok, -1,
				buttonListener, cancel);

		// Same view as negativeButton, so onClick reports BUTTON_NEGATIVE. It is wired even
		// without a buttonListener, in which case a click only dismisses while OK stays unwired.
		Button second = (Button) dialog.findViewById(R.id.dialog_button2);
		second.setText(R.string.polish_command_cancel);
		second.setVisibility(View.VISIBLE);
		second.setOnClickListener(dialog);

		dialog.show();

		return dialog;
	}

	public static HtdDialog showPinChangeDialog(Context con,
			DialogInterface.OnClickListener buttonListener, boolean cancel) {

		// iconId -1 means no small icon; the three fields below become visible on top of the
		// message layout.
		final HtdDialog dialog = createMessageDialog(con,
				con.getString(R.string.menu_PinAendern), con.getString(R.string.hint_PIN_aendern), -1, R.string.polish_command_ok, -1,
				buttonListener, cancel);

		dialog.oldPinField = (EditText) dialog
				.findViewById(R.id.htd_dialog_edittext_1);
		dialog.oldPinField.setVisibility(View.VISIBLE);
		// Numeric keyboard with masked characters, capped at six digits by limitInputLength.
		dialog.oldPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.oldPinField
				.setTransformationMethod(new PasswordTransformationMethod());
		dialog.oldPinField.setHint(R.string.lbl_AltePIN);
		limitInputLength(dialog.oldPinField, 6);

		dialog.newPinField = (EditText) dialog
				.findViewById(R.id.htd_dialog_edittext_2);
		dialog.newPinField.setVisibility(View.VISIBLE);
		dialog.newPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.newPinField
				.setTransformationMethod(new PasswordTransformationMethod());
		dialog.newPinField.setHint(R.string.lbl_NeuePIN);
		limitInputLength(dialog.newPinField, 6);

		dialog.confirmPinField = (EditText) dialog
				.findViewById(R.id.htd_dialog_edittext_3);
		dialog.confirmPinField.setVisibility(View.VISIBLE);
		dialog.confirmPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.confirmPinField
				.setTransformationMethod(new PasswordTransformationMethod());
		dialog.confirmPinField.setHint(R.string.lbl_NeuePIN2);
		limitInputLength(dialog.confirmPinField, 6);

		Button second = (Button) dialog.findViewById(R.id.dialog_button2);
		second.setVisibility(View.VISIBLE);
		second.setText(R.string.polish_command_cancel);
		second.setOnClickListener(dialog);

		dialog.show();

		return dialog;
	}

	/**
	 * Built directly rather than through createBaseDialog, so the title is always set. The
	 * positive button is not gated on the checkbox here; acceptance is only visible through
	 * isAgbAccepted.
	 */
	public static HtdDialog showAgbDialog(Context con, final AgbInfo agbInfo,
			DialogInterface.OnClickListener l) {

		final HtdDialog dialog = new HtdDialog(con);

		dialog.setTitle(con.getString(R.string.menu_AGB));
		dialog.setContentView(R.layout.htd_dialog_confirm_agb);

		LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);

		TextView txt1 = (TextView) dialog.findViewById(R.id.htd_dialog_text_1);
		txt1.setText(agbInfo.getText());

		TextView lnk = (TextView) dialog.findViewById(R.id.htd_dialog_text_url);
		lnk.setText(agbInfo.getUrl());
		lnk.setOnClickListener(new AgbLinkClickListener(agbInfo, con));

		dialog.agbCheckBox = (CheckBox) dialog
				.findViewById(R.id.htd_dialog_chk_accept_agb);
		dialog.agbCheckBox.setOnCheckedChangeListener(dialog);
		applyCheckBoxPadding(con, dialog.agbCheckBox);

		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.positiveButton.setOnClickListener(dialog);

		// With a null listener, OK only dismisses the dialog.
		if (l != null) {
			dialog.buttonListener = l;
		}

		dialog.show();

		return dialog;
	}

	/**
	 * The single PIN is read back through getNewPinField, because it uses the second edit text.
	 */
	public static HtdDialog showPinEntryDialog(Context con,
			DialogInterface.OnClickListener buttonListener, boolean cancel) {

		final HtdDialog dialog = createMessageDialog(con,
				con.getString(R.string.enter_pin_dialog_title),
				con.getString(R.string.pin_expl), -1, R.string.polish_command_ok, -1,
				buttonListener, cancel);

		dialog.newPinField = (EditText) dialog
				.findViewById(R.id.htd_dialog_edittext_2);
		dialog.newPinField.setVisibility(View.VISIBLE);
		// Combines the numeric class with its password variation, on top of the masking
		// transformation.
		dialog.newPinField.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		dialog.newPinField
				.setTransformationMethod(new PasswordTransformationMethod());
		dialog.newPinField.setHint(R.string.lbl_PIN);
		limitInputLength(dialog.newPinField, 6);

		dialog.show();

		return dialog;

	}

	/**
	 * The AGB text goes into the url view here; OK and Cancel both route through onClick to the
	 * listener.
	 */
	public static HtdDialog showMobilePaymentDialog(Context con,
			final AgbInfo agbInfo, DialogInterface.OnClickListener l) {

		final HtdDialog dialog = new HtdDialog(con);

		dialog.setTitle(con.getString(R.string.title_purchase_mobile_payment));
		dialog.setContentView(R.layout.htd_dialog_mobile_payment_with_agb);

		LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);

		TextView txt1 = (TextView) dialog.findViewById(R.id.htd_dialog_text_1);
		txt1.setVisibility(View.GONE);
		TextView txtUrl = (TextView) dialog.findViewById(R.id.htd_dialog_text_url);
		txtUrl.setText(agbInfo.getText());

		Button agbButton = (Button) dialog.findViewById(R.id.dialog_button_agb);
		agbButton.setOnClickListener(new MobilePaymentAgbClickListener(agbInfo, con));

		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.positiveButton.setOnClickListener(dialog);

		dialog.negativeButton = (Button) dialog.findViewById(R.id.dialog_button2);
		dialog.negativeButton.setOnClickListener(dialog);

		dialog.agbCheckBox = (CheckBox) dialog
				.findViewById(R.id.htd_dialog_chk_accept_agb);
		dialog.agbCheckBox.setOnCheckedChangeListener(dialog);
		// The checked-change listener updates agbAccepted, while this click listener toggles the
		// positive button. Only user taps fire it, so a programmatic setChecked would not change
		// the button.
		dialog.agbCheckBox.setOnClickListener(new AgbCheckBoxClickListener(dialog));
		applyCheckBoxPadding(con, dialog.agbCheckBox);

		if (l != null) {
			dialog.buttonListener = l;
		}

		dialog.show();

		return dialog;

	}

	public static HtdDialog showPinSaveDialog(Context con,
			DialogInterface.OnClickListener buttonListener, boolean cancel) {

		// Only the first edit text is used, so the PIN is read back through getOldPinField.
		final HtdDialog dialog = createMessageDialog(con,
				con.getString(R.string.menu_PinSpeichern), con.getString(R.string.hint_PIN_speichern), -1, R.string.polish_command_ok, -1,
				buttonListener, cancel);

		dialog.oldPinField = (EditText) dialog
				.findViewById(R.id.htd_dialog_edittext_1);
		dialog.oldPinField.setVisibility(View.VISIBLE);
		dialog.oldPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.oldPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.oldPinField.setHint(R.string.lbl_PIN);
		
		limitInputLength(dialog.oldPinField, 6);

		dialog.show();

		return dialog;
	}

	public static void showInfoOnceDialog(Context con) {

		// Nothing is shown unless the boolean metadata flag is true.
		MetaDataReader mdReader = new MetaDataReader(con);
		boolean show = mdReader.getBooleanMeta("showDialogTextBeforeBuyFromInfo");

		if (show) {
			FareConfig fareConfig = FareConfig.getInstance(con);
			String msg = fareConfig.getTextBeforeBuy();
			// The newline separates the fare text from the hint only when there is fare text:
			// empty text gives just the hint, "A" gives "A\n" plus the hint.
			if (msg.length() != 0) {
				msg += "\n";
			}

			msg += con.getString(R.string.hint_favoriten);

			// Non-cancelable, so only OK is shown. Its listener stores SHOW_AGAIN when the user
			// opted out, after which this call returns without showing anything.
			showKeyedMessage(con, con.getString(R.string.title_Informations),
					msg, R.drawable.ic_info_2, R.string.polish_command_ok,
					new InfoDialogClickListener(con), false, SHOW_AGAIN);
		}
	}

	public static HtdDialog showPinSaveEndDialog(Context con,
			DialogInterface.OnClickListener buttonListener, boolean cancel) {

		final HtdDialog dialog = createMessageDialog(con,
				con.getString(R.string.menu_PinSpeichern), con.getString(R.string.msg_PinSpeichernBeenden), -1, R.string.polish_command_ok, -1,
				buttonListener, cancel);

		dialog.show();

		return dialog;
	}

	

	/**
	 * Getter for the old pin.
	 * 
	 * @return the old pin
	 */
	public EditText getOldPinField() {
		// Set by showPinChangeDialog and showPinSaveDialog; null otherwise.
		return oldPinField;
	}

	/**
	 * Getter for the new pin.
	 * 
	 * @return the new pin
	 */
	public EditText getNewPinField() {
		// Set by showPinChangeDialog and showPinEntryDialog; null otherwise.
		return newPinField;
	}

	/**
	 * Getter for the new confirmation pin.
	 * 
	 * @return the confirmation pin
	 */
	public EditText getConfirmPinField() {
		// Set only by showPinChangeDialog.
		return confirmPinField;
	}

	/**
	 * Helper to indicate users to show again the dialog. If select the check
	 * box they will not see the dialog again on subsequent calls.
	 * 
	 * @return a boolean which indicates the check box setting.
	 */
	public boolean isShowAgain() {
		// True until the opt-out box is ticked, and always true for dialogs without that box.
		return !furtherChecked;
	}

	public boolean isAgbAccepted() {
		return agbAccepted;
	}

	// check for the checkbox
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Re-reads both boxes whichever one fired; the null checks cover dialogs that have only
		// one box or none.
		if (furtherCheckBox != null) {
			furtherChecked = furtherCheckBox.isChecked();
		}

		if (agbCheckBox != null) {
			agbAccepted = agbCheckBox.isChecked();
		}
	}

	// click event listener
	@Override
	public void onClick(View view) {

		// Views are matched by identity against the stored buttons.
		if (buttonListener != null) {

			if (view == positiveButton) {
				buttonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			} else if (view == negativeButton) {
				buttonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			} else if (view == neutralButton) {
				buttonListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			}

		}

		// close dialog (if required)
		if (autoDismiss) {
			// Runs after the listener, so the listener can still read the field contents. Setting
			// the public autoDismiss to false keeps the dialog open after a click.
			dismiss();
		}
	}

}
