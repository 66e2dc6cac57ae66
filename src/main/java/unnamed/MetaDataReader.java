package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads entries from the meta-data block of this application's manifest.
 */
public class MetaDataReader {

	  private Context context = null;
	  
	  public MetaDataReader(Context context) {
	      this.context = context;
	  }

	  private Bundle readMetaData() {
	      // This empty bundle is returned when the lookup fails; an empty bundle is also
	      // returned when the manifest declares no meta-data.
	      Bundle metaData = new Bundle();

	      try {
	          metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
	                            PackageManager.GET_META_DATA).metaData;
	      } catch (PackageManager.NameNotFoundException e) {
	          // package not found: the empty bundle is returned
	          Log.e(MetaDataReader.class.getName(), "Application with the given package name cannot be found on the system");
	          e.printStackTrace();
	      }
	      return metaData != null ? metaData : new Bundle();
	  }

	  public boolean getBooleanMeta(String key) {
	      Bundle metaData = readMetaData();
	      // Returns false for a missing key.
	      return metaData.getBoolean(key);
	  }

	  public String getStringMeta(String key) {
	      Bundle metaData = readMetaData();
	      return metaData.getString(key);
	  }
}
