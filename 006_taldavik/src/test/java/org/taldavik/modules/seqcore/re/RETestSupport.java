package org.taldavik.modules.seqcore.re;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.biojava.bio.molbio.RestrictionEnzyme;

/**
 * Brings the restriction manager up headless and fills its selected list the way the chooser's
 * selection pane does (a VectorList the manager listens to).
 */
public final class RETestSupport {

    /**
     * Created and attached to the manager only once, so later select calls reuse it and the
     * manager never gets a second listener for it.
     */
    private static REList.VectorList selected;

    private RETestSupport() {
    }

    /** The manager once the enzyme files are loaded and the prototypes are assigned. */
    public static DefaultRestrictionManager ready() throws Exception {
        DefaultRestrictionManager manager = DefaultRestrictionManager.getDefault();
        // Called only for its side effect of loading the enzyme files; the returned set is not
        // needed here.
        manager.getAllRestrictionEnzymes();
        // prototypes are assigned on the event thread (postInitialization)
        EventQueue.invokeAndWait(new Runnable() {
            // The empty task only waits for the queue: invokeAndWait returns after everything
            // posted before it has run, so the prototypes are in place.
            public void run() {
            }
        });
        return manager;
    }

    /** Makes the named enzymes the selected list and uses it ("selected-set" on). */
    public static void select(String... names) throws Exception {
        DefaultRestrictionManager manager = ready();
        if (selected == null) {
            selected = new REList.VectorList("selected");
            // Attached only when the list is first made, so the listener is registered once per
            // test run.
            manager.attachListListener(selected);
        }
        Collection<REContainer> items = new ArrayList<REContainer>();
        for (String name : names) {
            items.add(DefaultRestrictionManager.getRestrictionNuclease(name));
        }
        // The current leaves are passed as the ones to remove, so the list ends up holding just
        // the named enzymes instead of adding to earlier calls.
        selected.addRemove(items, selected.getAllLeafContainers());
        // Without this flag on, the selected list does not decide what
        // getSelectedRestrictionEnzymes returns.
        manager.setREProperty(DefaultRestrictionManager.SELECTED_SET, Boolean.TRUE);
    }

    /** Sets the six filter flags in the order blunt, 5', 3', isoschizomers, palindromes, non-palindromes. */
    public static void filters(boolean... on) throws Exception {
        DefaultRestrictionManager manager = ready();
        String[] keys = {DefaultRestrictionManager.FILTER_BLUNT, DefaultRestrictionManager.FILTER_5PROTRUDING,
            DefaultRestrictionManager.FILTER_3PROTRUDING, DefaultRestrictionManager.FILTER_NOISOSCHIZOMER,
            DefaultRestrictionManager.FILTER_PALINDROME, DefaultRestrictionManager.FILTER_NOPALINDROME};
        // The arguments need at least six values: fewer throw ArrayIndexOutOfBoundsException, and
        // any extra ones are ignored.
        for (int i = 0; i < keys.length; i++) {
            manager.setREProperty(keys[i], on[i]);
        }
    }

    /** Names of the enzymes the manager hands to the analyses, sorted. */
    public static Set<String> selectedNames() throws Exception {
        // A TreeSet keeps the names sorted and without duplicates, so the result does not depend
        // on the manager's order.
        Set<String> names = new TreeSet<String>();
        for (RestrictionEnzyme re : ready().getSelectedRestrictionEnzymes()) {
            names.add(re.getName());
        }
        return names;
    }
}
