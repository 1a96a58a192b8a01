/*
 * Binds a whole source element to its text and keeps its sequence elements' bindings in a
 * ContainerSupport that is created lazily. The container is made on the first call to
 * getSeqElementContainer, when changeMembers sees event type 1 or 5, or when updateChildren gets a
 * non-empty collection. Until then the binding reports itself empty, and insertion is judged
 * against its whole bounds. Once the container exists, offset lookups, insertion checks and member
 * changes defer to it.
 */
package org.taldavik.modules.seqformat.srcgen;

import java.util.Collection;

import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.source.MultiPropertyChangeEvent;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.ContainerSupport;
import org.mellavio.modules.seqformat.srcgen.ElementBinding;
import org.mellavio.modules.seqformat.srcgen.SrcBinding;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.text.PositionBounds;

public class RichSrcBinding extends SrcBinding
        implements Binding.Container, Binding.Source, TextBinding.Container {

    /**
     * Null until initializeContainer runs; once created it is never replaced.
     */
    protected ContainerSupport seqContainer;

    public RichSrcBinding(SrcElement source, SrcText srcText) {
        super(source, srcText);
    }

    public TextBinding.Container getContainer() {
        return this;
    }

    public Binding.Container getSeqElementContainer() {
        initializeContainer();
        return seqContainer;
    }

    public ElementBinding findBindingAt(int offset) {
        ElementBinding binding = super.findBindingAt(offset);
        // The container is asked only when the superclass returns this binding itself; if it has
        // no binding at the offset, this binding is the answer.
        if (binding == this && seqContainer != null) {
            binding = seqContainer.findBindingAt(offset);
            if (binding == null) binding = this;
        }
        return binding;
    }

    // Container

    public PositionBounds findContainerBounds(TextBinding.Container container) {
        if(container == seqContainer) {
            int scsBegin = seqContainer.getFirstPosition().getOffset();
            int scsEnd = seqContainer.getLastPosition().getOffset();
            // An end offset of -1 is taken to mean the container runs to the end of the document:
            // with begin 40 and a document length of 500 the bounds are 40 to 500, or 40 to 40 if
            // no document is loaded.
            if(scsEnd == -1) {
                StyledDocument document = source.getEditorSupport().getDocument();
                scsEnd = document == null ? scsBegin : document.getLength();
            }
            return new PositionBounds(createPos(scsBegin, Position.Bias.Forward),
                    createPos(scsEnd, Position.Bias.Backward));
        }
        // Only the sequence container is known here; any other container is rejected.
        throw new IllegalArgumentException(container.toString());
    }

    public boolean canInsertAfter(Binding binding) {
        // Before the container exists, insertion is allowed only where the source permits writing
        // inside this element's whole bounds.
        return seqContainer == null
                ? source.canWriteInside(wholeBounds)
                : seqContainer.canInsertAfter(binding);
    }

    public void changeMembers(MultiPropertyChangeEvent evt) throws SrcException {
        if (seqContainer == null) {
            // the container is created lazily, only for event types 1 and 5
            int type = evt.getEventType();
            if(type == 1 || type == 5) {
                initializeContainer();
            } else {
                // Other event types are ignored while no container exists.
                return;
            }
        }
        seqContainer.changeMembers(evt);
    }

    protected void initializeContainer() {
        // The guard keeps repeated calls from replacing an existing container and its bindings.
        if (seqContainer != null) return;
        seqContainer = new ContainerSupport(source, this);
    }

    public boolean isEmpty() {
        return seqContainer == null || seqContainer.isEmpty();
    }

    public void updateChildren(Collection newMembers) {
        if (seqContainer == null) {
            // An empty collection with no container changes nothing and does not create one.
            if (newMembers.isEmpty()) {
                return;
            } else {
                initializeContainer();
            }
        }
        seqContainer.updateChildren(newMembers);
    }

}
