package org.taldavik.ibe.seqcore.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.actions.SequenceAction;
import org.taldavik.ibe.seqcore.sequences.ComponentSeqModifier;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

/** An abstract class for actions that handle sequence modifications.
 *  Subclasses supply a {@link SeqModifier.Transformer} for their
 *  sequence transformation. The performAction method is implemented
 *  here: the implementation invokes the <CODE>ModifySequences</CODE>
 *  method on each of the <CODE>SeqModifier</CODE>s, passing in
 *  the transformer returned by the <CODE>getTransformer</CODE>
 *  method.
 *
 */
public abstract class SequenceModifierAction extends SequenceAction {
    private final static Logger logger = Logger.getLogger(SequenceModifierAction.class.getName ());

    protected static final Object modifierLock = new Object();

    /** This method is implemented to return <CODE>SeqModifier</CODE>.
     */
    protected Class[] cookieClasses () {
        return new Class[] { SeqModifier.class };
    }

    /** Specifies the minimum number of nodes that this action requires.
     */
    protected int getMinLength () {
        return 1;
    }

    /** This default implementation looks for
     *  <CODE>SeqModifier</CODE>s (preferring
     *  <CODE>ComponentSeqModifier</CODE>s) in the global context, then
     *  iterates over them to determine whether they can handle the
     *  sequence format of this action, using the <CODE>canModify</CODE>
     *  methods of the modifiers.
     * 
     *  @param activatedNodes array of nodes to be examined
     *  @see SeqModifier#canModify
     *  @return <CODE>true</CODE> iff the action can modify
     *          (some) of the <CODE>activatedNodes</CODE>.
     */
    protected boolean doEnable (Node[] activatedNodes) {
        Lookup lookup = Utilities.actionsGlobalContext();
        // Component-level modifiers win; the general SeqModifier lookup is used only when none are
        // in the global context.
        Collection modifiers =
                lookup.lookupAll(ComponentSeqModifier.class);
        if (modifiers.isEmpty()) {
            modifiers = lookup.lookupAll(SeqModifier.class);
        }
        SeqModifier modifier;
        int length = 0;
        // Counts the modifiers that accept this action's sequence format; that count stands in for
        // the number of applicable nodes below.
        Iterator iter = (Iterator) modifiers.iterator();
        while (iter.hasNext()) {
            modifier = (SeqModifier) iter.next();
            if (modifier.canModify(getSequenceFormat())) {
                length++;
            }
        }
        if (length == 0) {
            /* No modifiers for this sourcetype */
            return false;
        }
        // The applicable count is the number of modifiers, not of nodes, so the mode 4 and mode 2
        // tests compare modifiers against selected nodes.
        int applicableNodes = length;
        // Mode bits are tested in order 1, 4, 8, 2 and the first one that matches enables the
        // action; bit 1 enables it regardless of the selection.
        int mode = mode();
        if ((mode & 1) != 0) {
            /* No additional requirements */
        } else if ((mode & 4) != 0
                && applicableNodes == activatedNodes.length) {
            /* All nodes may be modified, and all were */
        } else if ((mode & 8) != 0 && activatedNodes.length == 1) {
            /* A single selected node is sufficient */
        } else if ((mode & 2) != 0
                && applicableNodes >= activatedNodes.length) {
            /* At least a certain number of nodes have to be
             * modifiable in the selection */
        } else {
            /* None of the permitted cases apply */
            return false;
        }
        return true;
    }


    /**
     * Called once per performAction, and the same transformer is handed to every modifier.
     */
    protected abstract SeqModifier.Transformer getTransformer ();

    /** Applies each of the modifiers using the supplied transformer.
     *  Specifically, the action looks up the {@link ComponentSeqModifier}s
     *  in the global context, falling back to all {@link SeqModifier}s
     *  when there are none. A {@link SeqModifier.Transformer} is obtained
     *  from the {@link #getTransformer} method. For each of the modifiers
     *  returned by lookup <CODE>ModifySequences</CODE> is invoked,
     *  passing in the <CODE>transformer.</CODE>
     *
     *  @param nodes the nodes to perform this action on
     */
    protected void performAction (final Node[] nodes) {
        Lookup lookup = Utilities.actionsGlobalContext();
        // Same lookup and fallback as doEnable, so the modifiers run are the ones the enablement
        // check counted, though here no canModify filter is applied.
        Collection modifiers =
                lookup.lookupAll(ComponentSeqModifier.class);
        if (modifiers.isEmpty()) {
            modifiers = lookup.lookupAll(SeqModifier.class);
        }
        SeqModifier modifier;
        Iterator iter = modifiers.iterator();
        // Obtained before the loop so every modifier receives one shared transformer instance.
        SeqModifier.Transformer transformer = getTransformer();
        while (iter.hasNext()) {
            modifier = (SeqModifier) iter.next();
            logger.fine("modifier invoked");
            modifier.ModifySequences(transformer);
        }
    }
}
