/*
 * Binds the generic departures widget to this app through its own widget and update-service
 * classes.
 */
package com.ixvatro.STVGCompanion;

import android.content.Intent;

import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.common.util.AppConfig;

public class STVGDeparturesWidget extends DeparturesWidget {

  public STVGDeparturesWidget() {
    widgetClass = STVGDeparturesWidget.class;
    updateServiceClass = STVGUpdateService.class;
  }


  public static class STVGUpdateService extends UpdateService {

    @Override
    public void onStart(Intent intent, int startId) {
      // AppConfig.getInstance throws IllegalStateException when no configuration has been set, so
      // one is created here before super.onStart runs.
      try {
        AppConfig.getInstance();
      } catch (IllegalStateException e) {
        AppConfig.init(new STVGAppConfig());
      }
      super.onStart(intent, startId);
    }
  }
}
