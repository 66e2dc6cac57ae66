/*
 * Stand-in for httpclient's SchemeRegistryFactory on the test class path, for https under
 * Robolectric. On a device DefaultHttpClient is the platform's legacy Apache HTTP, whose https
 * scheme is the platform's org.apache.http.conn.ssl.SSLSocketFactory, an (old API)
 * LayeredSocketFactory. Under Robolectric that class comes from android-all while the rest of the
 * client is httpclient 4.5, whose default registry hands it to the SchemeSocketFactory form of
 * Scheme, which it does not implement (IncompatibleClassChangeError on the first https request).
 * This registry registers it in the LayeredSocketFactory form, as the platform does; http as
 * httpclient does.
 */
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

    public static SchemeRegistry createDefault() {
        SchemeRegistry registry = new SchemeRegistry();
        // The argument order selects the Scheme constructor. (name, port, factory) is the
        // SchemeSocketFactory form, as httpclient registers http.
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // (name, factory, port) is the old SocketFactory form, which takes the platform's
        // LayeredSocketFactory. Swapping the arguments brings back the incompatible form.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }

    public static SchemeRegistry createSystemDefault() {
        // The system default gives the same registry, so clients built either way get the https
        // scheme in the form it implements.
        return createDefault();
    }
}
