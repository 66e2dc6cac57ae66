/*
 * Holds the device's push registration state in public fields and converts it to and from JSON
 * with Gson, so the manager can keep it as one preference string.
 */
package com.ixvatro.efa.profile;

import com.google.gson.Gson;

import java.io.Serializable;

public class MDVPushNotificationProfile implements Serializable {

  public String deviceToken = "";
  /**
   * Stays null until a registration succeeds; the manager treats null as not registered.
   */
  public String deviceId;
  public String osType = "256";
  public String osVersion = "";  //Device Version
  public boolean isPushNotificationActive = false;

  public static MDVPushNotificationProfile create(String serializedProfileString) {
    Gson gson = new Gson();
    return gson.fromJson(serializedProfileString, MDVPushNotificationProfile.class);
  }

  public static MDVPushNotificationProfile create() {
    return new MDVPushNotificationProfile();
  }

  public String serialize() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
