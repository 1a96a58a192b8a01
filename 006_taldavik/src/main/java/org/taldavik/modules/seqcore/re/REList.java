/*
 * Holds a named, sorted set of restriction enzyme containers, which may be enzyme items or nested
 * lists, and reports changes to listeners. addRemove edits the set under the lock, subscribes to
 * added sublists and unsubscribes from removed ones, then fires PROP_RE and PROP_LIST once through
 * the silence mechanism. Nested lists forward their PROP_LIST events upward through
 * propertyChange, so a change deep in the tree reaches the outer lists. VectorList flattens its
 * input into leaves before storing, and FileList adds a file name.
 */
package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Represents collection of restriction enzymes.
 *
 */
public class REList implements PropertyChangeListener, REContainer
{
    /**
     * Events are fired with null as the old value, so firePropertyChange never drops them as
     * unchanged.
     */
    private final PropertyChangeSupport changeSupport =
            new PropertyChangeSupport(this);

    private Set<REContainer> containers;

    private String name;
    private String description;

    /** Lock guarding the container set. */
    private Object lock;

    /**
     Creates an RE List instance with given name
     @param   name   caller defines list name
     */
    public REList(String name) {
        this.name = name;
        this.lock = new Object();
        // Ordered by REComparator: lists first by name, then items by name. Because the TreeSet
        // compares only by name, two members with the same name count as one, so a second one is
        // not added and remove matches by name.
        this.containers = new java.util.TreeSet<REContainer>(new REComparator());
    }

    protected Object getLock() {
        return lock;
    }

    /** Sets name of this collection. */
    public void setName(String s) {
        this.name = s;
    }
 
    /** Returns name of this collection. */
    public String getName() {
        return name;
    }

    public String toString() {
        return (getName() + " set");
    }
 
    /**
     Sets description for this list
     @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Returns description of this item. */
    public String getDescription() {
        return description;
    }

    /**
     Adds all items in check to leaf container
     @param   leaf   leaf container
     @param   check  collection of items to be added
     */
    private static void collectLeaves(java.util.Collection<REContainer> leaf,
            java.util.Collection<REContainer> check) {

        if (check == null) {
            return;
        }

        for (Iterator<REContainer> iterator = check.iterator(); iterator.hasNext(); ) {
            REContainer container = iterator.next();
            
            if (container instanceof REList) {
                // A list with no nested lists contributes its direct members, and a list with
                // nested lists is recursed into. For example, a list holding item x and a list B
                // of y and z yields x, y and z.
                if (!((REList)container).hasSubcontainers()) {
                    leaf.addAll(((REList)container).getContainers());
                } else {
                    collectLeaves(leaf, ((REList)container).getContainers());
                }
            } else {
                leaf.add(container);
            }
        }
    }

    public boolean hasSubcontainers() {
        synchronized (getLock()) {
            boolean has = false;

            for (Iterator<REContainer> iterator = containers.iterator(); iterator.hasNext(); ) {
                Object next = iterator.next();
                if (next instanceof REList) {
                    has = true;
                    break;
                }
            }

            return has;
        }
    }

    public java.util.Collection<REContainer> getAllLeafContainers() {
        synchronized (getLock()) {
            // Re-entering the same monitor in hasSubcontainers is allowed. A flat list returns a
            // copy of its members; otherwise the leaves of every nesting level are gathered into a
            // new set.
            if (!hasSubcontainers()) {
                return new HashSet<REContainer>(containers);
            }

            java.util.Collection<REContainer> leafs = new HashSet<REContainer>(20);
            collectLeaves(leafs, containers);
            return leafs;
        }
    }

    public java.util.Collection<REContainer> getContainers() {
        synchronized (getLock()) {
            // Returns a read-only view backed by the live set, not a snapshot, so later addRemove
            // calls show through it.
            return Collections.unmodifiableCollection(containers);
        }
    }

    private boolean silenced = false;

    /**
     Sets silence mode for this list
     @param   silence
     @param   checkChange
     */
    public void setSilence(boolean silence, boolean checkChange) {
        boolean oldState = silenced;
        this.silenced = silence;

        // Fires only on the change from silenced to unsilenced and only when checkChange asks for
        // it.
        if (!silenced && oldState && checkChange) {
            fireREChange(this);
            fireListChange(this);
        }
    }
 
    protected void fireREChange(REList modifiedList) {
        if (!silenced) {
            changeSupport.firePropertyChange(PROP_RE, null, modifiedList);
        }
    }

    protected void fireListChange(REList modifiedList) {
        if (!silenced) {
            changeSupport.firePropertyChange(PROP_LIST, null, modifiedList);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     Adds and removes collection from list
     @param   add
     @param   remove
     */
    public void addRemove(java.util.Collection<REContainer> add,
            java.util.Collection<REContainer> remove) {
        synchronized (getLock()) {
            boolean wasSilenced = silenced;

            // Silencing during the edit turns all removals and additions into at most one PROP_RE
            // and one PROP_LIST event. If the caller had already silenced the list, nothing fires
            // here and the caller's own setSilence call decides.
            if (!wasSilenced) {
                setSilence(true, false);
            }

            boolean listChanged = false;
            
            boolean enzymesChanged = false;

            if (remove != null && !remove.isEmpty()) {
                for (Iterator<REContainer> iterator = remove.iterator(); iterator.hasNext(); ) {
                    Object next = iterator.next();
                    if (containers.remove(next)) {
                        enzymesChanged = true;
                        if (next instanceof REList) {
                            ((REList)next).
                                    removePropertyChangeListener(this);
                        }
                    }
                }
            }

            if (add != null && !add.isEmpty()) {
                for (Iterator<REContainer> iterator = add.iterator(); iterator.hasNext(); ) {
                    Object next = iterator.next();
                    // Only a member not already present by name is subscribed to, so a sublist is
                    // not registered twice through this path.
                    if (containers.add((REContainer)next)) {
                        enzymesChanged = true;
                        if (next instanceof REList) {
                            ((REList)next).
                                    addPropertyChangeListener(this);
                        }
                    }
                }
            }

            if (!wasSilenced) {
                setSilence(false, listChanged || enzymesChanged);
            }
        }
    }
 
    /**
     Handles property change on objects stored in the list
     @param   evt
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();
        // Only PROP_LIST is passed upward, carrying the changed sublist as the new value; PROP_RE
        // from sublists is not re-fired.
        if (PROP_LIST.equals(prop)) {
            // list of REs was changed somewhere in the mean time,
            // so I change it too
            fireListChange((REList)evt.getNewValue());
        }
    }

    /** List that stores only the leaf containers of what is added or removed. */
    final static class VectorList extends REList {

        VectorList(String theName) {
            super(theName);
        }

        /**
         * Both collections are reduced to leaf containers, so this list never stores nested lists;
         * a null input becomes an empty vector, which super.addRemove skips.
         */
        public final synchronized void addRemove(Collection<REContainer> add,
                Collection<REContainer> remove) {
            java.util.Vector<REContainer> realAdd = new java.util.Vector<REContainer>();
            collectLeaves(realAdd, add);

            java.util.Vector<REContainer> realRemove = new java.util.Vector<REContainer>();
            collectLeaves(realRemove, remove);

            super.addRemove(realAdd, realRemove);
        }
    }

    /** Special subclass with pointer to filename. */
    final static class FileList extends REList {

        private String fileName;

        FileList(String name, String fileName) {
            super(name);
            this.fileName = fileName;
        }

        public final String getFileName() {
            return fileName;
        }
    }
}
