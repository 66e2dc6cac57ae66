/*
 * Adapts FavoriteConnection objects to ConnectionView rows, wiring each row to a shared click
 * listener, to the star's ToggleFavoriteListener, and to a long-press detector that reports to
 * that same listener's onLongPressed. Both listeners are read when a row is bound, so the setters
 * only reach rows bound afterwards.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteConnectionListAdapter extends ArrayAdapter<FavoriteConnection>{
	private View.OnClickListener onClicklistener;
	private ConnectionView.ToggleFavoriteListener toggleFavoriteListener;
	
	public FavoriteConnectionListAdapter(Context context) {
		super(context, 0);
		onClicklistener=null;
		toggleFavoriteListener = null;
	}
	/**
	 * A one-element array acts as a mutable flag shared by the gesture callbacks and the touch
	 * listener: onDown clears it, and onLongPress sets it after notifying the listener.
	 */
	protected void addLongPressListener(final ConnectionView v) {
		final boolean[] wasLongPress = {false};
		final GestureDetector gt = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return wasLongPress[0];
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				if (toggleFavoriteListener != null) {
					toggleFavoriteListener.onLongPressed(v);
						
				}
				wasLongPress[0] = true;
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				wasLongPress[0] = false;
				return false;
			}
		});
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false lets ConnectionView's own onTouchEvent still handle the star and
				// clicks; only the ACTION_UP that ends a long press is consumed, so no click
				// follows the long press.
				return gt.onTouchEvent(event)
						|| (event.getActionMasked() == MotionEvent.ACTION_UP && wasLongPress[0]);
			}
		});
	}
	public View.OnClickListener getListener() {
		return onClicklistener;
	}
	public ConnectionView.ToggleFavoriteListener getToggleFavoriteLsitener() {
		return toggleFavoriteListener;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	FavoriteConnection connection=getItem(position);
    	
        // Check if an existing view is being reused, otherwise create a new one
        if (convertView == null) {
        	convertView=new ConnectionView(getContext());
            ((ConnectionView)convertView).setConnection(connection);
            convertView.setPadding(10, 15, 10, 15);
            convertView.setOnClickListener(onClicklistener);
            ((ConnectionView)convertView).setToggleFavoriteListener(toggleFavoriteListener);
            // Each bind creates a new detector and touch listener, replacing those from the row's
            // previous binding.
            addLongPressListener((ConnectionView)convertView);
        }
        else {
        	((ConnectionView)convertView).setConnection(connection);
			convertView.setPadding(10, 15, 10, 15);
            convertView.setOnClickListener(onClicklistener);
            ((ConnectionView)convertView).setToggleFavoriteListener(toggleFavoriteListener);
			convertView.requestLayout();
			addLongPressListener((ConnectionView)convertView);
        }
        return convertView;
	}
	public void setToggleFavoriteLsitener(ConnectionView.ToggleFavoriteListener listener) {
		this.toggleFavoriteListener=listener;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.onClicklistener=listener;	
	}

}
