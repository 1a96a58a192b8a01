/*
 * Tracks which feature sites on a symbol-site line are selected and turns that set into
 * highlights. Caret change events switch the layer on when a caret with no range sits on a
 * SymbolSiteLine, and off elsewhere. While the layer is on, click events from a ViewerCaret change
 * selectedSites according to the click count and the modifier keys. After each click,
 * refreshHighlights rebuilds everything derived from selectedSites: tick highlights, stripe marks
 * with labels, the sequence and label co-highlighters, and the fired selection. Each caret-driven
 * step first synchronizes on the document's selection lock and then holds its read lock.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojava.bio.symbol.Location;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqcore.sequences.features.DefaultFeatureNodeFactory;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.actions.EditFeatureAction;
import org.taldavik.modules.seqviewer.ClickEvent;
import org.taldavik.modules.seqviewer.ClickListener;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.annotations.ViewerMarkProvider;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.LabelLiner;
import org.taldavik.modules.seqviewer.features.SymbolLiner;
import org.taldavik.modules.seqviewer.features.SymbolSiteLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.netbeans.editor.Coloring;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Support the feature editing whithin a feature stripe
 *  Double click on a feature box select all the related boxes
 *  Shift double click add the related feature to the selection
 *  Ctrl double click move the caret at the beginig of the associated feature
 * @see FeatureSite
 */
