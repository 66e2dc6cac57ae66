/*
 * Manages a stack of OverlayView screens, shown one at a time inside a container within a frame
 * that animates in and out. pushView puts a view on top, showing the frame when needed, and slides
 * the new view in from the right while the previous one slides out to the left. popView reverses
 * that, or hides the frame and clears everything when the last view leaves. Views are attached and
 * detached through Handler posts; each gets onComingToFront when it is shown and
 * onGoingInBackground when it leaves. An optional listener hears when the frame shows or hides,
 * and a tap on the frame outside the container can hide it.
 */
package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OverlayView;

import java.util.ArrayList;

public class OverlayController
{
	private final Context context;
	private final Handler handler;
	/**
	 * Set by the outside-tap handler and cleared by show, so callers can tell why the overlay went
	 * away.
	 */
	private boolean justHiddenByClickingOutside;
	private final LinearLayout overlayFrame;
	private final RelativeLayout overlayContainer;

	private Animation hideOverlayAnimation;
	private Animation leftInAnimation;
	private Animation leftOutAnimation;
	private Animation rightInAnimation;
	private Animation rightOutAnimation;
	private Animation showOverlayAnimation;

	/**
	 * The last element is the top view, the one on screen.
	 */
	private final ArrayList<OverlayView> viewStack = new ArrayList<OverlayView>();

	private OverlayControllerListener listener = null;

