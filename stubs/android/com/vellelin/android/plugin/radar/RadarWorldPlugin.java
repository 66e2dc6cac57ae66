// Stand-in for the AR library's radar plugin (com.vellelin.android.plugin.radar.RadarWorldPlugin):
// the library is not served anywhere. The app only declares a field of this type.
package com.vellelin.android.plugin.radar;

public class RadarWorldPlugin {
}
