package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;

/** Represents one restriction enzyme, wraps BioJava Restriction Enzyme class.
 *
 */
public class REItem implements REContainer
{
    /** Wrapped instance */
    private RestrictionEnzyme enzyme;

    /** Set used for leaf container. */
    private Set<REContainer> leafContainers;

    /**
     * This is created lazily when the first listener is added. Until then no events fire and
     * removal does nothing.
     */
    private PropertyChangeSupport changeSupport;
 
    /** Tells whether this restriction enzyme is part of
     * active restriction enzyme list.
     */

    private boolean selected = false;

    REItem(RestrictionEnzyme enzyme) {
        this.enzyme = enzyme;
    }

    /** Returns name of this restriction enzyme. */
    public String getName() {
        return enzyme.getName();
    }
 
    /** Returns name of this restriction enzyme. */
    public String toString() {
        return enzyme.getName();
    }
 
    /** Returns full name. */
    public String getDescription() {
        java.lang.StringBuffer buffer = new java.lang.StringBuffer(50);
        
        buffer.append("Enzyme: ");
        buffer.append(toString());

        return buffer.toString();
    }
 
    /** Returns <CODE>RestrictionEnzyme</CODE> this item wraps. */
    public RestrictionEnzyme getRE() {
        return enzyme;
    }
 
    /** Returns this item. */
    public Collection<REContainer> getContainers() {
        // An item is its own only child, so this returns the same one-element set as
        // getAllLeafContainers.
        return getAllLeafContainers();
    }
 
    /** Returns false; an item has no subcontainers. */
    public boolean hasSubcontainers() {
        return false;
    }

    /** Returns this item. */
    public synchronized Collection<REContainer> getAllLeafContainers() {
        if (leafContainers == null) {
            leafContainers = new HashSet<REContainer>();

            leafContainers.add(this);
        }

        return leafContainers;
    }

    public String getRERecognitionSequence() {
        return RestrictionEnzymeManager.getRecognitionSequence(getName());
    }

    /**
     * @return true if site is palindrome
     */
    public boolean isPalindrome() {
        return getRE().isPalindromic();
    }

    /**
     * @return true if enzyme is a prototype
     */
    public boolean isPrototype() {
        return getRE().isPrototype();
    }

    /**
     * Returns suppliers for this enzyme
     */
    public String getRESuppliers() {
        return RestrictionEnzymeManager.getSuppliers(getRE());
    }

    /**
     * Finds all iso-schizomers for this Enzyme.
     * <BR><EM>N.B.</EM> Implemented via <CODE>DefaultRestrictionManager</CODE>
     * @return String representation of iso-schizomers list
     */
    public synchronized String getIsoschizomersAsString() {
        return DefaultRestrictionManager.getDefault().
                getIsoschizomersAsString(getRE());
    }

    /**
     * Returns cutting size for this enzyme
     */
    public String getRECutSizeAsString() {
        // Whole-number sizes print without a fraction. For example, 4.0 becomes "4" and 4.5 stays
        // "4.5".
        int intCuttingSize = (int)getRE().getCuttingSize();
        
        if(getRE().getCuttingSize() - intCuttingSize == 0.0){
            return String.valueOf(intCuttingSize);
        }else {
            return String.valueOf(getRE().getCuttingSize());
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * The icon event fires only when the state actually changes, so setting the same value twice
     * fires nothing.
     */
    final synchronized void setSelected(boolean select) {
        boolean start = this.selected;
        this.selected = select;
        if (start != this.selected) {
            fireIconChange();
        }
    }

    final boolean isSelected() {
        return selected;
    }

    protected void fireIconChange() {
        if (changeSupport != null) {
            changeSupport.firePropertyChange(REContainer.PROP_ICON, null, null);
        }
    }
}
