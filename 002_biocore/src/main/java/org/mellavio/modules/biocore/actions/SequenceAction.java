package org.mellavio.modules.biocore.actions;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Base of the actions that work on sequences of a given format. The action is
 * enabled through doEnable, which subclasses may replace.
 */
public abstract class SequenceAction extends CookieAction {

    /**
     * @return the format bitmask the action accepts: 0x20000 DNA, 0x40000 RNA,
     * 0x80000 protein, ORed together; 0 means unknown
     */
    protected abstract int getSequenceFormat();

    /** Smallest sequence length accepted. */
    protected int getMinLength() {
        // Together with Integer.MAX_VALUE this accepts any length. Subclasses narrow the range.
        return 0;
    }

    /** Largest sequence length accepted. */
    protected int getMaxLength() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // Routed through doEnable so subclasses can add checks and still reach the cookie check
        // through super.
        return doEnable(nodes);
    }

    /** The cookie check of CookieAction. */
    protected boolean doEnable(Node[] nodes) {
        return super.enable(nodes);
    }

    /** @return the name, or "untitled" when it is empty */
    protected String windowTitle(String name) {
        // Null counts as empty, so both give the bundle's untitled label.
        return name == null || name.isEmpty() ? NbBundle.getMessage(SequenceAction.class, "LBL_untitled") : name;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // False makes the action run synchronously, not in a background request processor.
        return false;
    }
}
