/*
 * A horizontal row of a small indeterminate spinner followed by a text label that takes the
 * remaining width. hide fades the row out over 300 ms and sets it to GONE when the fade ends. The
 * setText overloads pass a string or resource id straight to the label.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;

public class ProgressViewWithText extends LinearLayout {

	TextView progressText = null;
	
	public ProgressViewWithText(Context context) {
		super(context);
		init();
	}
	
	public ProgressViewWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void hide() {
		// The fade is attached with setAnimation instead of being started directly. Visibility
		// changes only in onAnimationEnd, so the row keeps its layout space until the fade
		// finishes.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
		anim.setDuration(300);
		setAnimation(anim);
	}
	
	private void init() {		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(5, 5, 5, 5);
		
		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 5, 0);
		progressBar.setLayoutParams(params);
		addView(progressBar);
		
		// Weight 1 lets the label take all the width left after the spinner and its 5-pixel right
		// margin.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		progressText = new TextView(getContext());
		progressText.setLayoutParams(params);
		progressText.setTextColor(getContext().getResources().getColor(R.color.efa_view_primary_text_color));
		addView(progressText);
		
		// With UI debugging on, the spinner, label and row get yellow, red and blue backgrounds so
		// their bounds can be seen.
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			progressBar.setBackgroundColor(Color.YELLOW);
			progressText.setBackgroundColor(Color.RED);
			setBackgroundColor(Color.BLUE);
		}
	}

	public void setText(CharSequence text) {		
		progressText.setText(text);
	}

	public void setText(int resid) {
		progressText.setText(resid);
	}
}
