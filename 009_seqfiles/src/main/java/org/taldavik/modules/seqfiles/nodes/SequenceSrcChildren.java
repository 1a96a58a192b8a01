/*
 * Keeps a node's children in step with the parsed source of a sequence data object. addNotify
 * attaches to the data object's source element, asks it to prepare and refreshes the keys. A
 * weakly registered listener re-runs refreshKeys on the Swing event thread when the sequence list
 * or the load status changes. Keys are the source's sequence elements, or a single shared wait or
 * error marker, and createNodes turns each key into one node through the default node factory.
 * removeNotify empties the keys and detaches from the source.
 */
package org.taldavik.modules.seqfiles.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqfiles.source.SequenceElement;
import org.taldavik.modules.seqfiles.source.SequenceSrcElement;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.nodes.SeqNodeFactory;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Node children for a SequenceSrcElement.
 * A simple first implementation using nodes from RichSeqNode.
 */
public class SequenceSrcChildren extends Children.Keys<RichSeqElement> {
    /** Key for the wait node shown while loading a file. */
    private static RichSeqElement waitElement = new RichSeqElement( );
    /** Key for the error node shown after a failure during loading a file. */
    private static RichSeqElement errorElement = new RichSeqElement( );
   /**
    * This class takes care about source changes to refresh its content
    * on main thread.
    */
    final class SourceListener implements PropertyChangeListener {
        /**
         * A refresh is wanted for any "seqelement" change, and for a "status" change unless the
         * new value is 0; other property names are ignored.
         */
        public final void propertyChange( PropertyChangeEvent evt ) {
            boolean update = false;
            if ( "seqelement".equals( evt.getPropertyName( ) ) ) {
                update = true;
            } else if ( "status".equals( evt.getPropertyName( ) ) ) {
                Integer val = (Integer)evt.getNewValue( );
                // status 0 means the source is still loading
                if ( val == null
                     || val.intValue( ) != 0 ) {
                    update = true;
                }
            }
            if ( update ) {
                // The key update is not done inside the listener call but posted to run later on
                // the Swing event thread.
                SwingUtilities.invokeLater(new Runnable( ) {
                    private SourceListener listener = SourceListener.this;
                    public final void run( ) {
                        listener.getSequenceSrcChildren( ).refreshKeys( );
                    }
                });
            }
        }
        final SequenceSrcChildren getSequenceSrcChildren( ) {
            return SequenceSrcChildren.this;
        }
    }

    private SequenceDataObject dataObject;
    protected SequenceSrcElement element;
    /**
     * propertyListener is a weak wrapper around sourceListener, so sourceListener is held strongly
     * here to keep the wrapper's target alive as long as these children exist.
     */
    private PropertyChangeListener propertyListener;
    private SourceListener sourceListener;
    
    /** Most of implementations are just factories for the list. */
    private SeqNodeFactory nodeFactory;
    
    public SequenceSrcChildren( SequenceDataObject dataObject ) {
        this.dataObject = dataObject;
        this.nodeFactory = DefaultSeqNodeFactory.DEFAULT_FACTORY;
    }

    /**
     * Implementation of Node.Children.Keys
     */
    @Override
    protected Node[] createNodes( RichSeqElement key ) {
         // Markers are matched by identity, so only the two shared static instances give wait or
         // error nodes; any other key becomes a sequence node.
         if ( waitElement == key ) {
            return new Node[] {nodeFactory.createWaitNode( )};
        } else if ( errorElement == key ) {
            return new Node[] {nodeFactory.createErrorNode( )};
        } else {
            return new Node[] {nodeFactory.createRichSeqNode( key )};
        }
    }
    @Override
    protected void addNotify( ) {
        // realize the content
        this.setSrcElement( (SequenceSrcElement)this.dataObject.getSource( ) );
        refreshKeys( );
    }

    @Override
    protected void removeNotify( ) {
        // clear the content and release resources
        setKeys( Collections.<RichSeqElement>emptySet( ) );
        // Passing null detaches the listener from the current element and leaves no source
        // attached.
        this.setSrcElement( null );
    }
    public void setSrcElement( SequenceSrcElement element )
    {
        // The listener is always removed from the old element before switching, and the weak
        // wrapper is made once, on the first non-null element, then reused for later ones.
        if ( this.element != null ) {
            this.element.removePropertyChangeListener( propertyListener );
        }
        this.element = element;
        if ( this.element != null ) {
            if ( this.propertyListener == null ) {
                this.sourceListener = new SourceListener( );
                this.propertyListener = WeakListeners.propertyChange(
                        this.sourceListener, this.element );
            }
            this.element.addPropertyChangeListener( this.propertyListener );
            // delegate the call to SequenceSrcElement#prepare
            this.element.prepare( );
        }
    }
    
    final void refreshKeys() {
        SequenceSrcChildren children = this;
        // without a source element the status is treated as failed (1)
        int status = (this.element != null
                      ? this.element.getStatus( )
                      : 1);
        // Status 2 or 3 lists the sequences, 1 shows the error node, 0 shows the wait node; for
        // example a loaded source with three sequences at status 2 yields three keys and so three
        // sequence nodes.
        switch ( status ) {
        case 2:
        case 3:
            List<SequenceElement> keys
                    = new LinkedList<SequenceElement>( );
            List<RichSeqElement> elements = Arrays.asList(
                    children.element.getAllRichSeqElements( ) );
            for ( int i = 0; i < elements.size( ); i++ ) {
                // Each element the source returns must be a SequenceElement, otherwise this cast
                // throws.
                SequenceElement chel = (SequenceElement)elements.get(i);
                keys.add( chel );
            }
            children.setKeys( keys );
            break;
        case 1:
            children.setKeys( new RichSeqElement[] { errorElement } );
            break;
        case 0:
            children.setKeys( new RichSeqElement[] { waitElement } );
            // Status 0 can only come from a non-null element, since a missing element maps to 1,
            // so prepare is called on a real source here.
            this.element.prepare( );
            break;
        default:
            // we ignore unknown statuses from SequenceSrcElement
            break;
        }
    }
}
