package org.taldavik.ibe.seqcore.sequences;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;

/**
 * Methods for location handling.
 * 
 *
 */
public interface Locatable {

    /**
     * No-op instance whose class serves as the source for the LOCATION change type.
     */
    Object support = new Locatable() {
        // Reports not locatable, and the lock calls return false to show nothing changed.
        @Override public final boolean isLocatable() {return false;}
        @Override public final boolean lockLocation() {return false;}
        @Override public final boolean unlockLocation() {return false;}
        @Override public final RichIdentifier getLocation() {return null;}
        @Override public final void setLocation(RichIdentifier location) throws ChangeVetoException {}
    };

    ChangeType LOCATION = new ChangeType("This entry's location has changed", support.getClass(), "LOCATION"); // NOI18N    
    
    /**
     * Gets if locatable.
     */
    boolean isLocatable();

    /**
     * Locks location. Prevents changing location to another value.
     */
    boolean lockLocation();

    /**
     * Unlocks location. Allows to change location to another value.
     */
    boolean unlockLocation();
    
    /**
     * May be null, as in the support instance, when no location is set.
     */
    RichIdentifier getLocation();
    
    /**
     * Can throw ChangeVetoException, for example while the location is locked.
     */
    void setLocation(RichIdentifier location) throws ChangeVetoException;

}
