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

/** Displays what is stored in the global lookup and is the location panel in a NavigatorTopComponent.
 *  Consider this to be the controller between the lookup and the FeatureNavigatorContent.
 *  @see FeatureNavigatorContent
 */
public class FeaturePanel implements NavigatorPanel {

  /** The component displaying the panel. */
  protected FeatureNavigatorContent navigator;

  /** The result containing any SeqProviders. */
  protected Lookup.Result seqselection;
  /** The result containing any RichFeatureCookies. */
  protected Lookup.Result featselection;
 
  /** Default constructor. */
  public FeaturePanel() {
  }

  /** Get the localized display name of this panel.
   *  @return the panel name
   */
  public String getDisplayName() {
    return NbBundle.getMessage(FeaturePanel.class, "LBL_feature_view");
  }

  /** Get the localized hint describing the panel.
   *  @return the panel hint
   */
  public String getDisplayHint() {
    return NbBundle.getMessage(FeaturePanel.class, "HINT_feature_navigator");
  }

  /** Creates the component to show in the panel. Usually this
      will be extending classes of Component, JComponent, like
      JPanel.
   *  @return the component
   */
  public JComponent getComponent() {
    return getNavigator();
  }

  /** Lazily initializes the FeatureNavigator and gets it. */
  private FeatureNavigatorContent getNavigator() {
    // Created on first use and kept for the panel's lifetime; panelDeactivated only releases it.
    if (navigator == null) navigator = new FeatureNavigatorContent();
    return navigator;
  }

  /** Synchronizes the displayed elements with the actual elements
   *  by calling lookupListener.
   *  @see sequenceListener
   *  @see featureListener
   *  @param lookup to look up SeqProvider and RichFeatureCookie
   */
  public void panelActivated(Lookup lookup) {
    // Present feature for current selected sequence.
    getNavigator().showWaitNode();
    seqselection = lookup.lookupResult(SeqProvider.class);
    seqselection.addLookupListener(sequenceListener);
    // Lookup listeners fire only on later changes, so the current sequence selection is pushed
    // once right after registering. The feature result gets no such initial call.
    sequenceListener.resultChanged(null);
    // Listen for feature selection changes
    featselection = lookup.lookupResult(RichFeatureCookie.class);
    featselection.addLookupListener(featureListener);
  }

  /** Disconnect navigator. */
  public void panelDeactivated() {
    getNavigator().showWaitNode();
    // Clearing the fields makes any listener runnables already queued skip their update.
    if (seqselection != null) {
      seqselection.removeLookupListener(sequenceListener);
      seqselection = null;
    }
    if (featselection != null) {
      featselection.removeLookupListener(featureListener);
      featselection = null;
    }
    if (navigator != null) navigator.release();
  }

  /** Displays the lookup sequence in the navigator. */
  private final LookupListener sequenceListener = new LookupListener() {
    public final void resultChanged(final LookupEvent event) {
      // Mutex.EVENT runs the update on the event dispatch thread, where the navigator's Swing
      // components are touched.
      Mutex.EVENT.readAccess(new Runnable() {
        public final void run() {
          // This runnable may run after panelDeactivated has cleared the result. A null field then
          // means the panel is inactive and the update is skipped.
          if (seqselection != null) display(seqselection.allInstances());
        }
      });
    }
  };

  /** Selects the looked up feature in the navigator. */
  private final LookupListener featureListener = new LookupListener() {
    public final void resultChanged(final LookupEvent event) {
      Mutex.EVENT.readAccess(new Runnable() {
        public final void run() {
          if (featselection != null) select(featselection.allInstances());
        }
      });
    }
  };

  /** Displays the specified sequence in the table. */
  public void display(Collection<? extends SeqProvider> cookies) {
    // Find the highest sequence position below the cutoff of 300.
    int bestpos = 0;
    // Example: positions 120, 250 and 310 give bestpos 250, because 310 is past the cutoff. Since
    // bestpos starts at 0, a zero or negative position never wins. If no position lies in 1..299,
    // only providers at position 0 become candidates.
    for (SeqProvider scookie : cookies) {
      int pos;
      if ((pos = scookie.getSeqPosition()) > bestpos && pos < 300) bestpos = pos;
    }
    // Create list of best sequences
    Collection<SeqProvider> candidates = new ArrayList<SeqProvider>();
    for (SeqProvider scookie : cookies) {
      int pos;
      if ((pos = scookie.getSeqPosition()) == bestpos) {
        // The same provider listed twice counts once, so duplicates still allow a display. Two
        // distinct providers at bestpos leave two candidates, and nothing is shown.
        if (!candidates.contains(scookie)) candidates.add(scookie);
      }
    }
    // Only a single candidate is displayed
    if (candidates.size() == 1) {
      SeqProvider scookie = candidates.iterator().next();
      // Fetch sequences; the first sequence is what matters
      Sequence[] seqs = scookie.getSequences();
      if (seqs != null && seqs.length > 0) {
        Sequence seq = seqs[0];
        if (seq instanceof RichSequence) {
          RichSequence rs = (RichSequence) seq;
          // A selection sequence is displayed through its parent
          if (rs instanceof SelectionSequence) rs = ((SelectionSequence) rs).getParent();
          if (rs != null) navigator.display(rs);
        }
      }
    }
  }

  /** Selects the feature in the navigator table.
   *  @param cookies the selected feature cookies
   */
  public void select(Collection<RichFeatureCookie> cookies) {
    // Only a single selection is shown
    if (cookies.size() == 1) {
      // Zero or several selected features leave the table selection unchanged.
      RichFeatureCookie fcookie = cookies.iterator().next();
      RichFeature feature = fcookie.getFeature();
      if (feature != null) navigator.select(feature);
    }
  }

  /** Exports the 'navigator' lookup. */
  public Lookup getLookup() {
    return navigator.getLookup();
  }
}
