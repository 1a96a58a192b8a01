package org.taldavik.modules.fasta.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.fasta.FastaDataObject;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.source.FastaSrcElement;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Child keys for a FASTA source: a single wait or error placeholder, or one key per sequence
 * element.
 */
public class FastaSrcChildren extends Children.Keys<SeqElement> {
    /** Shared instance of a WAIT element which just says to show
     * a wait node in the children. */
    private static SeqElement WAIT_ELEMENT = new SeqElement();
    /** Shared instance of an ERROR element which just says to show
     * an error node in the children. */
    private static SeqElement ERROR_ELEMENT = new SeqElement();
    static {
        new SeqElement();
    }

    /** DataObject that created the children. */
    private FastaDataObject dataObject;
    /** The main element that works as source of children. */
    protected FastaSrcElement element;
    /** Result listener on elements. */
    private PropertyChangeListener listener;

    /** Status listener on the element. */
    private StatusListener statusListener;

    private DefaultNodeFactory nodeFactory;

    /** C'tor. Creates new FastaSrcChildren.
     */
    public FastaSrcChildren(FastaDataObject dataObject) {
        this.dataObject = dataObject;

        nodeFactory = DefaultNodeFactory.DEFAULT_FACTORY;
    }

    // Overrides of children methods

    @Override
    protected Node[] createNodes(SeqElement element) {
        if(WAIT_ELEMENT == element)
            return new Node[] { nodeFactory.createWaitNode() };
        if(ERROR_ELEMENT == element)
            return new Node[] { nodeFactory.createErrorNode() };

        return new Node[] { nodeFactory.createSeqNode(element) };
    }

    @Override
    protected void addNotify() {
        // Attaching the source also starts its preparation, and refresh shows what state it is
        // already in.
        setSrcElement((FastaSrcElement)dataObject.getSource());
        refreshKeys();
    }

    @Override
    protected void removeNotify() {
        // Clearing keys and detaching the source stops listening while no children are shown.
        setKeys(Collections.<SeqElement>emptySet());
        setSrcElement(null);
    }

    /** Sets the element object to work with.
     * @param element element to use
     */
    public void setSrcElement(FastaSrcElement element) {
        if (this.element != null) {
            // uninstall listeners
            this.element.removePropertyChangeListener(listener);
        }

        this.element = element;

        if (this.element != null) {
            // The listener is made once and reused on later sources; it is weak, so this object is
            // not kept alive by the element.
            if (listener == null) {
                // create listeners
                statusListener = new StatusListener();

                listener = WeakListeners.propertyChange(statusListener, this.element);
            }

            // install listeners
            this.element.addPropertyChangeListener(listener);

            // start preparing the element
            this.element.prepare();
        }
    }

    final void refreshKeys() {
        // a missing element is treated as a failed parse
        int status = element == null ? SrcElement.STATUS_ERROR : element.getStatus();
        switch (status) {
            case SrcElement.STATUS_NOT:
                // has not been prepared (and not asked for preparation)
                setKeys(new SeqElement[] { WAIT_ELEMENT });
                // ask the element to start preparation
                element.prepare();
                break;

            case SrcElement.STATUS_ERROR:
                // has failed
                setKeys(new SeqElement[] { ERROR_ELEMENT });
                break;

            case SrcElement.STATUS_PARTIAL:
            case SrcElement.STATUS_OK:
                // already prepared the element, can assign write elements
                // right now.

                LinkedList<SeqElement> ll = new LinkedList<SeqElement>();
                List<FastaSeqElement> ls = Arrays.asList(element.getAllFastaSeqElements());
                for (int i=0; i<ls.size(); i++) {
                    ll.add((FastaSeqElement)ls.get(i));
                }
                setKeys(ll);
                break;

            default:
                // other level, ignore
                break;
        }
    }

    /** Listener to status of element and filter.
     */
    private final class StatusListener implements PropertyChangeListener {
        public final void propertyChange(PropertyChangeEvent ev) {
            String name = ev.getPropertyName();
            // A change to the element list always refreshes; a status change refreshes unless it
            // went back to 0.
            boolean refresh = "seqelement".equals(name); // NOI18N
            if (!refresh && "status".equals(name)) { // NOI18N
                Integer status = (Integer) ev.getNewValue();
                refresh = status == null || status.intValue() != 0;
            }

            if(refresh) {
                // refresh the children from SwingUtil thread so that they
                // do not deliver events
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        StatusListener.this.outer().refreshKeys();
                    }
                });
            }
        }

        /** Get outer class.
         * @return the outer class
         */
        final FastaSrcChildren outer () {
            return FastaSrcChildren.this;
        }
    }
}
