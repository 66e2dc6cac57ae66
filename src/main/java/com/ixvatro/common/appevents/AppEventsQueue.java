/*
 * Wraps one process-wide Otto event bus behind a singleton so that any code can register handlers
 * and post events to them. The bus accepts calls from any thread, and each call is logged and
 * keeps exceptions away from the caller.
 */
package com.ixvatro.common.appevents;

import com.ixvatro.common.util.MDVLogger;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * use:
 * in your preparation code: AppEventsQueue.getInstance().register(this);
 * then in your code:
 * AppEventsQueue.getInstance().post(event);
 */
public class AppEventsQueue {

   static final AppEventsQueue instance = new AppEventsQueue();

   public static AppEventsQueue getInstance() { return instance; }

   Bus bus;
   protected AppEventsQueue() {
      bus = new Bus(ThreadEnforcer.ANY);
   }


   public void post(Object event) {
      try {
         // A null event throws here, inside the try, when its class is read, so it is logged like
         // any bus failure and nothing is delivered.
         MDVLogger.d("AppEvents", "post " + event.getClass());
         bus.post(event);
      } catch (Exception e) {
         MDVLogger.e("AppEvents", e.getLocalizedMessage());
         e.printStackTrace();
      }
   }

   public void register(Object handler) {
      try {
         MDVLogger.d("AppEvents", "register " + handler.getClass());
         bus.register(handler);
      } catch (Exception e) {
         MDVLogger.e("AppEvents", e.getLocalizedMessage());
         e.printStackTrace();
      }
   }

   public void unregister(Object handler) {
      try {
         MDVLogger.d("AppEvents", "unregister " + handler.getClass());
         bus.unregister(handler);
      } catch (Exception e) {
         MDVLogger.e("AppEvents", e.getLocalizedMessage());
         e.printStackTrace();
      }
   }
}