public class SymbolHighlighter extends SelectionHighlighter implements
        PropertyChangeListener, ChangeListener, ClickListener {

    /**
     * Used only to log a BadLocationException from handleClick, at FINE level.
     */
    private static final Logger logger= Logger.getLogger(SymbolHighlighter.class.getName());
    /**
     * Key under which this layer's stripe marks are set in, and removed from, the document's
     * ViewerMarkProvider.
     */
    public final static String LAYER_ID="org.taldavik.modules.seqviewer.highlighting.SymbolHighlighter";
    /**
     * The caret currently listened to; propertyChange replaces it when the component's caret
     * changes.
     */
    private Caret caret;
    private final AttributeSet symbolSiteAttributes;
    private final AttributeSet featureStripeAttributes;
    /**
     * The selection state that refreshHighlights turns into highlights, marks and the fired
     * selection; only handleClick changes it.
     */
    private final Set<FeatureSite> selectedSites=new HashSet<FeatureSite>();
    
    /**
     * The component holds the property listener through WeakListeners, so that registration alone
     * does not keep this highlighter reachable. Click listening is attached only when the caret is
     * a ViewerCaret.
     */
    public SymbolHighlighter(JTextComponent c) {
        super(c);
        c.addPropertyChangeListener(WeakListeners.propertyChange(this, c));
        caret=c.getCaret();
        if(caret!=null) {
            caret.addChangeListener(this);
            if(caret instanceof ViewerCaret) {
                ((ViewerCaret) caret).attachClickListener(this);
            }
        }

        // Attribute sets are looked up once, by name, and kept for every later refresh.
        symbolSiteAttributes=BaseHighlighter.getAttributeSet("symbol-site");
        featureStripeAttributes=BaseHighlighter.getAttributeSet("feature-stripe");
    }

    /**
     * Whatch the caret of the component, when changed add/remove listener
     *  on the caret.
     * @param evt
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name is treated as a change that may include the caret, so the caret is
        // re-read in that case too.
        if (evt.getPropertyName()==null
                || "caret".equals(evt.getPropertyName()) ) {
            // The listeners are detached from the old caret before the field is replaced, so it
            // stops sending events here.
            if (caret!=null)  {
                caret.removeChangeListener(this);
                if(caret instanceof ViewerCaret) {
                    ((ViewerCaret) caret).detachClickListener(this);
                }
            }
            caret=getComponent().getCaret();
            if(caret !=null) {
                // Here the new caret gets listeners and an activity update only if it is a
                // ViewerCaret.
                if(caret instanceof ViewerCaret) {
                    caret.addChangeListener(this);
                    if (caret instanceof ViewerCaret) {
                        ((ViewerCaret) caret).attachClickListener(this);
                    }
                    updateLayerActivity();
                }
            }
        }
    }

    /**
     * Wathcing the caret of the view
     * @param stateChangeE
     */
    public void stateChanged(javax.swing.event.ChangeEvent stateChangeE) {
        // Every caret move re-checks whether the caret is on a symbol-site line.
        updateLayerActivity();
    }


     /**
      * Acts only when the caret has no range. Entering a SymbolSiteLine turns the layer on;
      * leaving it turns the layer off and clears its highlights, so clicks are ignored outside
      * symbol lines.
      */
     private void updateLayerActivity() {
         ViewerDocument vdoc=(ViewerDocument) getDocument();
         Object lock=vdoc.takeSelectionLock();
         synchronized(lock) {
             vdoc.readLock();
             try {
                 int mark=caret.getMark();
                 int dot=caret.getDot();
                 // With a selected range, the layer state is left as it is.
                 if(mark==dot) {
                     // todo Do something only when on editable-view
                     ViewLine vl=vdoc.getCachedLeafLine(0, mark);
                     if(vl instanceof SymbolSiteLine) {
                         if(!isLayerActive()) {
                             setLayerActive(true);
                         } 
                         //todo should activate FeatureHigh ?
                     } else if(isLayerActive()) {
                         // Leaving a symbol line drops the tick highlights, label highlights and
                         // stripe marks through the overridden clearBag.
                         clearBag();
                         setLayerActive(false);
                         // The selection and the sequence highlight are cleared only when the new
                         // line is not LineSelectable; a selectable line keeps them.
                         if(!(vl instanceof LineSelectable)) {
                             fireSelectionChange(null);
                             getSequenceHighLighter().clearBag();
                         }
                     }
                 }
             } finally {
                 vdoc.readUnlock();
             }
         }
     }


    /**
     * Eease selection affect the highlighting, this method is calld
     *  after every modification in order to have updated highlight.
     */
    private void refreshHighlights() {
        // normal selection
        clearBag();
        // The sequence highlight is cleared on every refresh and is rebuilt below only when
        // exactly one site is selected.
        getSequenceHighLighter().clearBag();
        if(!selectedSites.isEmpty()) {
            // for each selected FeatureSite get the associated FeatureBinding (ticks)
            Set<FeatureBinding> lb=new TreeSet<FeatureBinding>(new Comparator() {
                public int compare(Object o1, Object o2) {
                    FeatureBinding f1=(FeatureBinding) o1;
                    FeatureBinding f2=(FeatureBinding) o2;
                    return f1.getStartOffset()-f2.getStartOffset();
                }
            });
                
            
        
            for (FeatureSite featureSite : selectedSites) {
                // Each selected site contributes the bindings its SymbolLiner returns for it. The
                // cast requires every site's container to be a SymbolLiner.
                lb.addAll(((SymbolLiner) featureSite.getContainer()).getFeatureSiteBinding(featureSite));
            }
            // the full set of feature ticks for the selected features
            List<FeatureBinding> sortedTicks=new ArrayList<FeatureBinding>();
            for(FeatureBinding lb1:lb) {
                sortedTicks.add(lb1);
            }
            // One LineHighlight covers all the ticks, in start-offset order.
            addAllHighlights( new LineHighlight(getDocument(), sortedTicks, symbolSiteAttributes));
            
            // Add Stripe Mark and ruler
           List<int[]> offsets=new ArrayList<int[]>();
           List<String> text=new ArrayList<String>();
           
           // Each tick gives a mark over its start and end offsets and a label of the feature's
           // type text plus the minimum of its location; a feature whose location starts at 120 is
           // labelled with its type text followed by " 120".
           for(FeatureBinding fb:sortedTicks) {
               offsets.add(new int[]{fb.getStartOffset(), fb.getEndOffset()});
               String ft=FeatureUtilities.getFeatureKeyBundle(fb.getFeature().getType());
               int pos=fb.getFeature().getLocation().getMin();
               text.add(ft+" "+pos);
           }
           // The marks take their color from the background of the feature-stripe attributes.
           Color c=Coloring.fromAttributeSet(featureStripeAttributes).getBackColor();
           Collection marks=ViewerMarkProvider.createMarks(getDocument(), offsets, c, text);
           // Replaces any marks held under LAYER_ID; clearBag removes them by passing null.
           ViewerMarkProvider.get(getDocument()).setMarks(marks, LAYER_ID);
        }
        // activate sequence highlighting
        if(selectedSites.size()==1) {
            for (FeatureSite featureSite : selectedSites) {
                // activate a feature highlight
                getSequenceHighLighter().highlightFeatureSequence(featureSite);
            }
        }
        
        // create labels associated with the feature
        if(selectedSites.size()==1 ) {
            // For a single selected site, every label site of the same feature in the label liner
            // is highlighted.
            LabelCoHighlighter lhl=getLabelCoHighlighter();
            LabelLiner ll=lhl.getLiner();
            
            for(FeatureSite fs: selectedSites) {
            List<FeatureSite> lfs=ll.getAllFeatureSite(fs.getFeature());
                for(FeatureSite f:lfs) {
                    lhl.highlightFeatureLabel(f);
                }
                
            }
        }
        
        
        
        
        // TODO Can this be moved in updateLayerActivity()
        // notify selection change
        if(selectedSites.isEmpty()) {
            // The selection is fired on every refresh. An empty set fires null, one site fires its
            // feature object, and several sites fire one node per site.
            fireSelectionChange(null);
        } else {
            if(selectedSites.size()==1) {
                FeatureSite[] fs= new FeatureSite[selectedSites.size()];
                fs= selectedSites.toArray(fs);
                
                fireSelectionChange(new Object[]{fs[0].getFeature()});
            } else {
                List<Node> l=new ArrayList<Node>();
                for (FeatureSite featureSite : selectedSites) {
                    DefaultFeatureNodeFactory factory=DefaultFeatureNodeFactory.DEFAULT_FACTORY;
                    Node node = factory.createRichFeatureNode(featureSite.getFeature());
                    l.add(node);
                }
                
                Node[] nodes=new Node[l.size()];
                nodes=l.toArray(nodes);
                
                fireSelectionChange(nodes);
            }
        }
    }
    
    
    /**
     * Interprets a click at the caret on a symbol-site line. The click count picks the sites: one
     * click takes the site under the caret, two take every site whose feature has the clicked
     * feature's type, and three take every site in the liner. The modifiers then decide how those
     * sites change selectedSites. Afterwards refreshHighlights runs, whichever branch was taken.
     */
    private void handleClick(int clickCount, int modifiers)  {
        ViewerDocument vdoc=(ViewerDocument) getDocument();
        Object lock=vdoc.takeSelectionLock();
        FeatureSite lastClicked=null;
        synchronized(lock) {
            vdoc.readLock();
            try {
                int dot=caret.getDot();
                ViewLine vl=vdoc.getCachedLeafLine(0, dot);
                if( vl instanceof SymbolSiteLine) {
                    Set<FeatureSite> clickedSites=null;
                    
                    // A whitespace character, or null chars, leaves clickedSites null, which the
                    // code treats as a click on empty space.
                    char[] msr = vdoc.getChars(dot, 1);
                    if(msr!=null) {
                        if (!Character.isWhitespace(msr[0])) {
                            SymbolSiteLine sr = (SymbolSiteLine) vl;
                            lastClicked = sr.getFeatureSiteAtOffset(dot);
                            clickedSites=new HashSet<FeatureSite>();
                            // A click count above three leaves clickedSites empty but not null.
                            if(clickCount==1) {
                                // single click, set on single tmp feature
                                clickedSites.add(lastClicked);
                            } else if(clickCount==2) {
                                // add surrond selection
                                clickedSites.addAll(((SymbolLiner) sr.getContainer()).getAllFeatureSiteForFeatureType(lastClicked.getFeature()));
                            } else if(clickCount==3) {
                                // select all features
                                clickedSites.addAll(((SymbolLiner) sr.getContainer()).getAllFeatureSiteForFeatureType(null));
                            }
                        }
                    }
                    // Each branch below requires an exact modifier combination; for example, Shift
                    // with Alt matches no branch, so the selection is left unchanged.
                    boolean shiftPressed=(modifiers&KeyEvent.SHIFT_MASK)!=0;
                    boolean controlPressed=(modifiers&KeyEvent.CTRL_MASK)!=0;
                    boolean metaPressed=(modifiers&KeyEvent.META_MASK)!=0;
                    boolean altPressed=(modifiers&KeyEvent.ALT_MASK)!=0;
                    
                    if(clickedSites!=null) {
                        // Shift alone adds the clicked sites to the selection without removing
                        // any.
                        if(shiftPressed && !controlPressed && !metaPressed && !altPressed ) {
                            // special shift
                            selectedSites.addAll(clickedSites);
                        } else if(!shiftPressed && controlPressed && !metaPressed && !altPressed ){
                            // special ctrl
                            if(clickCount==2) {
                                // Ctrl alone with a double click selects the feature's sequence
                                // range through the caret and leaves selectedSites unchanged;
                                // single and triple Ctrl clicks change nothing.
                                if(lastClicked!=null) {
                                    // set the selection in the SequenceLine
                                    Location loc=lastClicked.getFeature().getLocation();
                                    final int[] offsets=LineUtilities.getOffsetsSelection(vdoc, loc.getMin(), loc.getMax());
                                    // The caret is moved later on the event thread, outside the
                                    // locks held here. The dot is set at the second offset and
                                    // then moved to the first, so the range spans both and the
                                    // caret ends at the first.
                                    Runnable run=new Runnable() {
                                        public void run() {
                                            caret.setDot(offsets[1]);
                                            caret.moveDot(offsets[0]);
                                        }
                                    };
                                    SwingUtilities.invokeLater(run);
                                }
                            }
                        } else if(!shiftPressed && !controlPressed && !metaPressed && !altPressed) {
                            // default
                            selectedSites.clear();
                            selectedSites.addAll(clickedSites);
                        }
                    } else {
                        // A plain click on whitespace empties the selection; with any modifier
                        // pressed, it is kept.
                        if(!shiftPressed && !controlPressed && !metaPressed && !altPressed) {
                            selectedSites.clear();
                        }
                    }
                    
                    // Runs after every branch, so highlights and the fired selection match
                    // selectedSites even when nothing changed.
                    refreshHighlights();
                    
                    // Alt alone with a double click runs the edit-feature action. It is created
                    // from the global action context after refreshHighlights has already fired the
                    // new selection.
                    if(!shiftPressed && !controlPressed && !metaPressed  && altPressed ) {
                        if(clickCount==2) {
                            Lookup l= Utilities.actionsGlobalContext();
                            SystemAction action=SystemAction.get(EditFeatureAction.class);
                            ContextAwareAction contextAwareAction=(ContextAwareAction) action;
                            Action a=contextAwareAction.createContextAwareInstance(l);
                            if(a!=null) {
                                a.actionPerformed(new ActionEvent(this, 0, ""));
                            }
                            
                        }
                    }
                } else {
                    // A caret not on a symbol-site line fires a null selection.
                    fireSelectionChange(null);
                }
            } catch(BadLocationException exc) {
                // The failed click is logged and dropped; the finally block still releases the
                // read lock.
                logger.log(Level.FINE,"Error text location", exc);
            } finally {
                vdoc.readUnlock();
            }
        }
    }

    /**
     * Clicks are ignored unless updateLayerActivity has put the caret on a symbol-site line.
     */
    public void viewClicked(ClickEvent event) {
        if(!isLayerActive()) {
            return;
        }
        handleClick(event.getClickCount(), event.getModifiers());
    }

    public void viewUnclicked(ClickEvent event) {
        if(!isLayerActive()) {
            return;
        }
        
        ViewerDocument vdoc=(ViewerDocument) getDocument();
        Object lock=vdoc.takeSelectionLock();
        synchronized(lock) {
            vdoc.readLock();
            try {
                // A release with dot and mark closer than four positions counts as a single click;
                // for example, dot 10 and mark 8 differ by 2, so handleClick runs with a count of
                // 1.
                if(Math.abs(caret.getDot()-caret.getMark())<4) {
                    handleClick(1, event.getModifiers());
                }
            } finally {
                vdoc.readUnlock();
            }
            
        }
                
        
    }
    
    /**
     * Clearing also empties the label co-highlighter and removes this layer's stripe marks, so
     * every layer-specific highlight goes at once.
     */
    @Override
    public void clearBag() {
        super.clearBag();
        LabelCoHighlighter cl=getLabelCoHighlighter();
        cl.clearBag();
        ViewerMarkProvider mp=ViewerMarkProvider.get(getDocument());
        mp.setMarks(null, LAYER_ID);
    }
    
    
}
