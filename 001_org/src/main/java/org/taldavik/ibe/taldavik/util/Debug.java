package org.taldavik.ibe.taldavik.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assertion helper: a failed condition is logged with its stack trace instead of thrown.
 */
public final class Debug {

    private static final Logger LOG = Logger.getLogger(Debug.class.getName());

    private Debug() {
    }

    /**
     * Use as <code>assert Debug.catchAssert(condition)</code>; always true.
     */
    public static boolean catchAssert(boolean condition) {
        if (!condition) {
            // The Throwable is never thrown. It only puts the caller's stack trace into the log.
            LOG.log(Level.WARNING, "assertion failed", new Throwable());
        }
        return true;
    }
}
