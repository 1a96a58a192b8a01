/*
 * Lays out the CDS features of one strand as separate rows in the viewer. Adding, removing or
 * changing a feature only records it in one of three identity sets. updateLines later works
 * through those sets under the line lock: it builds CDSUniliner rows, keeps them ordered by
 * feature rank, numbers their positions outward from origin and updates them. getOrCreateLine
 * gives each display line one CDSLine at the origin position, and invalidating a CDSLine sets the
 * dirty flag that makes the next updateLines discard invalid container lines. The sign of origin
 * picks both the strand and the direction in which rows are numbered.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeType;
import org.biojavax.Note;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;

public class CDSLiner extends FeaturePiper {

    private static final Logger logger =
        Logger.getLogger(CDSLiner.class.getName());

    public static String CDS_KEY = "CDS";

    public static final int CDSSEN_ZPOS = 10000;
    public static final int CDSINV_ZPOS = -10000;

    public static final String CDSSEN_ID = "org.taldavik.modules.seqviewer.features.CDSLiner#SEN";
    public static final String CDSINV_ID = "org.taldavik.modules.seqviewer.features.CDSLiner#INV";

    /**
     * Strand accepted by this liner and the numbering step, both fixed in the constructor by the
     * sign of origin.
     */
    private RichLocation.Strand strand;
    private int step;
    private int origin;

    /**
     * Maps each feature to its row, and lists the rows in rank order; both stay null until the
     * first feature is laid out.
     */
    private Map<RichFeature, CDSUniliner> linesByFeature;
    private List<CDSUniliner> orderedLines;

    /**
     * Pending work, matched by identity rather than equals; updateLines consumes these sets and
     * clears them.
     */
    private final Set<RichFeature> addedFeatures;
    private final Set<RichFeature> removedFeatures;
    private final Set<RichFeature> changedFeatures;

    /**
     * Container lines created by getOrCreateLine, kept so that empty or invalid ones can be
     * removed.
     */
    private Collection<CDSLine> cdsLines;
    private boolean dirty = false;

    public CDSLiner(ViewerDocument doc, int origin) {
        super(doc, CDSLiner.CDS_KEY, false);

        this.origin = origin;
        // A negative origin selects the negative strand and numbers rows downward; origin -2, for
        // example, puts rows at -3, -4 and so on. Any other origin, including 0, selects the
        // positive strand.
        strand = origin < 0 ? RichLocation.Strand.NEGATIVE_STRAND :
             RichLocation.Strand.POSITIVE_STRAND;
        step = origin < 0 ? -1 : 1;

        addedFeatures = new IdentityHashSet<RichFeature>();
        removedFeatures = new IdentityHashSet<RichFeature>();
        changedFeatures = new IdentityHashSet<RichFeature>();
    }

    public RichLocation.Strand getStrand() {
        return strand;
    }

    protected boolean acceptFeature(RichFeature feature) {
        boolean accepted = strand == ((RichLocation)
             feature.getLocation()).getStrand();

        return accepted;
    }

    protected void addFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            super.addFeature(feature);
            addedFeatures.add(feature);
        }
    }

    /**
     * A removal cancels a pending add of the same feature, so a feature added and then removed
     * before updateLines never gets a row.
     */
    protected void removeFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            super.removeFeature(feature);
            addedFeatures.remove(feature);
            removedFeatures.add(feature);
        }
    }

    /**
     * With update set, the change is handled as a removal. Otherwise only location changes and the
     * codon_start, pseudo and transl_table notes count, and any other change is ignored. A feature
     * still waiting to be added is left alone, because its row will be built from its current
     * state.
     */
    protected void changeFeature(RichFeature feature,
                                                        ChangeEvent ev, boolean update) {
        synchronized (getlineLock()) {
            if (update) {
                removeFeature(feature);
            } else {
                boolean isLocationChange = false;
                ChangeType changeType = ev.getType();
                if (RichFeature.LOCATION == changeType) {
                    isLocationChange = true;
                } else if (Note.VALUE == changeType) {
                    // only these note terms affect the translated line
                    Note source = (Note) ev.getSource();
                    String name = source.getTerm().getName();
                    isLocationChange = "codon_start".equals(name) ||
                        "pseudo".equals(name) ||
                        "transl_table".equals(name);
                }

                if (isLocationChange) {
                    if (addedFeatures.contains(feature)) {
                        //no updates, need to add yet
                        return;
                    }

                    super.changeFeature(feature, ev, update);
                    changedFeatures.add(feature);
                }
            }
        }
    }

    protected void updateLines() {
        synchronized (getlineLock()) {
            List<CDSUniliner> toUpdateLines = null;
            List<CDSUniliner> toUpdatePosLines = null;

            // Dirty means some CDSLine was invalidated, so invalid lines are dropped from cdsLines
            // before the new layout. The document's text lock is released for this scan and always
            // taken back in finally.
            if (dirty && cdsLines != null) {
                try {
                    getDocument().unlockText();
                    for (Iterator<CDSLine> li = cdsLines.iterator(); li.hasNext();) {
                        CDSLine l = li.next();
                        if (!l.isValid()) {
                            li.remove();
                        }
                    }
                } finally {
                    getDocument().lockText();
                }
            }
            
            //unbind removed features
            if (!removedFeatures.isEmpty()) {
                toUpdateLines = new ArrayList<CDSUniliner>();
                for (RichFeature feature : removedFeatures) {
                    // A feature removed before it was ever laid out has no line and is skipped.
                    CDSUniliner l = linesByFeature == null ? null : linesByFeature.get(feature);
                    if (l == null) {
                        changedFeatures.remove(feature);
                        continue;
                    }
                    // The row is invalidated, queued in toUpdateLines and removed from both the
                    // map and the ordering; removing the feature from changedFeatures stops the
                    // next step from rebuilding it.
                    l.invalidate();
                    toUpdateLines.add(l);
                    linesByFeature.remove(feature);
                    changedFeatures.remove(feature);
                    orderedLines.remove(l);
                }
            }

            //reconstruct changed features
            if (!changedFeatures.isEmpty()) {
                if (toUpdateLines == null) {
                    toUpdateLines = new ArrayList<CDSUniliner>();
                }
                toUpdatePosLines = new ArrayList<CDSUniliner>();
                // A changed feature with no row yet is handed to the add step. Otherwise its row
                // is replaced by a new CDSUniliner at the same position and the same index in
                // orderedLines, so the rank order needs no recomputing. The old row goes to
                // toUpdateLines and the new one to toUpdatePosLines.
                for (RichFeature feature : changedFeatures) {
                    CDSUniliner l = linesByFeature == null ? null : linesByFeature.get(feature);
                    if (l == null) {
                        addedFeatures.add(feature);
                    } else {
                        l.invalidate();
                        toUpdateLines.add(l);
                        int pos = l.getPosition();
                        int olIndex = orderedLines.indexOf(l);
                        l = new CDSUniliner(getDocument(), this, feature);
                        linesByFeature.put(feature, l);
                        toUpdatePosLines.add(l);
                        l.setPosition(pos);
                        orderedLines.set(olIndex, l);
                    }
                }
            }

            //create added features
            if (!addedFeatures.isEmpty()) {
                if (linesByFeature == null) {
                    linesByFeature = new IdentityHashMap<RichFeature, CDSUniliner>();
                }
                if (toUpdatePosLines == null) {
                    toUpdatePosLines = new ArrayList<CDSUniliner>();
                }
                // Each added feature gets a fresh row that replaces any existing one. The row is
                // inserted before the first row of higher rank, or appended if there is none, so
                // equal ranks keep their arrival order. For example, ranks [1, 3, 5] plus a new
                // rank 3 give [1, 3, 3 (new), 5].
                for (RichFeature feature : addedFeatures) {
                    CDSUniliner l = linesByFeature.get(feature);
                    if (l != null) {
                        l.invalidate();
                        toUpdateLines.add(l);
                    }
                    l = new CDSUniliner(getDocument(), this, feature);
                    linesByFeature.put(feature, l);
                    toUpdatePosLines.add(l);

                    //insert the added line into existing ordered lines
                    if (orderedLines == null) {
                        orderedLines = new ArrayList<CDSUniliner>();
                        orderedLines.add(l);
                    } else {
                        int rank = feature.getRank();
                        boolean inserted = false;
                        for (int i = 0; i < orderedLines.size(); i++) {
                            CDSUniliner compUni = orderedLines.get(i);
                            int compRank = compUni.getRichFeature().getRank();
                            if (rank < compRank) {
                                orderedLines.add(i, l);
                                inserted = true;
                                break;
                            }
                        }

                        if (!inserted) {
                            orderedLines.add(l);
                        }
                    }
                }
            }

            // Old rows are updated first, then positions are reassigned, and only then are the new
            // rows updated, so they are drawn at their final positions.
            if (toUpdateLines != null) {
                for (CDSUniliner uni : toUpdateLines) {
                    uni.update();
                }
            }

            //reset current line positions
            int pos = origin;
            if (orderedLines != null) {
                for (CDSUniliner uni : orderedLines) {
                    pos += step;
                    uni.setPosition(pos);
                }
            }
            
            if (toUpdatePosLines != null) {
                for (CDSUniliner uni : toUpdatePosLines) {
                    uni.update();
                }
            }

            pruneLines();

            dirty = false;

            // Any feature recorded into these sets while this method runs is discarded here along
            // with the rest of the batch.
            removedFeatures.clear();
            changedFeatures.clear();
            addedFeatures.clear();
        }
    }

    /**
     * First removes each CDSLine that has no child elements from its parent display line. Then it
     * drops every line that is no longer valid from cdsLines, with the text lock released for each
     * pass.
     */
    private void pruneLines() {
        if (cdsLines != null) {
            try {
                getDocument().unlockText();
                for (Iterator<CDSLine> li = cdsLines.iterator(); li.hasNext(); ) {
                    CDSLine l = li.next();
                    if (l.getElementCount() == 0) {
                        ViewLine vl = (ViewLine) l.getParentElement();
                        vl.removeLine(l);
                    }
                }
            } finally {
                getDocument().lockText();
            }
        }

        if (cdsLines != null) {
            try {
                getDocument().unlockText();
                for (Iterator<CDSLine> li = cdsLines.iterator(); li.hasNext();) {
                    CDSLine l = li.next();
                    if (!l.isValid()) {
                        li.remove();
                    }
                }
            } finally {
                getDocument().lockText();
            }
        }
    }

    /**
     * @param position the viewed position
     * @return a Line at the viewed position, created if not yet present
     */
    final CDSLine getOrCreateLine(int position) {
        synchronized (getlineLock()) {
            int nline = (position - 1) / (getDocument().getDocWidth() - 1);

            ViewLine viewLine = (ViewLine) getDocument().getViewLineRootElement().getElement(nline);
            // Looks for a child that already sits at this liner's origin position; a CDSLine is
            // inserted and tracked only when none is found.
            int idx = LineUtilities.findPositionIndex(viewLine, origin);
            if (idx == -1) {
                CDSLine l = new CDSLine(viewLine, this, origin);
                viewLine.insertLine(l, false);
                if (cdsLines == null) {
                    cdsLines = new HashSet<CDSLine>();
                }
                cdsLines.add(l);

                return l;
            } else {
                return (CDSLine) viewLine.getElement(idx);
            }
        }
    }

    /**
     * Called by CDSLine.invalidate; updateLines reads the flag and resets it.
     */
    final void markDirty() {
        dirty = true;
    }

}
