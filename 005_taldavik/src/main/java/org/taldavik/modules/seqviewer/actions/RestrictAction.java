/*
 * Finds restriction sites of the selected enzymes inside a nucleotide selection and adds each new
 * site as a feature on the parent sequence. performSeqAction runs one atomic edit: it clips the
 * selection to the parent length, maps the enzymes over that sub-range with a RestrictionMapper,
 * shifts each found site back into parent coordinates, skips sites that match an existing
 * restriction-site feature according to FeatureComparator, and creates the rest. Each site is tied
 * to its enzyme through a cross-reference under the REBASE database name, which FeatureComparator
 * reads back when checking for duplicates. The status bar then reports how many enzymes were
 * tested and how many sites were found.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionMapper;
import org.biojava.bio.molbio.RestrictionSite;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.StrandedFeature;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleCrossRef;
import org.biojavax.SimpleRankedCrossRef;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichFeature;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public class RestrictAction extends ViewerDNAAction {

    private static final Logger logger = Logger.getLogger(RestrictAction.class.getName());
    /**
     * Database name for the enzyme cross-reference written on each new site and matched by
     * FeatureComparator.
     */
    private static String rebaseDbname = "REBASE";

    public static final int PRIORITY_NORMAL = 2;

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return 7;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RestrictAction.class, "LBL_restrict");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqviewer/resources/restrict.gif"; // NOI18N
    }

    /**
     * Only seqs[0] is used; an empty array or a non-selection sequence does nothing, and an
     * IOException from the atomic edit is logged and beeps.
     */
    protected void performSeqAction(Node node, final Sequence[] seqs, boolean isShowing) {
        
        if (seqs.length == 0) {
            return;
        }

        Sequence seq = seqs[0];
        if (!(seq instanceof SelectionSequence)) {
            return;
        }

        SelectionSequence selSeq = (SelectionSequence) seq;
        final RichSequence richSequence = selSeq.getParent();
        final RichLocation location = selSeq.getSelectionLocation();

        SeqEditSupport.BioExceptionalRunnable atomic;
        atomic = new SeqEditSupport.BioExceptionalRunnable() {
            public void run() {

                // esegue il ricalcolo solo sulla selezione
                final RestrictionEnzymeProvider enzymeProvider = (RestrictionEnzymeProvider) Lookup.getDefault().lookup(RestrictionEnzymeProvider.class);
                // The selection is clipped to the parent: a start past the end stops the edit, and
                // an end past it is cut to the length. For example, a selection 90 to 120 on a
                // sequence 100 long maps positions 90 to 100.
                int str, end;
                str = location.getMin();
                if (str > richSequence.length()) {
                    return;
                }

                end = location.getMax();
                if (end > richSequence.length()) {
                    end = richSequence.length();
                }

                // BioJava subList is 1-based and inclusive, so the sub-range covers str through
                // end.
                SymbolList sl = richSequence.subList(str, end);
                RestrictionEnzyme[] enzs = new RestrictionEnzyme[]{};
                // The empty array only supplies the element type to toArray.
                RestrictionEnzyme[] enzysDigest = (RestrictionEnzyme[]) enzymeProvider.getSelectedRestrictionEnzymes().toArray(enzs);

                int counter = 0;
                // Number of enzymes tested, reported in the status text.
                final int enzSize = enzysDigest.length;

                ExecutorService executor = Executors.newCachedThreadPool();
                RestrictionMapper mapper = new RestrictionMapper(executor);
                mapper.setMapAll(true);

                for (int i = 0; i < enzysDigest.length; i++) {
                    mapper.addEnzyme(enzysDigest[i]);
                }

                // The sub-range is wrapped in a new SimpleSequence, so the site positions the
                // mapper finds count from 1 at str rather than from the parent's start.
                Sequence analyzedSequence = new SimpleSequence(sl, "", "", null);
                Sequence seqres = mapper.annotate(analyzedSequence);
                
                // existing restriction sites
                FeatureFilter restFilt;
                restFilt = new RestrictionSiteFeatureFilter();
                // Existing restriction-site features are gathered from the whole parent, not just
                // the selection, so a site already present with the same start and enzyme is not
                // added again.
                FeatureHolder features = richSequence.filter(restFilt);

                Set<RichFeature> featsToInsert = new HashSet<RichFeature>();
                Iterator enzs2 = features.features();
                while (enzs2.hasNext()) {
                    RichFeature feature = (RichFeature) enzs2.next();
                    featsToInsert.add(feature);
                }

                Comparator comparator = new FeatureComparator();

                // Only RestrictionSite features from the mapper result are considered.
                FeatureHolder results = seqres.filter(new FeatureFilter.ByClass(RestrictionSite.class));
                Iterator enz = results.features();
                while (enz.hasNext()) {
                    // counter is raised for each site found, before any skip, so the reported
                    // count includes out-of-range and duplicate sites.
                    counter++;
                    RestrictionSite target;
                    try {
                        target = (RestrictionSite) enz.next();
                        RichFeature.Template toisite;
                        RestrictionEnzyme site;
                        site = target.getEnzyme();

                        toisite = new RichFeature.Template();
                        toisite.sourceTerm = SeqUtilities.getTaldavikTerm();
                        toisite.annotation = new SimpleRichAnnotation();
                        toisite.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm(target.getType());
                        toisite.featureRelationshipSet = new TreeSet<>();

                        // crossrefs
                        Set<SimpleRankedCrossRef> rankedCrossRefs = new TreeSet<SimpleRankedCrossRef>();
                        // The enzyme name is stored as the accession of a REBASE cross-reference
                        // with rank 0.
                        rankedCrossRefs.add(new SimpleRankedCrossRef(new SimpleCrossRef(rebaseDbname, site.getName(), 1), 0));
                        toisite.rankedCrossRefs = rankedCrossRefs;

                        int start, siteEnd;
                        // Positions are shifted by str - 1 into parent coordinates: with a
                        // selection starting at 101, a site at 5 to 10 in the sub-range becomes
                        // 105 to 110. A site whose start or end falls beyond the parent length is
                        // skipped.
                        start = target.getLocation().getMin() + str - 1;
                        if (start > richSequence.length()) {
                            continue;
                        }

                        siteEnd = target.getLocation().getMax() + str - 1;
                        if (siteEnd > richSequence.length()) {
                            continue;
                        }

                        // The negative strand is used only for a non-palindromic enzyme whose site
                        // lies on the negative strand, so palindromic sites always go on the
                        // positive strand.
                        RichLocation.Strand strand = (!target.getEnzyme().isPalindromic() && target.getStrand().equals(StrandedFeature.NEGATIVE)) ? RichLocation.Strand.NEGATIVE_STRAND : RichLocation.Strand.POSITIVE_STRAND;
                        toisite.location = new SimpleRichLocation(new SimplePosition(start), new SimplePosition(siteEnd), 1, strand);

                        // skip same feature
                        SimpleRichFeature feat = new SimpleRichFeature(results, toisite);
                        boolean isSameFeature = false;
                        for (RichFeature richFeature : featsToInsert) {
                            // A zero result means an existing feature has the same minimum
                            // position and the same REBASE accession.
                            if (comparator.compare(feat, richFeature) == 0) {
                                isSameFeature = true;
                                break;
                            }
                        }
                        if (isSameFeature) {
                            continue;
                        }

                        // A failure creating one site is logged, and the loop goes on with the
                        // next site.
                        richSequence.createFeature(toisite);

                    } catch (InvalidTermException ex) {
                        logger.log(Level.INFO, "", ex);
                    } catch (BioException ex) {
                        logger.log(Level.INFO, "", ex);
                    } catch (ChangeVetoException ex) {
                        logger.log(Level.INFO, "", ex);
                    }

                }

                // Shown after the loop, even when no site was created.
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(RestrictAction.class, "LBL_retested") + ": " + enzSize + " - " + NbBundle.getMessage(RestrictAction.class, "LBL_refound") + ": " + counter);
            }
        };

        try {
            SeqEditSupport.invokeAtomicOnSequence(richSequence, atomic);
        } catch (IOException ex) {
            logger.log(Level.INFO, richSequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }

    }

    /**
     * Orders restriction-site features by minimum position, then by the accession of their REBASE
     * cross-reference; in this file it is used only to test for a zero result.
     */
    final class FeatureComparator implements Comparator {

        private FeatureComparator() {
        }

        public int compare(Object o, Object o1) {
            RichFeature prop, comp;
            prop = (RichFeature) o;
            comp = (RichFeature) o1;
            RichFeature feat1 = prop;
            int compareTo;
            // Subtracting positions gives the sign of the order; minimums 105 and 110 give -5.
            compareTo = prop.getLocation().getMin() - comp.getLocation().getMin();
            if (compareTo != 0) {
                return compareTo;
            }

            // prepara iterator confronto enzima
            String enz1 = null;
            // The first REBASE cross-reference met while iterating supplies each feature's enzyme
            // name.
            Set<RankedCrossRef> ranks1 = feat1.getRankedCrossRefs();
            for (Iterator<RankedCrossRef> it = ranks1.iterator(); it.hasNext();) {
                RankedCrossRef crossRef = it.next();
                if (crossRef.getCrossRef().getDbname().equals(rebaseDbname)) {
                    enz1 = crossRef.getCrossRef().getAccession();
                    break;
                }
            }
            String enz2 = null;
            Set<RankedCrossRef> ranks2 = comp.getRankedCrossRefs();
            for (Iterator<RankedCrossRef> it = ranks2.iterator(); it.hasNext();) {
                RankedCrossRef crossRef = it.next();
                if (crossRef.getCrossRef().getDbname().equals(rebaseDbname)) {
                    enz2 = crossRef.getCrossRef().getAccession();
                    break;
                }
            }
            compareTo = enz1.compareTo(enz2);
            return compareTo;
        }
    }
}
