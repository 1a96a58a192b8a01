/*
 * Keeps the ordered members of one property of an owning element and changes them in two ways.
 * User edits through changeMembers create or drop members and first pass a
 * MultiPropertyChangeEvent to the text container. Parser updates through updateMembers only
 * replace the array and rebind the container's children. In both paths the member array is swapped
 * only after the container accepts the change, then member lifecycles are notified, then the owner
 * fires one property event with the old and new arrays. Subclasses supply member creation and the
 * typed empty arrays.
 */
package org.mellavio.modules.seqformat.model;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.MultiPropertyChangeEvent;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;

/**
 * The ordered member list of one property of a source implementation.
 */
public abstract class ObjectCollection {

    private final Binding.Container container;
    protected ElementCreator creator;
    private final ElementEvents owner;
    private final String propName;
    /**
     * Replaced as a whole and never modified in place, so a reader of the volatile field sees a
     * complete array; null until the first change.
     */
    private volatile Element[] elements;

    public ObjectCollection(Binding.Container container, ElementCreator creator, ElementEvents owner,
            String propName) {
        this.container = container;
        this.creator = creator;
        this.owner = owner;
        this.propName = propName;
    }

    /** Creates a new bound member of the given source. */
    protected abstract ElementImpl createElement(Element parent);

    /** Every member array comes from here. */
    protected abstract Element[] createEmpty(int n);

    /** The members; never null. */
    public Element[] getElements() {
        // Before any change this yields a fresh empty array on each call.
        return elements == null ? createEmpty(0) : elements;
    }

    public ElementImpl getElementImpl(Element el) {
        // Goes through the element's cookie lookup, which returns the implementation itself when
        // it is an ElementImpl.
        return (ElementImpl) el.getCookie(ElementImpl.class);
    }

    /** A user edit: adds copies of the elements or removes them, text included. */
    public void changeMembers(Element[] els, int action) throws SrcException {
        if (action == SrcElement.ADD) {
            add(els);
        } else if (action == SrcElement.REMOVE) {
            remove(els);
        } else {
            // Any action other than ADD or REMOVE is rejected before anything changes.
            throw new IllegalArgumentException("action " + action);
        }
    }

    /** Each copy goes after its position: FIRST = before all, null or a refused member = after the last. */
    private void add(Element[] templates) throws SrcException {
        if (templates.length == 0) {
            return;
        }
        Element[] old = getElements();
        // Positions are asked for only when the subclass itself implements Positioner.Acceptor;
        // otherwise anchors stays null and every copy is appended.
        Positioner.Acceptor acceptor = this instanceof Positioner.Acceptor ? (Positioner.Acceptor) this : null;
        Element[] anchors = acceptor == null ? null : acceptor.findPositions(templates);
        List<Element> list = new ArrayList<Element>(Arrays.asList(old));
        List<ElementImpl> impls = new ArrayList<ElementImpl>();
        // the last element inserted after each anchor, so that new elements keep their order
        Map<Element, Element> lastAfter = new IdentityHashMap<Element, Element>();
        // Worked case: members [A, B] and two copies both anchored after A. The first goes to
        // index 1, giving [A, t1, B], and is recorded as last after A. The second then lands after
        // t1 at index 2, giving [A, t1, t2, B] rather than reversing the order. Appended copies
        // share the null key the same way, which IdentityHashMap accepts.
        for (int i = 0; i < templates.length; i++) {
            ElementImpl impl = createElement(owner.getElement());
            // The copy is filled while the new implementation is still in its created state; if
            // this throws, the member array and container are untouched.
            impl.createFromModel(templates[i]);
            Element anchor = anchors == null ? null : anchors[i];
            // An anchor that is not a current member, or that the acceptor refuses, falls back to
            // null, so the copy is appended.
            if (anchor != null && anchor != Positioner.FIRST
                    && (!list.contains(anchor) || !acceptor.canInsertAfter(anchor))) {
                anchor = null;
            }
            Element after = lastAfter.containsKey(anchor) ? lastAfter.get(anchor) : anchor;
            int index = after == null ? list.size() : after == Positioner.FIRST ? 0 : list.indexOf(after) + 1;
            list.add(index, impl.getElement());
            lastAfter.put(anchor, impl.getElement());
            impls.add(impl);
        }
        Element[] nu = list.toArray(createEmpty(list.size()));
        List<Element> added = new ArrayList<Element>();
        int[] indices = new int[impls.size()];
        // Collects the new elements in their final order, with indices holding their positions in
        // the new array, as the add event expects.
        for (int i = 0; i < nu.length; i++) {
            for (ElementImpl impl : impls) {
                if (impl.getElement() == nu[i]) {
                    indices[added.size()] = i;
                    added.add(nu[i]);
                }
            }
        }
        // The container applies the change to the text first; if it throws, the member array stays
        // as it was and no events fire.
        container.changeMembers(new MultiPropertyChangeEvent(owner.getElement(), propName, old, nu,
                MultiPropertyChangeEvent.TYPE_ADD, added, indices));
        elements = nu;
        for (ElementImpl impl : impls) {
            // Only after the array is swapped do the new members leave their created state.
            impl.notifyCreate();
        }
        owner.fireOwnPropertyChange(new PropertyChangeEvent(owner.getElement(), propName, old, nu));
    }

