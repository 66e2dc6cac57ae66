/*
 * Global static settings; DownloadController sets kvpId when it starts downloads.
 */
package unnamed;

public class DownloadSettings {
	public static int kvpId = 0;
	
	public static int lastValue = 0;
}
