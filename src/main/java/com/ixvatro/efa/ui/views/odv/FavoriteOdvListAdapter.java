/*
 * Lists favorite ODVs as OdvView rows built from the favorite_odv_view layout. Pinned favorites
 * are placed by name, and unpinned ones are appended in arrival order. On every bind, each row
 * gets the shared click listener, the ToggleFavoriteListener for star taps, and a new gesture
 * detector that reports long presses to that same listener. The detector also stops the normal
 * click from firing when the touch was a long press.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.efa.profile.FavoriteOdv;

public class FavoriteOdvListAdapter extends ArrayAdapter<FavoriteOdv>{

    private View.OnClickListener onClicklistener = null;
    private OdvView.ToggleFavoriteListener toggleFavoriteListener=null;
    
    public FavoriteOdvListAdapter(Context context) {
        super(context,0);
    }

    @Override
    public void add(FavoriteOdv odv)
    {
        boolean added = false;

        // A pinned entry goes before the first entry of any kind whose name sorts after it.
        // Example: with [B pinned, Z unpinned], adding pinned C skips B and stops at Z, which
        // gives [B, C, Z].
        if (odv.isPinned())
        {
        	for (int i=0; i<getCount(); i++){
	        	FavoriteOdv o = getItem(i); 
	        	if (o.getName().compareTo(odv.getName())>0){
	        		insert(odv, i);
	        		added=true;
	        		break;		
	        	}
        	}
        	if (!added){
        		super.add(odv);
        	}
        }
        else{
        	super.add(odv);
        }
    }

    /**
     * The detector is built fresh for each call, and its wasLongPress flag belongs to that
     * detector alone. Setting a new touch listener replaces the one from an earlier bind of the
     * same view.
     */
    protected void addLongPressListener(final OdvView v){
    	final GestureDetector gt = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener(){
    		private boolean wasLongPress = false;
			@Override
			public boolean onDown(MotionEvent e) {
				// Each new touch clears the flag. Returning false on down lets the view's own
				// touch handling, including the star area, still see the gesture.
				wasLongPress = false;
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent arg0) {
				if(FavoriteOdvListAdapter.this.toggleFavoriteListener!=null){
					FavoriteOdvListAdapter.this.toggleFavoriteListener.onLongPressed(v);
				}
				// Set after the callback, so the following onSingleTapUp reports the touch as
				// consumed.
				wasLongPress=true;
			}

			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1,float arg2, float arg3) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return wasLongPress; // return true here indicates the tap event was consumed, i.e click event is not triggered.
			}});
    	// Whenever the detector returns true, the view's own onTouchEvent is skipped for that
    	// event and no click is delivered.
    	v.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View sender, MotionEvent event) {
				return gt.onTouchEvent(event);
			}});
    }

	public View.OnClickListener getOnClickListener() {
		return onClicklistener;
	}

	public OdvView.ToggleFavoriteListener getToggleFavoriteListener() {
		return toggleFavoriteListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		FavoriteOdv odv = getItem(position);
		View v;

		if (convertView == null)
		{
			// A new row uses the favorite layout, while recycled rows keep the layout they were
			// built with.
			v = new OdvView(this.getContext(), R.layout.favorite_odv_view);
			((OdvView) v).setOdv(odv);
			((OdvView) v).setOnClickListener(onClicklistener);
			((OdvView) v).setToggleFavoriteListener(toggleFavoriteListener);
			((OdvView) v).setPadding(10, 10, 10, 10);
			this.addLongPressListener((OdvView)v);
		}
		else 
		{
			((OdvView)convertView).setOdv(odv);
			convertView.setOnClickListener(onClicklistener);
			((OdvView)convertView).setToggleFavoriteListener(toggleFavoriteListener);
			// The new ODV's texts may take a different height, so the row is measured again.
			convertView.requestLayout();
			convertView.setPadding(10, 10, 10, 10);
			this.addLongPressListener((OdvView)convertView);
			v = convertView;
		}

		return v;
	}

	public void setToggleFavoriteListener(OdvView.ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.onClicklistener = listener;  
	}
}
