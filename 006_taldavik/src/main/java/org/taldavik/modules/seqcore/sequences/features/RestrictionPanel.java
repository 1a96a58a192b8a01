/*
 * Navigator panel that follows the global selection: while active it listens for SeqProvider and
 * RichFeatureCookie instances in the given context and forwards them to a lazily created
 * RestrictionNavigatorContent. Sequence changes rebuild the view for the chosen sequence, and
 * feature changes select the matching node. panelActivated must run before either listener can
 * fire, and panelDeactivated unsubscribes both and releases the view.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.netbeans.spi.navigator.NavigatorPanel;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;

public class RestrictionPanel implements NavigatorPanel {

    protected RestrictionNavigatorContent navigator;
    protected Lookup.Result seqselection;
    protected Lookup.Result featselection;
    /**
     * Runs the update on the Swing event thread through Mutex.EVENT; the null check covers an
     * event arriving after panelDeactivated has cleared the result.
     */
    private final LookupListener seqListener = new LookupListener() {

        public final void resultChanged(LookupEvent ev) {
            Mutex.EVENT.readAccess(new Runnable() {

                public final void run() {
                    if (seqselection != null) {
                        display(seqselection.allInstances());
                    }
                }
            });
        }
    };
    private final LookupListener featListener = new LookupListener() {

        public final void resultChanged(LookupEvent ev) {
            Mutex.EVENT.readAccess(new Runnable() {

                public final void run() {
                    if (featselection != null) {
                        select(featselection.allInstances());
                    }
                }
            });
        }
    };

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(RestrictionPanel.class, "LBL_restriction_view");
    }

    @Override
    public String getDisplayHint() {
        return NbBundle.getMessage(RestrictionPanel.class, "HINT_restriction_navigator");
    }

    @Override
    public JComponent getComponent() {
        return getNavigator();
    }

    /**
     * Created on first request and kept for the panel's lifetime; display, select and getLookup
     * read the field directly and rely on this having happened.
     */
    private RestrictionNavigatorContent getNavigator() {
        if (navigator == null) {
            navigator = new RestrictionNavigatorContent();
        }
        return navigator;
    }

    @Override
    public void panelActivated(Lookup context) {
        getNavigator().showWaitNode();
        seqselection = context.lookupResult(SeqProvider.class);
        seqselection.addLookupListener(seqListener);
        // Invoked once by hand with a null event so the current selection is shown without waiting
        // for a change.
        seqListener.resultChanged(null);
        // Feature selection is subscribed without an initial call, so an existing feature
        // selection is applied only once it next changes.
        featselection = context.lookupResult(RichFeatureCookie.class);
        featselection.addLookupListener(featListener);
    }

    @Override
    public void panelDeactivated() {
        getNavigator().showWaitNode();
        if (seqselection != null) {
            seqselection.removeLookupListener(seqListener);
            seqselection = null;
        }

        if (featselection != null) {
            featselection.removeLookupListener(featListener);
            featselection = null;
        }
        if (navigator != null) {
            navigator.release();
        }
    }

    /**
     * Chooses the provider with the highest position below 300 and acts only if exactly one
     * distinct provider holds it: positions 100 and 200 pick the 200 one, while 100, 200, 200 (two
     * providers) give no update. Providers at 300 or above never qualify, and when none is below
     * 300 only those at 0 are considered.
     */
    public void display(Collection<? extends SeqProvider> seqs) {
        int highest = 0;
        for (SeqProvider seq : seqs) {
            int p = seq.getSeqPosition();
            if (p > highest && (p < 300)) {
                highest = p;
            }
        }
        Collection<SeqProvider> hseqs = new ArrayList<SeqProvider>();
        for (SeqProvider p : seqs) {
            int r = p.getSeqPosition();
            if (r == highest && !hseqs.contains(p)) {
                hseqs.add(p);
            }
        }

        RichSequence seq = null;
        if (hseqs.size() == 1) {
            SeqProvider p = hseqs.iterator().next();
            Sequence[] ss = p.getSequences();
            if (ss != null && ss.length > 0 && ss[0] instanceof RichSequence) {
                seq = (RichSequence) ss[0];
                // A selection view is replaced by its parent sequence, so the navigator shows the
                // whole sequence.
                if (seq instanceof SelectionSequence) {
                    seq = ((SelectionSequence) seq).getParent();
                }
            }
        }

        // With no usable sequence the navigator keeps its previous content.
        if (seq != null) {
            navigator.display(seq);
        }
    }

    public void select(Collection<RichFeatureCookie> features) {
        RichFeature rf = null;
        // Only a single selected feature is acted on; no selection or several selected features
        // leave the navigator's selection unchanged.
        if (features.size() == 1) {
            RichFeatureCookie rfc = features.iterator().next();
            rf = rfc.getFeature();
            if (rf != null) {
                navigator.select(rf);
            }
        }
    }

    public Lookup getLookup() {
        return navigator.getLookup();
    }
}
