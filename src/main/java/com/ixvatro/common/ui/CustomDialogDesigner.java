/*
 * Builds Android dialogs from one frame layout: the Builder gathers title, subtitle, colors,
 * message, list rows, custom content and button settings, and create() inflates the frame, fills
 * its title bar, content area and button bar, and returns the dialog. The content area takes list
 * rows first, then a message when no content view or resource is set, then a content resource,
 * then a content view. The dialog keeps the icon views made for list rows, so callers can swap an
 * icon after creation, and a flag that makes it start the progress animation when its window focus
 * changes. Builder setters only take effect if called before create().
 */
package com.ixvatro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public
class CustomDialogDesigner extends Dialog
{
    /**
     * Filled by Builder.create() with one ImageView per list row that has an icon, in row order,
     * so positions here count icon rows only: if rows 0 and 2 have icons, row 2's icon sits at
     * position 1.
     */
    private List<ImageView> listItemIcons = new ArrayList<ImageView>();
    /**
     * Copied from the builder's showProgress by create() and read in onWindowFocusChanged.
     */
    private boolean dialogShowProgress = false;

    public CustomDialogDesigner(Context context)
    {
        super( context );
        // With a transparent window background, only the inflated frame's own background (or the
        // color given to the Builder) shows behind the content.
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    }

    public CustomDialogDesigner(Context context , int theme)
    {
        // create() uses this constructor with R.style.Dialog.
        super( context , theme );
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    }

    /**
     * i is a position in listItemIcons, not a row index, and must lie in 0..size-1, since List.get
     * throws IndexOutOfBoundsException otherwise; the null check only covers a null entry.
     */
    public void updateListItem(int i , int drawableResId)
    {
        if ( listItemIcons.get( i ) != null )
        {
            listItemIcons.get( i ).setImageResource( drawableResId );
        }
    }

    public void setDialogShowProgress(boolean dialogShowProgress)
    {
        this.dialogShowProgress = dialogShowProgress;
    }

    /**
     * Returns the live list, not a copy; create() appends the icon views through this getter.
     */
    public List<ImageView> getListItemIcons()
    {
        return listItemIcons;
    }

