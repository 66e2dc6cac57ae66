/*
 * Preference row made of a title line above an optional summary line, built in code rather than
 * from a layout. Title and summary come from the android:title and android:summary attributes when
 * inflated from XML, or from the setters, which call notifyChanged so the row is bound again.
 * onCreateView creates the two TextViews and tags them, and onBindView finds them by those tags,
 * so the tag strings must match in both methods.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextViewPreference extends Preference
{
        private static final String androidns="http://schemas.android.com/apk/res/android";

        String title = null;
        String summary = null;
        
        public TextViewPreference(Context context, AttributeSet attrs)
        {
                super(context, attrs);
                
                // getAttributeValue gives null when the attribute is absent, which leaves the
                // summary line hidden in onBindView.
                this.title = attrs.getAttributeValue(androidns,"title");
                this.summary = attrs.getAttributeValue(androidns,"summary");
        }
        
        /**
         * Created this way, title and summary stay null until setTitle or setSummary is called.
         */
        public TextViewPreference(Context context) {
      super(context);
    }

   @Override
        protected void onBindView(View view)
        {
                TextView titleView = ((TextView)view.findViewWithTag("textview_title"));
                titleView.setText(this.title);
                
                TextView summaryView = ((TextView)view.findViewWithTag("textview_summary"));
                
                // GONE hides the line without leaving space. The else branch restores visibility
                // when a summary is set after the line was hidden.
                if (this.summary == null)
                {
                        summaryView.setVisibility(View.GONE);
                }
                else
                {
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(this.summary);
                }
        }

   @Override
        protected View onCreateView(ViewGroup parent)
        {
                LinearLayout ll = new LinearLayout(this.getContext());
                ll.setOrientation(LinearLayout.VERTICAL);
                // Padding is in pixels: 10 on the left and 5 on the other sides.
                ll.setPadding(10, 5, 5, 5);

                TextView titleView = new TextView(this.getContext());
                titleView.setTag("textview_title");
                ll.addView(titleView);
                titleView.setTextAppearance(getContext(),android.R.style.TextAppearance_Medium);
                
                TextView summaryView = new TextView(this.getContext());
                summaryView.setTag("textview_summary");
                summaryView.setTextAppearance(getContext(),android.R.style.TextAppearance_Small);
                ll.addView(summaryView);
                return ll;
        }
        
        /**
         * initialize summary. Use this method if you want to use a non hardcoded value for summary.
         * @param text
         */
        public void setSummary(String text)
        {
                this.summary=text;
                notifyChanged();
        }
        
        /**
         * Initialize Title. Use this method if you want to use a non hardcoded value for title.
         * @param text
         */
        public void setTitle(String text)
        {
                this.title=text;
                notifyChanged();
        }
}