	public OverlayController(Context context, LinearLayout overlayFrame, RelativeLayout overlayContainer, boolean hideWhenClickedOutsideOverlay)
	{
		this.context = context;
		// new Handler() binds to the constructing thread's Looper, so all attach and detach posts
		// run on that thread.
		handler = new Handler();

		this.overlayFrame = overlayFrame;
		if (hideWhenClickedOutsideOverlay)
		{
			this.overlayFrame.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// hide(false) keeps the stack, so a later show brings back the same top view.
					// The flag is set right after the hide call, before the hide animation ends
					// and the listener is told.
					hide(false);
					justHiddenByClickingOutside = true;
				}
			});
		}

		this.overlayContainer = overlayContainer;
		// A click listener makes the container clickable, so taps inside it are consumed there and
		// never reach the frame's hide handler.
		this.overlayContainer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// We don't want the overlay to get closed if we click on the
				// container
			}
		});

		initDefaultAnimations();
	}
	
	public OverlayController(Context context, LinearLayout overlayFrame, RelativeLayout overlayContainer)
	{
		this(context, overlayFrame, overlayContainer, true);
	}

	private void addView(final OverlayView view)
	{
		// The attach happens later on the handler thread, after the calling code, such as the
		// animate calls in pushView, has already run.
		handler.post(new Runnable()
		{
			public void run()
			{
				view.onComingToFront();

				// After this runs, the container holds this view alone.
				overlayContainer.removeAllViews();
				overlayContainer.addView(view);
				overlayFrame.postInvalidate();
			}
		});
	}

	protected void animate(View view, Animation anim, final Runnable onEnd)
	{
		if (onEnd != null)
		{
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					onEnd.run();
				}

				public void onAnimationRepeat(Animation animation)
				{

				}

				public void onAnimationStart(Animation animation)
				{

				}
			});
		}

		view.startAnimation(anim);
	}

	public void clearStack()
	{
		if (hasViews())
		{
			viewStack.clear();

			overlayContainer.removeAllViews();
			overlayFrame.postInvalidate();
		}
	}

	public void detachView(OverlayView view)
	{
		// Does nothing when the stack is empty.
		if (viewStack.size() == 0)
		{
			return;
		}

		// Only the top view gets the pop transition. A view lower in the stack is taken out of
		// viewStack and off screen without a transition.
		if (viewStack.get(viewStack.size() - 1) == view)
		{
			popView();
		}
		else
		{
			viewStack.remove(view);
			removeView(view);
		}
	}

	public OverlayControllerListener getListener()
	{
		return listener;
	}

	public boolean hasViews()
	{
		return viewStack.size() > 0;
	}

	/**
	 * When the frame is visible, this tells the top view it is leaving and animates the frame out.
	 * When the animation ends, it sets the frame to GONE, clears if asked and tells the listener.
	 * When the frame is already hidden, only the clearing can happen, and the listener is not
	 * called.
	 */
	public void hide(final boolean removeAllViews)
	{
		if (overlayFrame.getVisibility() == LinearLayout.VISIBLE)
		{
			if(viewStack.size() > 0)
			{
				OverlayView view = viewStack.get(viewStack.size() - 1);
				view.onGoingInBackground();
			}
			
			animate(overlayFrame, hideOverlayAnimation, new Runnable()
			{
				public void run()
				{
					overlayFrame.setVisibility(LinearLayout.GONE);
					if (removeAllViews)
					{
						overlayContainer.removeAllViews();
						viewStack.clear();
					}
					if (listener != null)
					{
						listener.onOverlayHidden(OverlayController.this);
					}
				}
			});
		}
		else if (removeAllViews)
		{
			//overlay ist schon unsichtbar, wir löschen jetzt nur alle Views und den viewStack
			overlayContainer.removeAllViews();
			viewStack.clear();
		}
	}

	protected void initDefaultAnimations()
	{
		showOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.down_in_animation);
		hideOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.up_out_animation);
		rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in_animation);
		rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out_animation);
		leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in_animation);
		leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out_animation);
	}

	public boolean isShowing()
	{
		return overlayFrame.getVisibility() == LinearLayout.VISIBLE;
	}

	public boolean isJustHiddenByClickingOutside()
	{
		return justHiddenByClickingOutside;
	}

	public void popView()
	{
		// With the stack [A, B], B is taken off and animated out to the right before it is
		// detached, and A is attached again and animated in from the left. With only [A], the
		// stack empties and hide(true) clears and hides the frame.
		OverlayView oldView;
		if (viewStack.size() > 0)
		{
			oldView = viewStack.remove(viewStack.size() - 1);
		}
		else
		{
			oldView = null;
		}

		if (viewStack.size() > 0)
		{
			OverlayView view = viewStack.get(viewStack.size() - 1);

			if (oldView != null)
			{
				final OverlayView removedView = oldView;
				animate(oldView, rightOutAnimation, new Runnable()
				{
					public void run()
					{
						removeView(removedView);
					}
				});
			}

			addView(view);
			animate(view, leftInAnimation, null);
		}
		else
		{
			hide(true);
		}
	}

	/**
	 * Adds a view to the overlay container and animates it in.
	 * 
	 * @param view
	 */
	public void pushView(OverlayView view)
	{
		pushView(view, false);
	}

	/**
	 * @param view
	 * @param clearPreviousViews
	 */
	public void pushView(final OverlayView view, boolean clearPreviousViews)
	{
		// We check if the overlay is showing
		if (overlayFrame.getVisibility() == LinearLayout.GONE)
		{
			// show does nothing while the stack is empty, so on the first push this call has no
			// effect and the later show call does the work.
			show();
		}

		if(clearPreviousViews)
		{
			// This drops only the stack references; the views on screen are replaced when
			// addView's post clears the container.
			viewStack.clear();
		}
		
		viewStack.add(view);

		addView(view);

		// With two or more views, the previous top slides out to the left and is detached once its
		// animation ends.
		if (viewStack.size() > 1)
		{
			animate(view, rightInAnimation, null);

			final OverlayView previous = viewStack.get(viewStack.size() - 2);
			animate(previous, leftOutAnimation, new Runnable()
			{
				public void run()
				{
					removeView(previous);
				}
			});
		}
		else
		{
			// The first view in the stack shows the frame; if the frame was already visible, the
			// show animation plays again.
			show();
		}
	}
	
	/**
	 * 
	 * Pop the current View from the viewStack and pushes the new view.
	 * 
	 */
	public void replaceTopView(OverlayView view)
	{
		// The removed top gets no transition or callback here; pushView then animates the new view
		// against the one below it, if any.
		if(viewStack.size() > 0)
			viewStack.remove(viewStack.size() - 1);
		pushView(view);
	}

	public void refreshView()
	{
		OverlayView currentView = null;
		if (viewStack.size() > 0)
		{
			currentView = viewStack.get(viewStack.size() - 1);
		}
		// Sends onComingToFront to the top view again without changing what is on screen.
		if (currentView != null) currentView.onComingToFront();
	}

	private void removeView(final OverlayView view)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				view.onGoingInBackground();
				
				overlayContainer.removeView(view);
				overlayFrame.postInvalidate();
			}
		});
	}
	
	/**
	 * Sets custom animations for showing and hiding the overlay.
	 * 
	 * @param showOverlayAnimationId
	 * @param hideOverlayAnimationId
	 */
	public void setAnimations(int showOverlayAnimationId, int hideOverlayAnimationId)
	{
		// This replaces only the frame's show and hide animations; the four slide animations are
		// left as they are.
		showOverlayAnimation = AnimationUtils.loadAnimation(context, showOverlayAnimationId);
		hideOverlayAnimation = AnimationUtils.loadAnimation(context, hideOverlayAnimationId);
	}

	public void setListener(OverlayControllerListener listener)
	{
		this.listener = listener;
	}

	public void show()
	{
		if (viewStack.size() > 0)
		{
			// The frame is made visible only while the stack holds at least one view.
			overlayFrame.startAnimation(showOverlayAnimation);
			overlayFrame.setVisibility(LinearLayout.VISIBLE);

			if(viewStack.size() > 0)
			{
				OverlayView view = viewStack.get(viewStack.size() - 1);
				view.onComingToFront();
			}
			
			if (listener != null)
			{
				listener.onOverlayShowing(OverlayController.this);
			}
			
			justHiddenByClickingOutside = false;
		}
	}

	/**
	 * onOverlayHidden fires at the end of the hide animation; onOverlayShowing fires as show
	 * starts.
	 */
	public static interface OverlayControllerListener
	{
		public void onOverlayHidden(OverlayController overlayController);

		public void onOverlayShowing(OverlayController overlayController);
	}
}
