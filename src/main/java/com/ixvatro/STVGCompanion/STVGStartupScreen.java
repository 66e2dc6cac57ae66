package com.ixvatro.STVGCompanion;

import android.os.Bundle;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.template.StartupScreen;

/**
 * The launcher of this app: installs its configuration, which the splash and the template's
 * MainActivity that it opens read first thing.
 */
public class STVGStartupScreen extends StartupScreen {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which already reads the configuration.
    AppConfig.init(new STVGAppConfig());
    super.onCreate(savedInstanceState);
  }
}
