package org.mellavio.modules.seqformat.srcgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.text.Position;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.MultiPropertyChangeEvent;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;

/**
 * The ordered member bindings of one container, in text order.
 */
public class ContainerSupport implements Binding.Container, TextBinding.Container {

    private final SrcText source;
    private final TextBinding.Container parent;
    private List<ElementBinding> children = new ArrayList<ElementBinding>();

    public ContainerSupport(SrcText source, TextBinding.Container parent) {
        this.source = source;
        this.parent = parent;
    }

    /** The last member whose range holds the offset, else null. */
    public ElementBinding findBindingAt(int offset) {
        // The search runs from the last member back. Adjacent ranges share an end offset, so the
        // later member wins there.
        for (int i = children.size() - 1; i >= 0; i--) {
            ElementBinding b = children.get(i).findBindingAt(offset);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The begin of the first member, or offset 0. */
    public PositionRef getFirstPosition() {
        return children.isEmpty()
                ? source.createPos(0, Position.Bias.Forward)
                : children.get(0).wholeBounds.getBegin();
    }

    /** The end of the last member, or offset -1 (open end) without members. */
    public Position getLastPosition() {
        if (children.isEmpty()) {
            // Offset -1 stands for an open end. Callers must not use it as a document offset.
            return new Position() {
                @Override
                public int getOffset() {
                    return -1;
                }
            };
        }
        return children.get(children.size() - 1).wholeBounds.getEnd();
    }

    /** True if text can be written after the binding; null = at the start. */
    public boolean canInsertAfter(Binding b) {
        // For zero-length bounds, the guard loop in canWriteInside runs no step, so only whether
        // the file can be written is checked.
        PositionRef at = b == null ? getFirstPosition() : ((ElementBinding) b).wholeBounds.getEnd();
        return source.canWriteInside(new PositionBounds(at, at));
    }

    /**
     * Writes each added member after the previous member of the new array (or before the first
     * member, or at the free position of an empty container); deletes the removed ones.
     */
    @Override
    public void changeMembers(MultiPropertyChangeEvent evt) throws SrcException {
        int[] indices = evt.getIndices();
        int k = 0;
        if (evt.getEventType() == MultiPropertyChangeEvent.TYPE_ADD) {
            Element[] nu = (Element[]) evt.getNewValue();
            for (Element el : evt.getAffectedItems()) {
                int i = indices[k++];
                PositionRef at;
                // i is an index in the new array, so nu[i - 1] is the preceding member. It must
                // already have text, so adjacent added items must come in ascending index order.
                if (i > 0) {
                    at = bindingOf(nu[i - 1]).wholeBounds.getEnd();
                } else if (!children.isEmpty()) {
                    at = getFirstPosition();
                } else {
                    // The container is empty, so the parent picks a free position inside this
                    // container's bounds.
                    at = source.findFreePosition(parent.findContainerBounds(this));
                }
                ElementBinding b = bindingOf(el);
                b.create(at);
                // children still lacks b, so get(i) is the member that will follow it. Example:
                // next begins at 0 and b ends at 20, so next's begin is moved to 20 and its end is
                // kept.
                if (i < children.size()) {
                    // a position at offset 0 does not move on an insertion there
                    ElementBinding next = children.get(i);
                    int end = b.wholeBounds.getEnd().getOffset();
                    if (next.wholeBounds.getBegin().getOffset() < end) {
                        next.wholeBounds = new PositionBounds(next.createPos(end, Position.Bias.Forward),
                                next.wholeBounds.getEnd());
                    }
                }
                // Added only after the begin fix, so that index i above still named the following
                // member.
                children.add(i, b);
            }
        } else if (evt.getEventType() == MultiPropertyChangeEvent.TYPE_REMOVE) {
            for (Element el : evt.getAffectedItems()) {
                ElementBinding b = bindingOf(el);
                // The text is deleted before the binding leaves the list. If remove throws, the
                // binding stays listed.
                b.remove();
                children.remove(b);
            }
        }
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    /** Replaces the members with the given bindings, in order; no text change. */
    @Override
    public void updateChildren(Collection newMembers) {
        // The new list is built first, so an item that is not an ElementBinding throws before the
        // old list is replaced.
        List<ElementBinding> list = new ArrayList<ElementBinding>();
        for (Object b : newMembers) {
            list.add((ElementBinding) b);
        }
        children = list;
    }

    /** A container support holds no containers. */
    @Override
    public PositionBounds findContainerBounds(TextBinding.Container child) {
        throw new IllegalArgumentException(String.valueOf(child));
    }

    private static ElementBinding bindingOf(Element el) {
        // Every member must carry an ElementImpl cookie whose binding is an ElementBinding;
        // otherwise this throws.
        return (ElementBinding) ((ElementImpl) el.getCookie(ElementImpl.class)).getBinding();
    }
}
