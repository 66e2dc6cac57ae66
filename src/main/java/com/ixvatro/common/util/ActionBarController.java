package com.ixvatro.common.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.R;

/**
 * A controller of a view similar to the Android Market's ActionBar.
 *
 */
public class ActionBarController
{
    private TextWatcher textWatcher;

    private Drawable textBackground;

    /**
     * The default text shown in the text view.
     */
    private String defaultText = "";

    /**
     * The default icon shown in the image view.
     */
    private final Drawable defaultIcon;

    /**
     * What's the maximum number of actions supported?
     */
    private final int maxNumberOfActions = 5;

    /**
     * Tag marking separator views, so they are not counted as actions.
     */
    private static final Object SEPARATOR_TAG = new Object();

    /**
     * The view that contains this action bar.
     */
    private final View parent;

    /**
     * The action container element where all actions are added.
     */
    private final LinearLayout actionContainer;

    /**
     * The image view representing this action bar's icon.
     */
    private final ImageView imageView;

    /**
     * The EditText representing this action bar's text.
     */
    private final EditText textView;

    private int actionPaddingLeft = 10;
    private int actionPaddingTop = 1;
    private int actionPaddingRight = 10;
    private int actionPaddingBottom = 1;

    private int actionMarginRight = 5;

    /**
     * A controller for a view similar to Android Market's ActionBar. The method's parameters identify the
     * components of the view.
     *
     * @param parent The view that contains this action bar.
     * @param iconViewID The ID of the image view representing this action bar's icon.
     * @param textViewID The ID of the view representing this action bar's text.
     * @param actionContainerID The ID of the action container element where all actions are added.
     */
    public ActionBarController(View parent, int iconViewID, int textViewID, int actionContainerID)
    {
    	this.parent = parent;

        this.imageView = (ImageView) parent.findViewById(iconViewID);
        this.textView = (EditText) parent.findViewById(textViewID);

        this.actionContainer = (LinearLayout) parent.findViewById(actionContainerID);

        if(this.textView != null)
        {
        	this.textBackground = textView.getBackground();
        	this.defaultText = textView.getText().toString();
        }

        // Throws if the icon view is missing, since imageView is never null-checked unlike
        // textView.
        this.defaultIcon = this.imageView.getDrawable();

        // Starts in the cleared state: text disabled, no background, no actions.
        clear();
    }

    /**
     * Adds an action to the view.
     *
     * @param v The view representing the action.
     * @return Whether the action could be added, or there are already {@value #maxNumberOfActions} actions present.
     */
    public boolean addAction(View v)
    {
        // Integer.MIN_VALUE means no forced width, so the action gets 70 pixels and a separator.
        return addAction(v, Integer.MIN_VALUE, true);
    }


    /**
     * Adds an action to the view.
     *
     * @param v The view representing the action.
     * @param keepViewsLayoutParams Use any custom LayoutParams of the given view?
     * @return Whether the action could be added, or there are already {@value #maxNumberOfActions} actions present.
     */
    public boolean addAction(View v, boolean keepViewsLayoutParams)
    {
        boolean returnValue = false;

        // Caps actions at five; separators are not counted.
        if(actionContainer != null && countActions() < maxNumberOfActions) {
            actionContainer.addView(v);
            parent.requestLayout();

            returnValue = true;
        }

        return returnValue;
    }
    
    /**
     * Adds an action to the view.
     *
     * @param v The view representing the action.
     * @param forcedWidth Force the item's width to the given number of pixels (> Integer.MIN_VALUE) else use a width of 70 pixels.
     * @param addSeparator Add a separator between this action and the one before?
     * @return Whether the action could be added, or there are already {@value #maxNumberOfActions} actions present.
     */
    public boolean addAction(View v, int forcedWidth, boolean addSeparator)
    {
        boolean returnValue = false;

        if(actionContainer != null && countActions() < maxNumberOfActions) 
        {
        	v.setBackgroundResource(R.drawable.action_bar_action_background);

        	int w = 70;
        	// Only values above Integer.MIN_VALUE replace the 70 pixel default.
        	if(forcedWidth > Integer.MIN_VALUE)
        	{
        		w = forcedWidth;
        	}

        	v.setPadding(this.actionPaddingLeft, this.actionPaddingTop, this.actionPaddingRight, this.actionPaddingBottom);

        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LayoutParams.FILL_PARENT);
        	lp.gravity = Gravity.CENTER_VERTICAL;
        	// The right margin is applied only without a separator, since the separator already
        	// spaces the actions.
        	if(!addSeparator)
        	{
        		lp.setMargins(0, 0, actionMarginRight, 0);
        	}
        	
            v.setLayoutParams(lp);
            
            // The separator is added before the action so it sits between this action and the
            // previous one.
            if(addSeparator)
            {
            	ImageView separator = new ImageView(parent.getContext());
                separator.setImageResource(R.drawable.vertical_line);
                separator.setTag(SEPARATOR_TAG);

                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT);
                separatorParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                separator.setLayoutParams(separatorParams);

                actionContainer.addView(separator);
            }

