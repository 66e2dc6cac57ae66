/*
 * Describes one ticket kind, chosen by which constructor builds it: each constructor sets a type
 * code from 0 to 5, fills the six-slot timeValues array in its own order with -1 in one unused
 * slot, and reuses the int fields fromToFlag, zoneOrVfd, routeFlag and use for type-specific
 * meanings. Getters read these back; most type-specific getters log when called on the wrong type
 * but still return the field.
 */
package unnamed;

import android.util.Log;

public class TicketProperties
  {
      private int id;
      private String name;
      /**
       * Holds the route for type 3 and the ident for type 0; empty otherwise. count stays -1
       * except for type 0.
       */
      public String subject;
      public int count;
      private long timeValues[];
      private int type;
      /**
       * Type 1 stores fromOrIn here as given; types 2 and 4 store 1 or 0 from a boolean.
       */
      private int fromToFlag;
      private int zoneOrVfd;
      private int routeFlag;
      private int use;
      private String from;
      private String to;
      private String note;

      /**
       * Type 2: slot 2 is unused, fromTo sets the flag read by canBuyMulti, and zone is read by
       * needsVFD.
       */
      public TicketProperties(int id1, String name1, long postpaidRide, long postpaidFrom, long postpaidTo, long postpaidValid, long postpaidNonus, boolean fromTo, int zone, Object route)
      {
          // Every constructor first resets all fields to defaults, then overwrites those its type
          // uses, so unused fields keep these values, e.g. from and to stay "" outside type 1.
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          type = 2;
          setTimeValues(postpaidRide, postpaidFrom, -1L, postpaidTo, postpaidValid, postpaidNonus);
          fromToFlag = fromTo ? 1 : 0;
          zoneOrVfd = zone;
      }

      /**
       * Type 1: slot 1 is unused; the four int flags are read by the needs*2 and getUse methods.
       */
      public TicketProperties(int id1, String name1, long p10, long p20, long p30, long p40, long p51, int fromOrIn, int fromZone, int leavingOrOut, int restrictions, 
                              String fromDes, String toDes)
      {
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          type = 1;
          setTimeValues(p10, -1L, p20, p30, p40, p51);
          fromToFlag = fromOrIn;
          zoneOrVfd = fromZone;
          routeFlag = leavingOrOut;
          use = restrictions;
          from = fromDes;
          to = toDes;
      }
      
      public TicketProperties(int id1, String name1, String route, long price, long start, long end, long max, long flagTime) {
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          type = 3;
          // Type 3 slots: price 0, start 1, end 2, max 4, flagTime 5, with slot 3 unused.
          setTimeValues(price, start, end, -1L, max, flagTime);
          subject = route;
      }
      
      /**
       * Type 0 is the only constructor setting count and note; slot 0 is unused and price sits in
       * slot 1.
       */
      public TicketProperties(int id1, String name1, String ident, int countParam, long price, long fromTime, long toTime, long max, long flagtime, String routeDesc) {
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          subject = ident;
          type = 0;
          setTimeValues(-1L, price, fromTime, toTime, max, flagtime);
          count = countParam;
          note = routeDesc;
      }

      public TicketProperties(int id1, String name1, long valueSingle, long valueCheck, long valueMulti, long maxStart, long maxValid)
      {
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          type = 5;
          setTimeValues(valueSingle, valueCheck, valueMulti, maxStart, maxValid, -1L);
      }
      
      /**
       * Type 4 leaves slot 4 unused and stores special in fromToFlag, which isFlagged reads.
       */
      public TicketProperties(int id1, String name1, boolean special, long valueSingle, long valueCheck, long valueMulti, long valueSolo, long maxValid)
      {
          id = 0;
          name = "";
          subject = "";
          count = -1;
          timeValues = new long[6];
          type = -1;
          fromToFlag = 0;
          zoneOrVfd = 0;
          routeFlag = 0;
          use = 0;
          from = "";
          to = "";
          note = "";
          id = id1;
          name = name1;
          type = 4;
          setTimeValues(valueSingle, valueCheck, valueMulti, valueSolo, -1L, maxValid);
          fromToFlag = special ? 1 : 0;
      }

      /**
       * The parameter names only mark positions; a slot's meaning comes from the constructor that
       * fills it.
       */
      private void setTimeValues(long valueSingle, long valueCheck, long valueMulti, long valueSolo, long maxStart, long maxValid)
      {
          timeValues[0] = valueSingle;
          timeValues[1] = valueCheck;
          timeValues[2] = valueMulti;
          timeValues[3] = valueSolo;
          timeValues[4] = maxStart;
          timeValues[5] = maxValid;
      }

      /**
       * Out-of-range indices return -1 instead of throwing, so getTimeValue(6) and getTimeValue(1)
       * on a type 1 ticket both give -1.
       */
      public long getTimeValue(int index)
      {
          long ret;
          switch(index)
          {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
              ret = timeValues[index];
              break;

          default:
              ret = -1L;
              break;
          }
          return ret;
      }

      /**
       * On other types it only logs, and still returns true when fromToFlag is 1, as type 1 with
       * fromOrIn 1 or type 4 with special can set.
       */
      public boolean canBuyMulti()
      {
          boolean ret = true;
          if(type != 2)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in canBuyMulti(): ").append(type).toString());
          return fromToFlag == 1 ? ret : false;
      }

      public int needsFromTo()
      {
          if(type != 1)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in needsFromTo(): ").append(type).toString());
          return fromToFlag;
      }
      
      public int needsZone()
      {
          if(type != 1)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in needsZone(): ").append(type).toString());
          return zoneOrVfd;
      }

      public int needsRoute()
      {
          if(type != 1)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in needsRoute(): ").append(type).toString());
          return routeFlag;
      }

      public int getUse()
      {
          if(type != 1)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in getUse(): ").append(type).toString());
          return use;
      }
      
      /**
       * Unlike the other type-specific getters, a wrong type returns false without logging.
       */
      public boolean isFlagged(){
    	  if(type == 4){
    		  if(fromToFlag == 1){
    			  return true;
    		  } else {
    			  return false;
    		  }
    	  } else {
    		  return false;
    	  }
      }

      /**
       * Shares zoneOrVfd with needsZone, so on a type 1 ticket it logs and returns fromZone.
       */
      public int needsVFD()
      {
          if(type != 2)
              Log.e("EjcTicketProp", (new StringBuilder()).append("Falscher Parametertyp in needsVFD(): ").append(type).toString());
          return zoneOrVfd;
      }

      public String getFrom()
      {
          return from;
      }
      public String getTo()
      {
          return to;
      }
      public int getId() {
    	  return id;
      }
      public String getName() {
    	  return name;
      }
      public String getNote() {
    	  return note;
      }
  }