    private void remove(Element[] els) throws SrcException {
        Element[] old = getElements();
        List<Element> kept = new ArrayList<Element>();
        List<Element> removed = new ArrayList<Element>();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < old.length; i++) {
            // Membership is tested with equals against the given array; given elements that are
            // not members are ignored, and if none match the method returns without events.
            if (Arrays.asList(els).contains(old[i])) {
                removed.add(old[i]);
                indices.add(i);
            } else {
                kept.add(old[i]);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        int[] idx = new int[indices.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = indices.get(i);
        }
        Element[] nu = kept.toArray(createEmpty(kept.size()));
        container.changeMembers(new MultiPropertyChangeEvent(owner.getElement(), propName, old, nu,
                MultiPropertyChangeEvent.TYPE_REMOVE, removed, idx));
        elements = nu;
        for (Element el : removed) {
            // Each removed member fires its own valid true-to-false event before the owner's
            // property event.
            getElementImpl(el).notifyRemove();
        }
        owner.fireOwnPropertyChange(new PropertyChangeEvent(owner.getElement(), propName, old, nu));
    }

    /** A parser update: sets the members, {@code map[k]} being the old index of {@code els[k]} or -1; no text change. */
    public void updateMembers(Element[] els, int[] map) {
        // Members are taken as given and the container only rebinds children, so no text is
        // written. map needs an entry for each of els, each either -1 or an index into the old
        // array.
        Element[] old = getElements();
        Element[] nu = createEmpty(els.length);
        System.arraycopy(els, 0, nu, 0, els.length);
        elements = nu;
        List<Binding> bindings = new ArrayList<Binding>();
        for (Element el : nu) {
            bindings.add(getElementImpl(el).getBinding());
        }
        container.updateChildren(bindings);
        // While the owner is still being created, no member lifecycle events are sent. Otherwise
        // members mapped to -1 leave their created state, and old members no entry points to are
        // told they are removed. For example, old [A, B, C] with map [2, -1] keeps C, creates the
        // new member, and removes A and B.
        if (!owner.isCreated()) {
            boolean[] kept = new boolean[old.length];
            for (int k = 0; k < nu.length; k++) {
                if (map[k] >= 0) {
                    kept[map[k]] = true;
                } else {
                    getElementImpl(nu[k]).notifyCreate();
                }
            }
            for (int j = 0; j < old.length; j++) {
                if (!kept[j]) {
                    getElementImpl(old[j]).notifyRemove();
                }
            }
        }
        // Arrays.equals compares element by element with equals, so a parse yielding the same
        // members in the same order fires no property event.
        if (!Arrays.equals(old, nu)) {
            owner.fireOwnPropertyChange(new PropertyChangeEvent(owner.getElement(), propName, old, nu));
        }
    }
}
