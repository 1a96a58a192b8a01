/*
 * Presents each contiguous block of a feature's location as a leaf node in the NetBeans node tree,
 * and supplies the child factory that produces those nodes. FeatureChildren listens for location
 * changes on a feature and, when it refreshes, splits a non-contiguous location into its blocks,
 * wrapping each as a LocationNode whose clone becomes the visible child. Each LocationNode offers
 * a fixed action list whose first entry, SelectFeatureAction, is also the default action: it asks
 * the owning sequence to show itself and then to select the block. Through SeqProvider the node
 * also exposes its block as a newly built subsequence.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.mellavio.modules.biocore.actions.SequenceAnalysisContextAction;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Location;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankLocationParser;
import org.taldavik.ibe.taldavik.cookies.SeeCookie;
import org.taldavik.ibe.seqcore.actions.ExportSequenceContextAction;
import org.taldavik.ibe.seqcore.actions.SequenceOperationsContextActionInline;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.openide.actions.PropertiesAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class LocationNode extends AbstractNode implements SeqProvider {

    /**
     * Always contiguous, as the constructor asserts; it drives the display name, the icon choice,
     * the subsequence and the select action.
     */
    private final RichLocation location;
    /**
     * Built once per node and returned as is by getActions whatever the context flag; null entries
     * are separators, and index 0 must stay SelectFeatureAction because getPreferredAction returns
     * actions[0].
     */
    private final Action[] actions = new Action[]{
        new SelectFeatureAction(this),
        null,
        SystemAction.get(SequenceAnalysisContextAction.class),
        SystemAction.get(ExportSequenceContextAction.class),
        SystemAction.get(SequenceOperationsContextActionInline.class),
        null,
        SystemAction.get(PropertiesAction.class)
    };

    public LocationNode(RichLocation location) {
        super(Children.LEAF);
        // Only checked when assertions are enabled; FeatureChildren passes blocks from
        // blockIterator, which are contiguous.
        assert location.isContiguous();
        this.location = location;
        setName(location.toString());
        // A negative strand picks the negative icon and a positive strand the positive one; any
        // other strand value, such as unknown, falls through to the unknown icon.
        setIconBaseWithExtension(RichLocation.Strand.NEGATIVE_STRAND.equals(location.getStrand())
                ? "org/taldavik/modules/seqcore/resources/block_negative.png"
                : RichLocation.Strand.POSITIVE_STRAND.equals(location.getStrand())
                ? "org/taldavik/modules/seqcore/resources/block_positive.png"
                : "org/taldavik/modules/seqcore/resources/block_unknown.png");
    }

    @Override
    public String getHtmlDisplayName() {
        String out = "";
        String description = "";
        // Genbank text can hold '<' or '>' for fuzzy ends, which would break the HTML; the two
        // checks below escape the first occurrence of each, so "<1..>50" becomes "&lt;1..&gt;50".
        description = GenbankLocationParser.writeLocation(location);
        int index = -1;
        if ((index = description.indexOf('<')) != -1) {
            String beforeMatch = description.substring(0, index);
            String afterMatch = description.substring(index + 1, description.length());
            description = beforeMatch + "&lt;" + afterMatch;
        }
        if ((index = description.indexOf('>')) != -1) {
            String beforeMatch = description.substring(0, index);
            String afterMatch = description.substring(index + 1, description.length());
            description = beforeMatch + "&gt;" + afterMatch;
        }

        out += "<font color=#8a8a8a> " + description + "</font>";
        return out;
    }

    @Override
    public <T extends Cookie> T getCookie(Class<T> klass) {
        // True when the requested type is SeqProvider or one of its supertypes, so such requests
        // return this node itself without consulting the lookup.
        if (klass.isAssignableFrom(SeqProvider.class)) {
            return klass.cast(this);
        }
        // Any other type comes from the node's lookup, and a result is returned only if it is a
        // Cookie; otherwise the method returns null.
        Object o = super.getLookup().lookup(klass);
        if (Cookie.class.isInstance(o)) {
            return klass.cast(o);
        }
        return null;
    }

    @Override
    public Action[] getActions(boolean context) {
        return actions;
    }

    @Override
    public Action getPreferredAction() {
        return actions[0];
    }

    @Override
    public Sequence[] getSequences() {
        // The feature's parent is the sequence the block belongs to; only a RichSequence parent
        // yields a result, and anything else gives an empty array.
        FeatureHolder fh = location.getFeature().getParent();
        if (RichSequence.class.isAssignableFrom(fh.getClass())) {
            RichSequence rs = (RichSequence) fh;
            String acc = RichSequenceFactory.createAccession(rs.getName());
            // Copies the block's min..max span of the parent into a new sequence in the default
            // namespace, passing the same accession, generated from the parent's name, for both
            // name and accession.
            RichSequence ors = SequenceFactory.subSequence(rs, location.getMin(),
                    location.getMax(), RichObjectFactory.getDefaultNamespace(), acc,
                    acc, "", 1, 0.0);
            return new Sequence[]{ors};
        }
        return new Sequence[0];
    }

    @Override
    public int getSeqPosition() {
        // Fixed priority read by RestrictionPanel.display, which only considers positions below
        // 300, so this provider never wins that choice.
        return 300;
    }

    /**
     * Default action of a LocationNode; it keeps a reference to its node so it can read the
     * location when fired.
     */
    static class SelectFeatureAction extends AbstractAction {

        private final LocationNode node;

        public SelectFeatureAction(LocationNode node) {
            super();
            putValue(Action.NAME, NbBundle.getMessage(LocationNode.class, "LBL_viewerselect"));
            putValue(Action.SMALL_ICON,
                    new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/seqcore/resources/feature.gif")));
            this.node = node;
        }

        /**
         * Does nothing when the location has no feature. Otherwise it first opens a viewer through
         * the parent's SeeCookie when the parent is AtomicModifiable. Then, if the parent is a
         * SequenceSelector, it queues the block's selection on the event thread so that it runs
         * after the current event.
         */
        public void actionPerformed(ActionEvent e) {
            final RichLocation l = node.location;
            RichFeature f = l.getFeature();
            if (f != null) {
                final RichSequence seq = (RichSequence) f.getParent();
                if (seq instanceof AtomicModifiable) {
                    SeeCookie see = ((AtomicModifiable) seq).getCookie(SeeCookie.class);
                    if (see != null) {
                        see.view();
                    }
                }
                if (seq != null && seq instanceof SequenceSelector) {
                    SwingUtilities.invokeLater(new Runnable() {

                        private RichSequence sequence;
                        private RichLocation selected;

                        {
                            this.sequence = seq;
                            this.selected = l;
                        }

                        public final void run() {
                            ((SequenceSelector) sequence).setSelectedSequence(selected);
                        }
                    });
                }
            }
        }
    }

    /**
     * Child factory for a feature node: its keys are LocationNodes, one per block of a split
     * location, and it recomputes them whenever the feature's location changes.
     */
    public static class FeatureChildren extends ChildFactory<Node> implements ChangeListener {

        private final RichFeature feature;

        public FeatureChildren(RichFeature feature) {
            super();
            this.feature = feature;
            // Registered only for the LOCATION change type, so other edits to the feature do not
            // trigger a refresh.
            feature.addChangeListener(this, RichFeature.LOCATION);
        }

        protected Node createNodeForKey(Node key) {
            // The displayed node is a clone of the key node rather than the key itself.
            return key.cloneNode();
        }

        @Override
        protected boolean createKeys(List<Node> list) {
            // A contiguous location yields no keys; returning true in both branches tells the
            // factory the key list is complete.
            if (feature.getLocation().isContiguous()) {
                return true;
            }
            Iterator i = feature.getLocation().blockIterator();
            while (i.hasNext()) {
                Location loc = (Location) i.next();
                // enrich wraps each plain block as a RichLocation so it can back a LocationNode; a
                // join of 1..10 and 20..30 adds two nodes.
                list.add(new LocationNode(RichLocation.Tools.enrich(loc)));
            }
            return true;
        }

        public void preChange(ChangeEvent ce) throws ChangeVetoException {
        }

        public void postChange(ChangeEvent ce) {
            // Asks the factory to recompute its keys after a location change, passing false so the
            // recomputation is not forced to run at once on the calling thread.
            refresh(false);
        }
    }
}
