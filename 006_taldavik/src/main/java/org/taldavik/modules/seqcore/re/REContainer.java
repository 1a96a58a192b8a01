package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;

import org.openide.nodes.Node;

/** A collection of restriction enzymes.
 *
 */
public interface REContainer extends Node.Cookie {

    /** Name of property that represents restriction enzyme in the container.
     * Fired when content of this container or some of its subcontainers
     * is changed.
     */
    public static final String PROP_RE      = "re";

    /** Name of property that represents a list of restriction enzymes in
     * the container. Fired
     * when content of this container or some of its subcontainers is
     * changed. For leaf containers list is always empty, so
     * property never changes.
     */
    public static final String PROP_LIST    = "list";
 
    /** Name of property that represents visual label of the container.
     * Fired every time when container is (de)selected.
     */

    public static final String PROP_ICON    = "reicon";

    /**
     * This shared collection is immutable, so callers must not add to it.
     */
    public static final Collection<REContainer> EMPTY_COLLECTION =
            Collections.emptyList();
 
    /** Should return <CODE>true</CODE> if ant only if this container
     * contains any subcontainers.
     */
    public boolean hasSubcontainers();
 
    /** Should return collection of container contents that are
     * of type <CODE>REContainer</CODE>. If container has no such
     * elements, it should return <CODE>EMPTY_COLLECTION</CODE>.
     */
    public Collection<REContainer> getContainers();
 
    /** Should return leaf containers of the tree of containers. */
    public Collection<REContainer> getAllLeafContainers();
 
    /** Should return name of this container. */
    public String getName();
 
    /** Should return description of this restriction enzyme container. */
    public String getDescription();

    /** Adds listener that will be fired every time when content of container
     * changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Listeners should be removed through the same container they were added to.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
