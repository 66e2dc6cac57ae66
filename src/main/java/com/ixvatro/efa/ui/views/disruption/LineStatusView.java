package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;

/**
 * Class that provides a view to display the 
 * current status of a transit line.
 */
public class LineStatusView extends FrameLayout {
	/**
	 * Interface definition for a listener that needs to be called
	 * when a line is toggled as a favorite by a user.
	 */
	public interface ToggleLineStatusListener {
		/**
		 * isFavorite is the state before the toggle. The listener decides and stores the new
		 * state.
		 */
		public void onStateToggled(LineStatusView view, boolean isFavorite);
	}

	private LineStatus lineStatus = null;
	private ImageView motIcon;
	private TextView lineName;
	private ImageView communityIcon;
	private TextView communityText;
	private ImageView noteIcon;
	private TextView noteText;
	private ToggleLineStatusListener toggleFavoriteListener = null;
	private ImageView star;
	private Bitmap emptyFavoriteImage;
	private Bitmap filledFavoriteImage;

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this view.
	 */
	public LineStatusView(Context context) {
		super(context);
		init(R.layout.line_status_view);
	}

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this view.
	 * @param layoutID Layout ID to reference the data used display this view.
	 */
	public LineStatusView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this view.
	 * @param attrs AttributeSet-object, which this view is contained by.
	 */
	public LineStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.line_status_view);
	}

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this view.
	 * @param attrs AttributeSet-object, which this view is contained by.
	 * @param defStyle Style-object defined by the AttributeSet-object
	 */
	public LineStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.line_status_view);
	}

	/**
	 * @return The LineStatus-object that is represented by this view.
	 */
	public LineStatus getLineStatus() {
		return lineStatus;
	}

	/**
	 * Initialize this view with a given layoutID.
	 * This method invalidates the current state of this view and
	 * sets up a new view to be displayed.
	 * @param layoutID Layout ID to reference the data used display this view.
	 */
	public void init(int layoutID) {
		// Earlier content is removed so that calling init again replaces the layout instead of
		// stacking a second one.
		this.removeAllViews();
	    LayoutInflater inflater = (LayoutInflater) this.getContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
        View v = inflater.inflate(layoutID, null);
        this.addView(v);
		
	    // Ids are looked up by name. A layout that lacks an id leaves the field null, and
	    // refreshView then skips that element.
	    int resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	motIcon = (ImageView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	lineName = (TextView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	communityIcon = (ImageView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("community_text", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	communityText = (TextView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("note_icon", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	noteIcon = (ImageView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("note_text", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	noteText = (TextView)findViewById(resID);
	    }
	    
	    resID = getResources().getIdentifier("line_status_star", "id", getContext().getPackageName());
	    if (resID > 0) {
	    	star = (ImageView)findViewById(resID);
	    }
	    
	    // These bitmaps are also used for the star hit area in onTouchEvent, so
	    // filledFavoriteImage must exist.
	    emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The star hit area is the star's width plus 30 px from the right edge in left-to-right
		// layouts. In right-to-left layouts it is the star's width from the left edge.
		if ((!AppConfig.getInstance().Layout_RTL && event.getX() > (this.getWidth() - filledFavoriteImage
				.getWidth()) - 30)
				|| (AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage
						.getWidth())) {

			// Only ACTION_DOWN toggles. Other events in the star area are consumed so they do not
			// also trigger the row click.
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}
			// Without a listener, touches on the star fall through to normal click handling.
			if (toggleFavoriteListener != null) {

				toggleFavoriteListener.onStateToggled(this, lineStatus.isFavorite());
				// The star image changes only after the LineStatus is updated and setLineStatus is
				// called again.
				this.postInvalidate();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	private void refreshView() {
		// Add the corresponding icons for disruption notes
		// as well as for community-based feedback.
		if (lineStatus != null) {
			if (motIcon != null) {
		    	Bitmap icon = ImageHelper.getLineIcon(this.getContext(), lineStatus.getLine().getName(), null, lineStatus.getLine().getMotType());	
		    	motIcon.setImageBitmap(icon);	
		    }
			
			if (lineName != null) {
				lineName.setText(lineStatus.getLine().getName());
			}
			
			if (communityIcon != null) {
				if (lineStatus.getReports() != null && lineStatus.getReports().size() > 0) {
					communityIcon.setVisibility(VISIBLE);
			    	Bitmap b = ImageHelper.getBitmap(this.getContext(), "community_disruption");	
			    	communityIcon.setImageBitmap(b);	
				}
				else {
					communityIcon.setVisibility(GONE);
				}
			}
			
			if (communityText != null) {
				if (lineStatus.getReports() != null && lineStatus.getReports().size() > 0) {
					communityText.setVisibility(VISIBLE);
					
					String text;
					// The count goes after the label in right-to-left layouts and before it
					// otherwise.
					if(AppConfig.getInstance().Layout_RTL){
						text = I18n.get("CommunityReportsAvailableWarning") + " " + lineStatus.getReports().size();					
					}else{
						text = lineStatus.getReports().size() + " " + I18n.get("CommunityReportsAvailableWarning");					
					}
					communityText.setText(text);
				}
				else {
					communityText.setVisibility(GONE);
				}
			}
			
			if (noteIcon != null) {
				if (lineStatus.getNotes() != null && lineStatus.getNotes().size() > 0) {
					noteIcon.setVisibility(VISIBLE);
					
					Bitmap b = null;
					// Icon fallback: first the priority-specific bitmap, then
					// "network_disruption", then "realtime_notify".
					Note n = Note.getMostImportantNote(lineStatus.getNotes());
					if (n != null) {
						b = ImageHelper.getBitmap(this.getContext(), "network_disruption_" + n.getPriority().toLowerCase());
					}
					if (b == null) {
						b = ImageHelper.getBitmap(this.getContext(), "network_disruption");
						if (b == null) {
							b = ImageHelper.getBitmap(this.getContext(), "realtime_notify");
						}
					}
					noteIcon.setImageBitmap(b);
				}
				else {
					noteIcon.setVisibility(GONE);
				}		
			}

			if (noteText != null) {
				if (lineStatus.getNotes() != null && lineStatus.getNotes().size() > 0) {
					noteText.setVisibility(VISIBLE);
					
					String noteTextText;
					if(AppConfig.getInstance().LineStatusView_ShowNoteSize){
						noteTextText = lineStatus.getNotes().size() + " " + I18n.get("Disruptions");
					}else{
						noteTextText = I18n.get("Disruptions");
					}
					noteText.setText(noteTextText);
				}
				else {
					noteText.setVisibility(GONE);
				}				
			}
			if (star != null) {
				if (lineStatus.isFavorite()) {
					star.setImageBitmap(filledFavoriteImage);
				}
				else {
					star.setImageBitmap(emptyFavoriteImage);
				}
			}
		}
	}

	/**
	 * Defines the LineStatus-object that is represented by this view.
	 * @param lineStatus The LineStatus-object to be set.
	 */
	public void setLineStatus(LineStatus lineStatus) {
		// The view is refreshed immediately. Later changes to the LineStatus need another call to
		// show.
		this.lineStatus = lineStatus;
		refreshView();
	}

	/**
	 * Defines the {@link ToggleLineStatusListener} that is invoked once 
	 * this view is clicked to toggle the LineStatus-object's state.
	 * @param toggleFavoriteListener The {@link ToggleLineStatusListener} to be set.
	 */
	public void setToggleFavoriteListener(ToggleLineStatusListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}
}
