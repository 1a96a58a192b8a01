package org.taldavik.modules.taldavik;

/**
 * Facts about the application; its bundle holds the version center's address.
 */
public final class Core {

    /**
     * A compile-time constant, so classes that use it have the value inlined and must be
     * recompiled when it changes.
     */
    public static final String Version = "1.0";

    private Core() {
    }
}
