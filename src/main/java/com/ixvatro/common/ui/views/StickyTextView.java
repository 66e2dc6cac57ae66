/*
 * Shows text that stays on screen for a set time. A sticky call shows its text and starts a timer,
 * and non-sticky text arriving meanwhile is only remembered. When the timer fires, the remembered
 * text replaces the sticky one and sticky mode ends.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class StickyTextView extends TextView
{

   private CharSequence lastText;
   /**
    * Delay in milliseconds, so the default of 50000 keeps sticky text for 50 seconds.
    */
   long                 stickyDuration = 50000;
   boolean              inStickyMode   = false;

   Handler handler = new Handler();
   Runnable stickyRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         setText(lastText);
         lastText = null;
         inStickyMode = false;
      }
   };



   public StickyTextView(Context context)
   {
      super(context);
   }

   public StickyTextView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public StickyTextView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public long getStickyDuration()
   {
      return stickyDuration;
   }

   public void setStickyDuration(long stickyDuration)
   {
      this.stickyDuration = stickyDuration;
   }

   public void setText(CharSequence text, boolean isSticky)
   {
      if (inStickyMode && !isSticky)
      {
         lastText = text;
      }
      else
      {
         setText(text);
      }

      // isSticky == true, we set inStickyMode to true
      if (isSticky)
      {
         inStickyMode = true;

         handler.removeCallbacks(stickyRunnable);
         // Removing the pending runnable first restarts the timer. A second sticky text shown 30 s
         // into the first one stays the full duration from then, not the remaining 20 s.
         handler.postDelayed(stickyRunnable, stickyDuration);
      }
   }

   public void setText(int resId, boolean isSticky)
   {
      String text = getContext().getString(resId);
      setText(text, isSticky);
   }

}