    public void setMessage(final String message)
    {
        // R.id.message exists only when create() took the message path; for list, resource or
        // custom content the lookup gives null and the call does nothing.
        final TextView messageView = (TextView) findViewById( R.id.message );
        if ( messageView != null )
        {
            // Posting queues the change on the view's UI thread, so this can be called from a
            // background thread; the text changes once queued UI work before it has run.
            messageView.post( new Runnable()
            {
                @Override
                public void run()
                {
                    messageView.setText( message );
                }
            } );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged( hasFocus );
        // Runs on both gaining and losing focus. It relies on create() having taken the message
        // path with showProgress set, because only then is the progress bar's background the
        // animation drawable cast here.
        if ( dialogShowProgress )
        {
            ImageView progressBar = (ImageView) findViewById( R.id.progress_bar );
            AnimationDrawable anim = (AnimationDrawable) progressBar.getBackground();
            // The window only gets focus once the dialog is on screen, so the animation starts
            // when it can be seen.
            anim.start();
        }
    }

    /**
     * Collects the dialog's settings through chainable setters; create() turns them into a
     * CustomDialogDesigner, and the same Builder state is read each time create() runs.
     */
    public static
    class Builder
    {
        private Context context;
        /**
         * -1 means unset, and create() then keeps the layout's own background.
         * Color.parseColor("#FFFFFF") is also -1, so opaque white reads as unset.
         */
        private int backgroundColor = -1;
        /**
         * Same -1 sentinel as backgroundColor: opaque white leaves the title with its layout
         * color.
         */
        private int titleTextColor = -1;
        private String title;
        private String subTitle;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * The positive and negative listeners get BUTTON_POSITIVE and BUTTON_NEGATIVE, the close
         * listener gets BUTTON_POSITIVE, and onClickListener gets the clicked row's index.
         */
        OnClickListener positiveButtonClickListener,
                negativeButtonClickListener,
                onCloseButtonListener,
                onClickListener;
        private String message;
        private int negativeButtonBackroundResId = -1;
        private int positiveButtonBackroundResId = -1;
        private boolean showProgress = false;
        /**
         * Shown only when a title is set and AppConfig's CustomDialog_ShowTitleIcons flag is true.
         */
        private int titleDrawableResID = -1;
        /**
         * Rows in the order they were added; a row's position here is the index used as a key in
         * the three collections below.
         */
        private List<TextView> listItems = new ArrayList<TextView>();
        /**
         * Indexes of rows that keep their own text size, color, min height and padding instead of
         * the base style.
         */
        private List<Integer> listItemStyles = new ArrayList<Integer>();
        /**
         * Indexes of rows that create() marks as not clickable.
         */
        private List<Integer> listItemsDisabled = new ArrayList<Integer>();
        /**
         * Maps a row index to the drawable resource shown in an ImageView to the left of that row.
         */
        private Map<Integer, Integer> listItemDrawablesTable = new HashMap<Integer, Integer>();
        /**
         * -1 means unset; create() tests it with >= 0 to inflate the resource and with == -1 to
         * decide on the close button.
         */
        private int contentResId = -1;
        /**
         * A resource id, passed to Button.setText(int) for the close button.
         */
        private int closeButtonTextResId = R.string.close;

        public
        Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Set main dialog frame background (apply to R.layout.dialog_designer_frame)
         *
         * @param color Color as string (e.g #FF0000)
         */
        public
        Builder setBackground(String color)
        {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
            // missing '#' on a hex value.
            backgroundColor = Color.parseColor( color );
            return this;
        }

        public
        Builder setBackground(int colorResId)
        {
            // The color is resolved now from the builder's context, so a missing resource throws
            // Resources.NotFoundException here, not in create().
            backgroundColor = context.getResources().getColor( colorResId );
            return this;
        }

        /**
         * Set the Dialog message from String
         */
        public
        Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public
        Builder setMessage(int message)
        {
            // Any styling of the resource text is dropped, because the message is kept as a
            // String.
            this.message = context.getText( message ).toString();
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public
        Builder setTitle(int title)
        {
            this.title = context.getText( title ).toString();
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public
        Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public
        Builder setTitleTextColor(int colorResId)
        {
            titleTextColor = context.getResources().getColor( colorResId );
            return this;
        }

        public
        Builder setTitleTextColor(String color)
        {
            titleTextColor = Color.parseColor( color );
            return this;
        }

        public
        Builder setSubTitle(int subTitle)
        {
            this.subTitle = context.getText( subTitle ).toString();
            return this;
        }

        public
        Builder setSubTitle(String subTitle)
        {
            this.subTitle = subTitle;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         * If list items or a content resource are set,
         * the contentView is not added to the Dialog.
         */
        public
        Builder setContentView(View v)
        {
            // A content view or resource also stops create() from adding the automatic close
            // button, so such a dialog has no buttons unless positive or negative ones are set.
            this.contentView = v;
            return this;
        }

        public
        Builder setContentView(int resId)
        {
            this.contentResId = resId;
            return this;
        }

        /**
         * Set the positive button resource and its listener
         */
        public
        Builder setPositiveButton(int positiveButtonText , OnClickListener listener)
        {
            // The text is resolved now with the builder's context.
            this.positiveButtonText = context.getText( positiveButtonText ).toString();
            this.positiveButtonClickListener = listener;
            return this;
        }

        public
        Builder setPositiveButton(int positiveButtonText , int backgroundResId , OnClickListener listener)
        {
            // Sets text and listener through the two-argument overload first, then keeps the
            // background resource.
            setPositiveButton( positiveButtonText , listener );
            this.positiveButtonBackroundResId = backgroundResId;
            return this;
        }

        /**
         * Set the positive button text and its listener
         */
        public
        Builder setPositiveButton(String positiveButtonText , OnClickListener listener)
        {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and its listener
         */
        public
        Builder setNegativeButton(int negativeButtonText , OnClickListener listener)
        {
            this.negativeButtonText = context.getText( negativeButtonText ).toString();
            this.negativeButtonClickListener = listener;
            return this;
        }

        public
        Builder setNegativeButton(int negativeButtonText , int negativeButtonBackroundResId , OnClickListener listener)
        {
            setNegativeButton( negativeButtonText , listener );
            this.negativeButtonBackroundResId = negativeButtonBackroundResId;
            return this;
        }

        /**
         * Set the negative button text and its listener
         */
        public
        Builder setNegativeButton(String negativeButtonText , OnClickListener listener)
        {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public
        CustomDialogDesigner create()
        {
            // The inflater comes from the builder's context, so the frame uses that context's
            // resources and theme.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // instantiate the dialog with the custom Theme
            final CustomDialogDesigner dialog = new CustomDialogDesigner( context , R.style.Dialog );

            // Inflated with no parent; addContentView then supplies a full-width, wrap-height
            // layout.
            View layout = inflater.inflate( R.layout.dialog_designer_frame , null );
            dialog.addContentView( layout , new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,
                                                                        ViewGroup.LayoutParams.WRAP_CONTENT ) );

            // Skipped for the -1 sentinel, so the frame's layout background stays.
            if ( backgroundColor != -1 )
            {
                layout.setBackgroundColor( backgroundColor );
            }

            // Set the title and subtitle
            if ( ( title != null ) && ( title.length() != 0 ) )
            {
                TextView titleTextView = (TextView) layout.findViewById( R.id.title );
                titleTextView.setText( title );
                if ( titleTextColor != -1 )
                {
                    titleTextView.setTextColor( titleTextColor );
                }
                // With no subtitle set, the subtitle view keeps whatever its layout gives it.
                if ( subTitle != null )
                {
                    TextView subTitleTextView = (TextView) layout.findViewById( R.id.subtitle );
                    subTitleTextView.setText( subTitle );
                }
                ImageView titleIcon = (ImageView) layout.findViewById( R.id.title_icon );
                // Both a resource and the global AppConfig flag are needed; otherwise the icon is
                // GONE, so it takes no space in the bar.
                if ( ( titleDrawableResID != -1 ) && AppConfig.getInstance().CustomDialog_ShowTitleIcons )
                {
                    titleIcon.setImageResource( titleDrawableResID );
                }
                else
                {
                    titleIcon.setVisibility( View.GONE );
                }
            }
            // if no title... no title bar
            else
            {
                // Null-checked, so a frame layout without a title_bar still builds.
                LinearLayout titleBar = (LinearLayout) layout.findViewById( R.id.title_bar );
                if ( titleBar != null )
                {
                    titleBar.setVisibility( View.GONE );
                }
            }

            LinearLayout content = (LinearLayout) layout
                    .findViewById( R.id.content );
            LinearLayout buttonBar = (LinearLayout) layout.findViewById( R.id.button_bar );

            // Set the content: list items, message, content resource or content view
            if ( !listItems.isEmpty() )
            {
                // set row
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
                                                       LinearLayout.LayoutParams.MATCH_PARENT );

                // One params object shared by every icon: it wraps its width, fills the row height
                // and centers the image.
                LinearLayout.LayoutParams imageParams =
                        new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT ,
                                                       LinearLayout.LayoutParams.MATCH_PARENT );
                imageParams.gravity = Gravity.CENTER;

                // container_margin converted to pixels and truncated to int; it drives the row
                // padding below.
                int padding = (int) context.getResources().getDimension( R.dimen.container_margin );

                for ( int i = 0 ; i < listItems.size() ; i++ )
                {
                    // A final copy of i for the click listeners, which run after the loop has
                    // ended.
                    final int index = i;
                    TextView listItem = listItems.get( i );
                    listItem.setGravity( Gravity.CENTER_VERTICAL );
                    listItem.setLayoutParams( params );
                    listItem.setBackgroundResource( R.drawable.list_item_background );
                    // Default padding leaves the left edge at 0 for a drawable or icon;
                    // base-styled rows may change it below, styled rows keep it.
                    listItem.setPadding( 0 , padding , padding , padding );

                    // Rows whose index is in listItemStyles skip this block but still get the
                    // background, layout params and padding set above.
                    if ( !listItemStyles.contains( i ) )
                    {
                        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so base rows use 13 dp text.
                        listItem.setTextSize( 1 , 13 );
                        listItem.setTextColor( Color.BLACK );
                        listItem.setIncludeFontPadding( false );

                        float minHeight = context.getResources().getDimension( R.dimen.listItemHeight );
                        listItem.setMinHeight( (int) minHeight );

                        // getCompoundDrawables returns left, top, right and bottom, so [0] is the
                        // left drawable and [2] the right one. With a left drawable and padding 16
                        // the row becomes (0, 8, 16, 8).
                        if ( ( listItem.getCompoundDrawables() != null ) && ( listItem.getCompoundDrawables()[0] != null ) )
                        {
                            listItem.setPadding( 0 , padding / 2 , padding , padding / 2 );
                        }
                        else if ( ( listItem.getCompoundDrawables() != null ) && ( listItem.getCompoundDrawables()[0] == null ) &&
                                  ( listItem.getCompoundDrawables()[2] == null ) && !listItemDrawablesTable.containsKey( i ) )
                        {
                            listItem.setPadding( padding , padding / 2 , padding , padding / 2 );
                        }
                    }

                    // Gap between the row's text and its compound drawables.
                    int p = (int) UIHelper.convertDpToPixel( 6 , context );
                    listItem.setCompoundDrawablePadding( p );

                    // Rows have no click handling when there is no item listener or their index
                    // was added as disabled.
                    if ( ( onClickListener == null ) || listItemsDisabled.contains( i ) )
                    {
                        listItem.setClickable( false );
                    }
                    else
                    {
                        listItem.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public
                            void onClick(View v)
                            {
                                // The listener gets the dialog and the row's index in listItems,
                                // not its position in listItemIcons.
                                onClickListener.onClick( dialog , index );
                            }
                        } );
                    }
                    // Icon rows wrap the ImageView and the TextView in a horizontal row that has
                    // its own list item background; other rows go straight into the content area.
                    if ( listItemDrawablesTable.containsKey( i ) )
                    {
                        ImageView imageView = new ImageView( context );
                        imageView.setLayoutParams( imageParams );

                        // p is reused here as container_margin, applied to the icon's left and
                        // right.
                        p = (int) context.getResources().getDimension( R.dimen.container_margin );
                        imageView.setPadding( p , 0 , p , 0 );
                        imageView.setImageResource( listItemDrawablesTable.get( i ) );
                        // The icon reports the same row index as its text when tapped.
                        if ( onClickListener != null )
                        {
                            imageView.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public
                                void onClick(View v)
                                {
                                    onClickListener.onClick( dialog , index );
                                }
                            } );
                        }
                        LinearLayout.LayoutParams rowParams =
                                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT );
                        rowParams.gravity = Gravity.CENTER_VERTICAL;
                        LinearLayout row = new LinearLayout( context );
                        row.setBackgroundResource( R.drawable.list_item_background );
                        row.setOrientation( LinearLayout.HORIZONTAL );

                        row.addView( imageView );
                        row.addView( listItem );
                        row.setLayoutParams( rowParams );
                        content.addView( row );

                        // Appended in loop order, which keeps listItemIcons in the same order as
                        // the icon rows.
                        dialog.getListItemIcons().add( imageView );
                    }
                    else
                    {
                        content.addView( listItem );
                    }
                    // A separator follows every row, including the last one.
                    content.addView( generateSeparator() );
                }
                // After this a later create() on the same Builder adds no list rows, while
                // listItemStyles and listItemsDisabled keep their indexes.
                listItems.clear();
                listItemDrawablesTable.clear();
            }
            else if ( ( contentView == null ) && ( contentResId < 0 ) )
            {
                if ( message != null )
                {
                    // Message
                    inflater.inflate( R.layout.dialog_simple_content , content , true );

                    // When shown, the bar gets the rotation animation as its background, which
                    // onWindowFocusChanged starts later.
                    ImageView progressBar = (ImageView) layout.findViewById( R.id.progress_bar );
                    if ( !showProgress )
                    {
                        progressBar.setVisibility( View.GONE );
                    }
                    else
                    {
                        progressBar.setBackgroundResource( R.anim.progressbar_rotation );
                    }
                    TextView messageView = (TextView) layout.findViewById( R.id.message );
                    // Null-checked in case the simple content layout has no message view.
                    if ( messageView != null )
                    {
                        messageView.setText( message );
                    }
                }
            }
            else if ( contentResId >= 0 )
            {
                inflater.inflate( contentResId , content , true );
            }
            else
            {
                // content.addView throws IllegalStateException if the view already has a parent,
                // so a content view can go into only one dialog.
                content.addView( contentView );
            }

            // Set the buttons; a close button is used when no other button or content is given
            if ( ( ( positiveButtonText == null ) && ( negativeButtonText == null ) ) &&
                 ( ( contentView == null ) && ( contentResId == -1 ) ) )
            {
                // Fixed height from buttonHeight, with container_margin on all four sides.
                int height = (int) context.getResources().getDimension( R.dimen.buttonHeight );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
                                                                                  height );

                int margin = (int) context.getResources().getDimension( R.dimen.container_margin );
                params.setMargins( margin , margin , margin , margin );

                Button closeButton = new Button( context );
                closeButton.setLayoutParams( params );
                closeButton.setText( closeButtonTextResId );
                closeButton.setTextSize( TypedValue.COMPLEX_UNIT_SP , 18 );

                if ( onCloseButtonListener != null )
                {
                    closeButton.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public
                        void onClick(View v)
                        {
                            // With its own listener the close button does not dismiss the dialog;
                            // the listener has to do that.
                            onCloseButtonListener.onClick( dialog , DialogInterface.BUTTON_POSITIVE );
                        }
                    } );
                }
                else
                {
                    closeButton.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public
                        void onClick(View v)
                        {
                            // Without a listener the close button just dismisses.
                            dialog.dismiss();
                        }
                    } );
                }
                buttonBar.addView( closeButton );

            }

            else if ( ( positiveButtonText != null ) || ( negativeButtonText != null ) )
            {
                // Both buttons share one params object: full width with container_margin on every
                // side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
                                                                                  LinearLayout.LayoutParams.WRAP_CONTENT );

                int margin = (int) context.getResources().getDimension( R.dimen.container_margin );
                params.setMargins( margin , margin , margin , margin );

                if ( positiveButtonText != null )
                {
                    Button positiveButton = new Button( context );
                    positiveButton.setText( positiveButtonText );
                    // Only the positive button gets 20 sp text; the negative one keeps its default
                    // size.
                    positiveButton.setTextSize( TypedValue.COMPLEX_UNIT_SP , 20 );
                    positiveButton.setLayoutParams( params );
                    // Without a listener the button does nothing on tap, and neither button
                    // dismisses the dialog by itself.
                    if ( positiveButtonClickListener != null )
                    {
                        positiveButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public
                            void onClick(View v)
                            {
                                positiveButtonClickListener.onClick( dialog ,
                                                                     DialogInterface.BUTTON_POSITIVE );
                            }
                        } );
                    }
                    // Added before the negative button, so it comes first in the bar.
                    buttonBar.addView( positiveButton );
                }

                if ( negativeButtonText != null )
                {
                    Button negativeButton = new Button( context );
                    negativeButton.setText( negativeButtonText );
                    negativeButton.setLayoutParams( params );
                    if ( negativeButtonClickListener != null )
                    {
                        negativeButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public
                            void onClick(View v)
                            {
                                negativeButtonClickListener.onClick( dialog ,
                                                                     DialogInterface.BUTTON_NEGATIVE );
                            }
                        } );
                    }
                    buttonBar.addView( negativeButton );
                }
            }
            buttonBar.requestLayout();

            // Passes the flag on so the dialog starts the progress animation when its window focus
            // changes.
            dialog.setDialogShowProgress( showProgress );
            // The frame becomes the dialog's content view, and the dialog is returned without
            // being shown.
            dialog.setContentView( layout );
            return dialog;
        }

        /**
         * Has an effect only on the message path; list and custom content have no progress bar.
         */
        public
        Builder setShowProgress(boolean showProgress)
        {
            this.showProgress = showProgress;
            return this;
        }

        /**
         * Returns void, so it cannot be chained with the other setters.
         */
        public
        void setTitleDrawable(int titleDrawableResID)
        {
            this.titleDrawableResID = titleDrawableResID;
        }

        /**
         * Adds a row with no icon; when isBaseStyle is false the row's future index (the current
         * size) goes into listItemStyles. Adding a base row and then a styled one gives
         * listItemStyles [1].
         */
        public
        void addListItem(final TextView listItem , boolean isBaseStyle)
        {
            if ( !isBaseStyle )
            {
                listItemStyles.add( listItems.size() );
            }

            listItems.add( listItem );
        }

        /**
         * Each index is recorded as listItems.size() before the add, which is the row's future
         * position: a third item records 2. Every row added here becomes an icon row, so iconResID
         * must name a drawable.
         */
        public
        Builder addListItem(final TextView listItem , int iconResID , boolean isBaseStyle , boolean isClickable)
        {
            if ( !isBaseStyle )
            {
                listItemStyles.add( listItems.size() );
            }
            if ( !isClickable )
            {
                listItemsDisabled.add( listItems.size() );
            }

            // A second entry with the same index would replace the first, but each call uses a new
            // size, so every row keeps its own key.
            listItemDrawablesTable.put( listItems.size() , iconResID );
            listItems.add( listItem );
            return this;
        }

        /**
         * Protected, so a subclass can supply its own separator view for create() to place after
         * each row.
         */
        protected
        View generateSeparator()
        {
            return UIHelper.generateSeparatorView( context );
        }

        /**
         * Set the listener called with the index of a clicked list item
         */
        public
        Builder setOnClickListener(OnClickListener listener)
        {
            // The same listener also handles taps on row icons.
            this.onClickListener = listener;
            return this;
        }

        public
        Builder setOnCloseButtonListener(OnClickListener listener)
        {
            // Used only when create() adds the automatic close button; otherwise it is never
            // called.
            this.onCloseButtonListener = listener;
            return this;
        }

        public
        void setCloseButtonText(int resourceID)
        {
            // Read by create() as a string resource id for the close button; it returns void, so
            // it cannot be chained.
            this.closeButtonTextResId = resourceID;
        }
    }
}
