/*
 * Base for context-menu actions on FASTA files. enable() counts the selected nodes backed by a
 * file of MIME type text/biology-seq-fasta. performAction() asks the subclass for a customizer and
 * stops if it gets null. Otherwise a background task walks the selected nodes: it parses each one,
 * checks its SrcElement status and calls performActionAtomic inside that element's runAtomicAsUser
 * block. Subclasses supply getCustomizer and, unless their customizer is an ElementModifier,
 * override performActionAtomic. A failure on one node is logged and shown in the status bar, and
 * the remaining nodes still run.
 */
package org.taldavik.modules.seqbeans.actions;

import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.modules.seqbeans.sequences.ElementModifier;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.actions.CookieAction;

/** 
 * Abstract action used to model all actions that provide customizer
 * as an entry point.
 *
 */
public abstract class FastaCustomizerAction<T> extends CookieAction {

    static final Logger logger = Logger.getLogger(FastaCustomizerAction.class.getName());

    /**
     * False means the platform calls performAction synchronously on the event thread; the parsing
     * and editing still move off that thread through the RequestProcessor post inside
     * performAction.
     */
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected int mode() {
        return MODE_ANY;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{SrcElement.class};
    }

    @Override
    protected boolean enable(Node[] nodes) {
        boolean enable = super.enable(nodes);
        if (enable) {
            enable = doEnable(nodes);
        }
        return enable;
    }

    /**
     * With mode() returning MODE_ANY, whose bits include MODE_ONE, the first branch accepts any
     * selection with at least one FASTA node. For example, three nodes of which two are FASTA give
     * supported 2 and return true, while zero FASTA nodes return false at once.
     */
    boolean doEnable(Node[] nodes) {
        int supported;
        if ((supported = resolveSupported(nodes)) == 0) {
            return false;
        }
        int mode = mode();
        if ((mode & MODE_ONE) != 0) {
            return true;
        } else if (((mode & MODE_ALL) != 0) && (supported == nodes.length)) {
            return true;
        } else if (((mode & MODE_EXACTLY_ONE) != 0) && (nodes.length == 1)) {
            return true;
        }
        if (((mode & MODE_SOME) != 0) && (supported >= nodes.length)) {
            return true;
        }
        return false;
    }

    /**
     * The result ranges from 0 to nodes.length; a node without a lookup, a DataObject, a primary
     * file or the FASTA MIME type is simply not counted.
     */
    protected int resolveSupported(Node[] nodes) {
        int supported = 0;
        for (Node node : nodes) {
            DataObject dobj;
            Lookup l = node.getLookup();
            if (((l != null) &&
                    ((dobj = l.lookup(DataObject.class)) != null))) {
                FileObject f = dobj.getPrimaryFile();
                if ((f != null) && ("text/biology-seq-fasta".equals(f.getMIMEType()))) {
                    supported++;
                }
            }
        }
        return supported;
    }

    /**
     * Returning null cancels the action before any parsing.
     */
    protected abstract T getCustomizer();

    protected void performAction(final Node[] nodes) {
        final T customizer;

        if ((customizer = getCustomizer()) == null) {
            return; // cancel.
        }
        RequestProcessor.getDefault().post(new Runnable() {

            public final void run() {
                int length = nodes.length;
                for (int i = 0; i < length; i++) {
                    final Node node = nodes[i];
                    SeqParser parser;

                    if ((parser = node.getLookup().lookup(SeqParser.class)) == null) {
                        Toolkit.getDefaultToolkit().beep();
                        continue;
                    }
                    Task t = parser.parse(1, false, true);
                    t.waitFinished(); // wait for parsing before modifying
                    SrcElement srcelement;
                    // A node that still has no SrcElement after parsing is skipped silently,
                    // unlike a node with no parser, which beeps.
                    if ((srcelement = node.getLookup().lookup(SrcElement.class)) == null) {
                        continue;
                    }
                    // Only parsed or partly parsed elements are customized; any other status beeps and
                    // skips this node without stopping the rest.
                    if ((srcelement.getStatus() != SrcElement.STATUS_OK)
                            && (srcelement.getStatus() != SrcElement.STATUS_PARTIAL)) {
                        Toolkit.getDefaultToolkit().beep();
                        continue;
                    }
                    try {
                        // Runnable.run cannot throw the checked SrcException, so this one-slot
                        // array carries it out; it is rethrown after runAtomicAsUser returns so
                        // the catch below handles it.
                        final SrcException[] es = new SrcException[1];
                        final SrcElement target = srcelement;
                        srcelement.runAtomicAsUser(new Runnable() {

                            public final void run() {
                                if (customizer != null) {
                                    try {
                                        FastaCustomizerAction.this.performActionAtomic(target, customizer);
                                    } catch (SrcException err) {
                                        es[0] = err;
                                    }
                                }
                            }
                        });
                        if (es[0] != null) {
                            throw es[0];
                        }
                    } catch (SrcException err) {
                        logger.log(Level.INFO, "Error during customization of FASTA sequences", err); // NOI18N
                        StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(FastaCustomizerAction.class, "LBL_errorcustomization"));
                    }
                }
            }
        });
    }

    /** Default implementation of the action */
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) throws SrcException {
        // Subclasses that keep this method must return an ElementModifier from getCustomizer, or
        // this cast throws ClassCastException. Elements are transformed in the order
        // getAllElements returns them, and the first SrcException stops the loop and propagates to
        // performAction's handler.
        ElementModifier strpr = (ElementModifier) customizer;
        Element[] elements = sourceElement.getAllElements();
        for (Element element : elements) {
            try {
                strpr.Transform(element);
            } catch (SrcException serr) {
                throw serr;
            }
        }
    }
}
