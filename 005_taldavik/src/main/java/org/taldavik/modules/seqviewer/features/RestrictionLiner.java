package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.FeatureFilter;
import org.biojavax.RankedCrossRef;
import org.biojavax.bio.seq.RichFeature;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;
import org.openide.nodes.Node;

/** Provides logic and components to display restriction enzyme cuts.
 */
public class RestrictionLiner extends FeaturePiper 
      implements LineEditable, FeatureSiteBindingProvider {

   /**
    * Failures while deleting features are logged here at INFO, with the sequence name as the
    * message.
    */
   private static final Logger logger = Logger.getLogger(RestrictionLiner.class.getName());
   
   /**
    * Only cross references whose database name equals this value supply the accession used as the
    * tie-break when sorting sites.
    */
   private static String databaseName = "REBASE";

   public static final String RE_ID = "org.taldavik.modules.seqviewer.features.RestrictionLiner";
   /**
    * Z position given to every restriction row created here.
    */
   public static final int RESTRICTION_ZPOS = 20000;
   
   private FeatureFilter siteFilter;
   
   /**
    * Rows are kept in ascending sequence-start order; updateLines rebuilds this list on each pass
    * and relies on that order to reuse or remove old rows.
    */
   List<SiteLineRow> siteLines;
   
   public RestrictionLiner(final ViewerDocument doc) {
      // Fixed feature type string, and false, are handed on to FeaturePiper.
      super(doc, "misc_binding", false);
      attachPreferenceListener();
   }
   
   @Override
   public void invalidate() {
      super.invalidate();
      // Detaches the settings listener so an invalidated liner stops rebuilding its ladder on
      // preference changes.
      removePreferenceListener();
   }
      
   private PreferenceChangeListener preferenceListener;
   private boolean listenerAttached;
   
   /**
    * Synchronized and guarded by a null check, so repeated calls register only one listener.
    */
   public synchronized void attachPreferenceListener() {
      if (preferenceListener == null) {
         assert !listenerAttached;
         preferenceListener = new LadderPreferenceListener(this);
         ViewerSettings.getDefault().addPreferenceChangeListener(preferenceListener);
         listenerAttached = true;
      }
   }
   
   /**
    * The listener object is kept after removal, so a later attach call will not register it again.
    */
   public synchronized void removePreferenceListener() {
      if (listenerAttached) {
         ViewerSettings.getDefault().removePreferenceChangeListener(preferenceListener);
         listenerAttached = false;
      }
   }

   /**
    * Rebuilds the restriction enzyme ladder when the "RELadder" preference changes.
    */
   private static final class LadderPreferenceListener implements PreferenceChangeListener {

      final RestrictionLiner liner;

      LadderPreferenceListener(RestrictionLiner liner) {
         this.liner = liner;
      }

      @Override
      public final void preferenceChange(PreferenceChangeEvent pce) {
         // Only the "RELadder" preference triggers a rebuild; all other keys are ignored.
         if ("RELadder".equals(pce.getKey())) {
            liner.getDocument().renderViewer(new Runnable() {

               @Override
               public final void run() {
                  // Regenerate and display the restriction enzyme ladder.
                  // Immediately remove the current block/symbols/numbers lines.
                  // wipe out the current view lines.
                  if (liner.siteLines != null) {
                     try {
                        liner.getDocument().unlockText();
                        for (Iterator iterator = liner.siteLines.iterator(); iterator.hasNext();) {
                           SiteLineRow row = (SiteLineRow) iterator.next();
                           ((ViewLine) row.getParentElement()).removeLine(row);
                           row.invalidate();
                        }

                     } finally {
                        liner.getDocument().lockText();
                     }
                  }
                  // Forces the feature set to be refreshed before the lines are rebuilt.
                  liner.markForUpdate(true);
                  liner.updateLines();
               }
            });         
         }
      }
   }

   @Override
   protected boolean acceptFeature(RichFeature feature) {
      // The filter is created lazily on first use and then reused.
      if (siteFilter == null) {
         siteFilter = new RestrictionSiteFeatureFilter();
      }
      return siteFilter.accept(feature);
   }

   @Override
   protected void updateLines() {
      try {
         getDocument().unlockText();
         
         // A redraw may have invalidated one or more links.  Cull those first.
         if (siteLines != null) {
            for (Iterator<SiteLineRow> i = siteLines.iterator(); i.hasNext();) {
               SiteLineRow row = i.next();
               if (!row.isValid()) {
                  i.remove();
               }
            }
         }

         Set<RichFeature> features = getFeatures();
         
         // If no restriction sites, remove all restriction site lines, and get lost.
         if (features.isEmpty()) {
            if (siteLines != null) {
               for (ViewLine line : siteLines) {
                  ViewLine parent = (ViewLine) line.getParentElement();
                  parent.removeLine(line);
               }
               siteLines.clear();
            }
            return;
         }
         
         Iterator<SiteLineRow> currentLines = null;
         if (siteLines != null) {
            currentLines = siteLines.iterator();
         }
         List<SiteLineRow> newRows = new ArrayList<SiteLineRow>();
         SiteLineRow currentRow = null;
         List<RestrictionSite> lineSites = new ArrayList<RestrictionSite>();
         List<RestrictionSite> nextLineSites = new ArrayList<RestrictionSite>();
         
         Iterator<RichFeature> fi = features.iterator();
         boolean currentLineChanged = false;
         
         int nextLineStartsAt = 0;  // Sequence coordinate, and index into array.
         int thisLineStartsAt = 0;
         
         // One display line covers the document width less one sequence positions; for example,
         // width 61 gives 60 positions per line.
         int lengthOfSites = getDocumentWidth() - 1;
         
         RestrictionSite site = null;
         
         String sequenceCode = "";
         int sequenceStartsAt = 0;
         
         while (true) {
            RichFeature feature = null;
            if (fi.hasNext()) {
               feature = fi.next();
            }

            // If no more features or we are jumping to next line, draw the current line
            boolean drawIt = null == feature;
            thisLineStartsAt = nextLineStartsAt;
            
            if (feature != null) {
               sequenceStartsAt = feature.getLocation().getMin();
               // Rounds the feature start down to the first coordinate of its display line. With
               // 60 positions per line, start 75 gives 60 * (74 / 60) + 1 = 61.
               nextLineStartsAt = lengthOfSites * ((sequenceStartsAt - 1) / lengthOfSites) + 1;
               
               // Zero means no line has started yet, so the first feature never forces a draw.
               if (thisLineStartsAt != 0) {
                  if (thisLineStartsAt != nextLineStartsAt) {
                     // A change of lines while accumulating next-line features.
                     // can cause problems in filling out rows.
                     drawIt = true;
                  }
               }
               RestrictionEnzyme enzyme = FeatureUtilities.extractREFromFeature(feature);
               site = new RestrictionSite(this, feature, enzyme);
               sequenceCode = site.getRepresentation();
            }
            if (drawIt) {
               // Drops old rows that lie before this line, so a row that survives starts at or
               // after thisLineStartsAt.
               currentRow = trimLinesBefore(siteLines, currentLines, currentRow, thisLineStartsAt);

               // Put features on current symbol/number line, and fill out block line with same.
               // If currentLine happens to have already started at the desired offset,
               // we may remove it next time around.  However, if currentstays null, it is
               // because we know we need to create a new line.
               SiteLineRow nextRow = placeSiteLine(currentRow, 
                                                   thisLineStartsAt, 
                                                   lineSites, 
                                                   currentLineChanged);
               if (null != nextRow) {
                  // Non-null result indicates something happened.
                  if (currentRow != null && nextRow.getSequenceStart() == currentRow.getSequenceStart()) {
                     // Avoid stacking lines, as needed.
                     if (currentRow != nextRow) {
                        // Marks that a row at this start was replaced, so the overflow pass below
                        // rebuilds its row rather than reusing it.
                        currentLineChanged = true;
                     }
                     currentRow = null;
                  }
                  newRows.add(nextRow);
               }
               final boolean isSplit = !nextLineSites.isEmpty();
               if (isSplit) {
                  // contaminate sites that pass over the line boundary
                  // so that dependent updates are explicitly marked.
                  if (!currentLineChanged && nextRow != null) {
                     // Carries the stagger level set on the previous row over to the overflow
                     // copies of the same site objects, so both halves of a split symbol keep the
                     // same level.
                     List<RestrictionSite> existingSites = nextRow.getSites();
                     for (RestrictionSite rs : existingSites) {
                        RestrictionSite site2 = rs;
                        if (site2.getLevel() > 0) {
                           for (RestrictionSite ns : nextLineSites) {
                              RestrictionSite site3 = ns;
                              if (site2 == site3) {
                                 ns.setLevel(site2.getLevel());
                                 break;
                              }
                           }
                        }
                     }
                  }
                  // Overflow gets its own row when input is exhausted, or when the next feature
                  // lies beyond the following line, which would otherwise never be drawn.
                  if (feature == null
                        || nextLineStartsAt > thisLineStartsAt + lengthOfSites) {
                     // Space down more than one row for the next row.
                     // Either we are draining the input buffer or 
                     // we are spacing out to the next row of
                     // features.
                     currentRow = trimLinesBefore(siteLines, currentLines, 
                           currentRow, thisLineStartsAt + lengthOfSites);

                     nextRow = placeSiteLine(currentRow, 
                                             thisLineStartsAt + lengthOfSites, 
                                             nextLineSites, 
                                             currentLineChanged);
                     if (null != nextRow) {
                        if (currentRow != null && nextRow.getSequenceStart() == currentRow.getSequenceStart()) {
                           currentRow = null;
                        }
                        newRows.add(nextRow);
                     }
                     // Clear next-row array so we don't display these guys again.
                     nextLineSites.clear();
                     currentLineChanged = false;
                  }
               } else {
                  currentLineChanged = false;
               }
               // Here we have reached the end of the input.  Remove any dangling lines
               // that could be lingering about.
               if (feature == null) {
                  if (siteLines != null) {
                     // currentLines is non-null whenever siteLines is non-null, because both come
                     // from the same check above.
                     if (currentRow != null && !newRows.contains(currentRow)) {
                        ((ViewLine)currentRow.getParentElement()).removeLine(currentRow);
                        currentRow = null;
                     }
                     for (; currentLines.hasNext();) {
                        SiteLineRow old = currentLines.next();
                        ((ViewLine)old.getParentElement()).removeLine(old);
                     }
                  }
                  // The new rows replace the old list only once the whole input has been consumed.
                  siteLines = newRows;
                  return;
               }
               
               // Swap out overflow buffer in favor of current row accumulator.
               List<RestrictionSite> tempSites = lineSites;
               lineSites = nextLineSites;
               nextLineSites = tempSites;
               // After the swap, overflow sites become the start of the new line's accumulator,
               // and the old accumulator, now empty, takes in new overflow.
               tempSites.clear();
            }

            // Having determined row we are working with, fill in buffers of text.
            // For the least populated row, this will fill up current line and 
            // next line.  For next rows, the current line should have appropriate
            // spacers.
            // Fill out current line features, PLUS overflow buffer.
            lineSites.add(site);

            // Line up all features in visible window.
            //
            final int endsAt = sequenceStartsAt + sequenceCode.length();

            // A site whose symbol runs past the end of its line is also queued for the next line.
            if (endsAt > nextLineStartsAt + lengthOfSites - 1) {
               nextLineSites.add(site);
            }
         }
      } finally {
         fireLineChange();
         getDocument().lockText();
      }
   }

   /**
    * Returns currentLine unchanged when its sites match lineSites by position and enzyme in the
    * same order. Otherwise removes it and inserts a new row under the display line for
    * sequenceOffset, or returns null when there is no such display line.
    */
   private SiteLineRow placeSiteLine(
         SiteLineRow currentLine, 
         int sequenceOffset, 
         List<RestrictionSite> lineSites, 
         boolean currentLineChanged)
   {
      if (null != currentLine) {
         int start = currentLine.getSequenceStart();
         if (start < sequenceOffset) {
            // A reused row must never start before the requested offset.
            LineUtilities.catchAssert(false);
         } else if (start == sequenceOffset) {
            // Check if using the old line saves us making
            // a new line.
            List<RestrictionSite> oldSites = currentLine.getSites();
            // Stack individual sites that have the same start as
            // might happen w/ multiple enzymes.  In that case,
            // the first site is placed and others are stacked up.
            if (currentLineChanged) {
               ((ViewLine)currentLine.getParentElement()).removeLine(currentLine);
               currentLine = null;
            } else {
               // Detect differences in current sites and buffer sites.
               boolean clear = lineSites.size() != oldSites.size();
               if (!clear) {
                  for (int j = 0; j < lineSites.size(); j++) {
                     RestrictionSite newSite = lineSites.get(j);
                     RestrictionSite oldSite = oldSites.get(j);
                     if (newSite.getPosition() != oldSite.getPosition()
                           || newSite.getEnzyme() != oldSite.getEnzyme()) {
                        clear = true;
                        break;
                     }
                  }
               }
               if (clear) {
                  ((ViewLine)currentLine.getParentElement()).removeLine(currentLine);
                  currentLine = null;
               } else {
                  return currentLine;
               }
            }
         }
      }
      ViewLine root = getDocument().getViewLineRootElement();
      // Display line index from the sequence offset. With 60 positions per line, offset 61 gives
      // index 1.
      int which = (sequenceOffset - 1) / (getDocumentWidth() - 1);

      if (which >= root.getElementCount()) {
         // Bomb out when we run out of lines.
         return null;
      }
      ViewLine viewLine = (ViewLine)root.getElement(which);
      SiteLineRow newLine = new SiteLineRow(viewLine, this, RESTRICTION_ZPOS);

      viewLine.insertLine(newLine, false);
      // The row is inserted before its sites are set.
      newLine.setSites(lineSites);
      return newLine;
   }

   /** Remove lines that start before the given position and return the
    *  first remaining line that may be reused.
    * 
    *  @param currentRow is a row that should be considered for removal and replacement
    *  @param startsAt is the earliest position on a linear sequence that is before potential
    * replacement sites.
    */
   private static SiteLineRow trimLinesBefore(
         List<SiteLineRow> currentLines, 
         Iterator<SiteLineRow> linesIterator,
         SiteLineRow currentRow, 
         int startsAt
   )
   {
      // Remove the current row if it starts too early.
      if (currentRow != null
            && currentRow.getSequenceStart() < startsAt) 
      {
         ViewLine parent = (ViewLine) currentRow.getParentElement();
         parent.removeLine(currentRow);
         currentRow = null;
      }
      
      if (null != currentLines && currentRow == null) {
         // See Line obj has same sequence Start
         while (linesIterator.hasNext()) {
            currentRow = linesIterator.next();
            int ts = currentRow.getSequenceStart();
            if (ts >= startsAt) {
               break;
            }
            ((ViewLine) currentRow.getParentElement()).removeLine(currentRow);
         }
      }
      return currentRow;
   }

   @Override
   protected Comparator<RichFeature> featureComparator() {
      return new StartAndAccessionComparator();
   }
   
   /**
    * Sorts by start position, then by the accession of the enzyme's
    * cross reference.
    */
   final class StartAndAccessionComparator implements Comparator {
      private StartAndAccessionComparator() {
      }

      @Override
      public final int compare(Object o1, Object o2) {
         RichFeature feature1 =(RichFeature)o1;
         RichFeature feature2 =(RichFeature)o2;
         
         int start1 = feature1.getLocation().getMin();
         int start2 = feature2.getLocation().getMin();
         // Subtraction cannot overflow, because sequence coordinates are small and non-negative.
         int value = start1 - start2;
         if (value != 0) {
            return value;
         }
         // Get accessions so we can do alphabetical orderings.
         String accession1 = null;
         String accession2 = null;
         for (Object ref : feature1.getRankedCrossRefs()) {
            RankedCrossRef rf = (RankedCrossRef) ref;
            if (rf.getCrossRef().getDbname().equals(databaseName)) {
               accession1 = rf.getCrossRef().getAccession();
               break;
            }
         }
         for (Object ref : feature2.getRankedCrossRefs()) {
            RankedCrossRef rf = (RankedCrossRef) ref;
            if (rf.getCrossRef().getDbname().equals(databaseName)) {
               accession2 = rf.getCrossRef().getAccession();
               break;
            }
         }
         // Features at the same start must both carry a cross reference for databaseName. Without
         // one, accession1 stays null and this throws.
         return accession1.compareTo(accession2);  
      }
   }
   
   // FeatureSiteBindingProvider
   
   @Override
   public List<FeatureBinding> getFeatureSiteBinding(FeatureSite site) {
      List<FeatureBinding> list = new ArrayList<FeatureBinding>();
      if (null == this.siteLines) {
         return list;
      }
      
      if (!(site instanceof RestrictionSite))
         return list;

      RestrictionSite selected = (RestrictionSite) site;
      
      int startPoint = selected.getPosition();

      boolean finished = false;

      // Rows that end before the selected position are skipped. After the first match, scanning
      // goes on only while the site keeps running off the end of a row.
      for (SiteLineRow row
            : siteLines) {
         if (!finished) {
            if (row.getSequenceStart() + getDocumentWidth()
                  - 1 <= startPoint) {
               continue;
            }
         }

         finished = false;

         // See if this line has the site we're looking for.
         List<RestrictionSite> restSites 
               = row.getSites();

         boolean found = false;
         for (RestrictionSite rs : restSites) {
            if (selected == rs) {
               found = true;
               break;
            }
         }

         if (found) {
            // Look for matching sites on restr. map...
            for (int i = 0; i < row.getElementCount(); i++) {

               if (row.getElement(i) instanceof SiteLine) {

                  SiteLine sl
                        = (SiteLine) row
                        .getElement(i);

                  List<FeatureSite> sites = sl
                        .getSites();
                  for (FeatureSite s
                        : sites) {

                     if (selected == s) {
                        // A negative delta means the site began on an earlier line. Its start is
                        // then clamped to the line start, and the width is shortened by the part
                        // already shown.
                        int delta = s.getPosition()
                              - sl.getSequenceStart();
                        int start = sl.getStartOffset() + 
                              (delta < 0 ? 0 : delta);

                        // Check for broken enzyme site at beginning
                        // of line.
                        int width = s.getRepresentation().length();
                        int end = start + width + (delta < 0 ? delta : 0);

                        // The binding is clipped at the end of the line, and the next row is
                        // scanned for the rest of the site.
                        if (end >= sl.getEndOffset()) {
                           end = sl.getEndOffset();
                           finished = true;
                        }
                        FeatureBinding fb
                              = new FeatureBinding(s.getFeature());
                        fb.setStartOffset(start);
                        fb.setEndOffset(end);

                        list.add(fb);
                     }

                  }
               }
            }
         }
         if (!finished) {
            break;
         }
      }
      return list;
   }

   /**
    * A null enzyme returns every site. Duplicates across rows are dropped by identity or equality
    * through contains.
    */
   public List<RestrictionSite> getAllEnzymeSite(RestrictionEnzyme enz) {
      List<RestrictionSite> sites = new ArrayList<RestrictionSite>();
      if (null == this.siteLines) {
         return sites;
      }
      for (Iterator<SiteLineRow> i = siteLines.iterator(); i.hasNext();) {
         SiteLineRow line = i.next();
         List<RestrictionSite> someSites = line.getSites();
         for (RestrictionSite site: someSites) {
            if (enz == null) {
               if (!sites.contains(site)) {
                  sites.add(site);
               }
            } else if (enz == site.getEnzyme()) {
               if (!sites.contains(site)) {
                  sites.add(site);
               }
            }
         }
      }
      return sites;
   }
   
   /**
    * Retrieve features selected (if any) on the Features tab.
    */
   private List<RichFeature> getSelectedFeatures(SequenceViewerComponent view) {
      Set<?> all =getSequence().getFeatureSet();
      List<RichFeature> features = new ArrayList<RichFeature>();
      Object[] objs;
      if ((view != null) && ((objs = view.getSelectedObjects()) != null)) {
         FeatureFilter restrictionFilter = new RestrictionSiteFeatureFilter();

         for (int i = 0; i < objs.length; i++) {
            Object obj = objs[i];

            RichFeature feature = null;
            if (obj instanceof Node) {
               RichFeatureCookie rfCookie = ((Node) obj).getLookup().lookup(RichFeatureCookie.class);

               if (rfCookie != null) {
                  feature = rfCookie.getFeature();
               }
            } else if (obj instanceof RichFeature) {
               feature = (RichFeature) obj;
            }
            if (feature != null && restrictionFilter.accept(feature)) {
               // off the event thread, ignore features that are not part of the current sequence
               if (SwingUtilities.isEventDispatchThread() 
                     || all.contains(feature)) {
                  features.add(feature);
               }
            }
         }
      }
      return features;
   }

   // LineEditable

   @Override
   public int editLine(SequenceViewerComponent view, Object key) {
      // Returns the smallest start among the deleted features, or 0 when nothing is deleted. Zero
      // also serves as the "unset" marker, which assumes starts are positive.
      int result = 0;
      if ("delete".equals(key)) {
         List<RichFeature> features = getSelectedFeatures(view);
         for (RichFeature feature : features) {
            try {
               int min;
               if (result == 0) {
                  result = feature.getLocation().getMin();
               }
               else if ((min=feature.getLocation().getMin()) < result) {
                  result = min;
               }
               getSequence().removeFeature(feature);
            } catch (BioException ex) {
               logger.log(Level.INFO, this.getSequence().getName(), ex);
            }
         }
      } 
      return result;
   }

   @Override
   public boolean canEdit(SequenceViewerComponent view, Object key) {
      if ("delete".equals(key)) {
         List<RichFeature> features = getSelectedFeatures(view);
         if (!features.isEmpty()) {
            return true;
         }
      } 
      return false;
   }
}