            actionContainer.addView(v);
            parent.requestLayout();

            returnValue = true;
        }

        return returnValue;
    }

    private int countActions()
    {
        int count = 0;
        for(int i = 0; i < actionContainer.getChildCount(); i++)
        {
            if(actionContainer.getChildAt(i).getTag() != SEPARATOR_TAG)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes any actions from the view and restores the default text and icon.
     */
    public void clear()
    {
        // Nothing is reset when there is no action container, including the icon and text.
        if(actionContainer != null)
        {
            imageView.setImageDrawable(defaultIcon);

            // The watcher must be removed before resetting the text, or setText would trigger it.
            if(textWatcher != null)
            {
            	textView.removeTextChangedListener(textWatcher);
            	textWatcher = null;
            }
            
            if(textView != null)
            {
                textView.setEnabled(false);
                textView.setHint(null);
                textView.setText(defaultText);
                // Removing the background makes the field look like plain text; setTextEditable
                // restores it.
                textView.setBackgroundDrawable(null);
            }

            actionContainer.removeAllViews();
        }
    }

    /**
     * @return The number of actions currently present.
     *
     */
    public int getActionCount()
    {
        // Leaves out separators and throws if the container is missing.
        return countActions();
    }

    /**
     * @return The default text.
     */
    public String getDefaultText()
    {
        return defaultText;
    }

    /**
     * @return The current text.
     */
    public String getText()
    {
        return textView.getText().toString();
    }

    /**
     * Calls requestLayout() for any actions.
     */
    public void refresh()
    {
        for(int i = 0; i < actionContainer.getChildCount(); i++)
        {
            View v = actionContainer.getChildAt(i);
            v.requestLayout();
        }
    }

    /**
     * Removes a single action from the view.
     * @param v The action to remove.
     */
    public void removeAction(View v)
    {
        if(actionContainer != null)
        {
            actionContainer.removeView(v);
            parent.requestLayout();
        }
    }
    

    /**
     * Affects only actions added afterwards without a separator.
     */
    public void setActionMargin(int right)
    {
    	this.actionMarginRight = right;
    }

    /**
     * Sets the padding of any actions added after the invocation of this method.
     *
     * @param left The left padding of the actions.
     * @param top The top padding of the actions.
     * @param right The right padding of the actions.
     * @param bottom The bottom padding of the actions.
     */
    public void setActionPadding(int left, int top, int right, int bottom)
    {
        this.actionPaddingLeft = left;
        this.actionPaddingTop = top;
        this.actionPaddingRight = right;
        this.actionPaddingBottom = bottom;
    }

    /**
     * Sets the default text.
     */
    public void setDefaultText(String defaultText)
    {
        // Takes effect on the next clear().
        this.defaultText = defaultText;
    }

    /**
     * Sets the icon.
     *
     * @param b The icon to set.
     */
    public void setIcon(Bitmap b)
    {
        imageView.setImageBitmap(b);
    }

    /**
     * Sets the icon.
     *
     * @param d The icon to set.
     */
    public void setIcon(Drawable d)
    {
        imageView.setImageDrawable(d);
    }

    /**
     * Sets the current text. Note that this is valid only as long as no text watcher is set.
     */
    public void setText(String text)
    {
        // With a text watcher attached, this change is reported to it too.
        textView.setText(text);
    }

    /**
     * Makes the text field appear editable, so the user will enter the text.
     *
     * @param textWatcher The text watcher that checks the validity of the user input.
     * @param hint A hint to the user about what should be entered.
     */
    public void setTextEditable(TextWatcher textWatcher, String hint)
    {
        if(textWatcher == null) {
            throw new IllegalArgumentException("The text watcher may not be null!");
        }

        textView.setEnabled(true);

        this.textWatcher = textWatcher;

        // Text is cleared before the watcher is attached, so the watcher does not see this reset.
        setText("");
        textView.setHint(hint);

        textView.addTextChangedListener(textWatcher);

        // Restores the background saved in the constructor so the field looks editable.
        textView.setBackgroundDrawable(textBackground);
    }
}
