package org.valnetra.modules.starview.browser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Browser helpers.
 */
public final class IUtil {

    private IUtil() {
    }

    /**
     * The text as a URL; a bare address gets "http://" in front. Null when neither is a URL.
     */
    public static URL getURLFromString(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            try {
                return new URL("http://" + s);
            } catch (MalformedURLException e1) {
                return null;
            }
        }
    }
}
