/*
 * Highlights the whole translation line under the caret and the sequence region of that line's
 * feature. Caret change events drive updateLayerActivity. It turns the layer on when a caret with
 * no range lands on a TranslationLine, swaps the highlights when the caret moves into a different
 * liner, and clears them when the caret leaves translation lines. refreshHighlights needs
 * translationLiner to be set first.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.translation.TranslationLine;
import org.taldavik.modules.seqviewer.translation.TranslationLiner;
import org.openide.util.WeakListeners;

/**
 * This class take care of highlighting the translation liner under the caret
 *  @todo take into account mutiple collimbn translation liner (?? they
 *      are not eligible for editing, maybe for setting the selection)
 */
public class TranslationHighlighter extends SelectionHighlighter implements
        PropertyChangeListener, ChangeListener {
    public final static String LAYER_ID="org.taldavik.modules.seqviewer.highlighting.TranslationHighlighter";
    /**
     * The caret currently listened to; propertyChange swaps it when the component's caret changes.
     */
    private Caret caret;
    /**
     * The liner whose line is highlighted now; it is compared by identity to detect a move into
     * another liner.
     */
    private TranslationLiner translationLiner;
    private final AttributeSet translationAttributes;

    static {
        // registers the class logger
        Logger.getLogger(TranslationHighlighter.class.getName());
    }
    
    public TranslationHighlighter(JTextComponent c) {
        super(c);
        c.addPropertyChangeListener(WeakListeners.propertyChange(this, c));
        caret=c.getCaret();
        if(caret!=null) {
            caret.addChangeListener(this);
        }

        translationAttributes=BaseHighlighter.getAttributeSet("translation-background");
        
    }
    
    /**
     * Whatch the caret of the component, when changed add/remove listener
     *  on the caret.
     * @param evt
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name is treated as a possible caret change.
        if (evt.getPropertyName()==null
            || "caret".equals(evt.getPropertyName() ) ) {
            if(caret!=null)  {
                caret.removeChangeListener(this);
            }
            caret=getComponent().getCaret();
            if(caret!=null) {
                // Only a ViewerCaret gets the change listener and an immediate activity update.
                if(caret instanceof ViewerCaret) {
                    caret.addChangeListener(this);
                    updateLayerActivity();
                }
            }
        }
    }

    /**
     * Wathcing the caret of the view
     * @param evt
     */
    public void stateChanged(javax.swing.event.ChangeEvent evt) {
        updateLayerActivity();
    }


     /**
      * Reacts only when the caret has no range, while holding the selection lock and the document
      * read lock. On a TranslationLine, the liner is recorded before refreshHighlights runs,
      * because refreshHighlights reads it.
      */
     private void updateLayerActivity() {
         ViewerDocument vdoc=(ViewerDocument) getDocument();
         Object lock=vdoc.takeSelectionLock();
         synchronized(lock) {
             vdoc.readLock();
             try {
                 int mark=caret.getMark();
                 int dot=caret.getDot();
                 if(mark==dot) {
                     // todo do something only when on editable-view
                     ViewLine vl=vdoc.getCachedLeafLine(0, mark);
                     if(vl instanceof TranslationLine) {
                         TranslationLiner tl=(TranslationLiner) ((TranslationLine) vl).getContainer();
                         if(!isLayerActive()) {
                             setLayerActive(true);
                             this.translationLiner=tl;
                             refreshHighlights();
                             fireSelectionChange(null);
                         } else {
                             // change selection if we are in another liner
                             if(this.translationLiner!=tl) {
                                 this.translationLiner=tl;
                                 clearBag();
                                 refreshHighlights();
                                 fireSelectionChange(null);
                             }
                         }
                         
                     }else if(isLayerActive()) {
                         // Leaving translation lines clears the highlights and turns the layer
                         // off. The selection and sequence highlight are cleared as well when the
                         // new line is not LineSelectable.
                         clearBag();
                         // TODO should be able to check for other to avoid
                         // overloading.
                         setLayerActive(false);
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
     * Highlights the full translation line, then replaces the sequence highlight with the location
     * of the liner's rich feature. That location is enriched first, since the sequence highlighter
     * takes a RichLocation.
     */
    private void refreshHighlights() {
        assert translationLiner!=null;
        LineHighlight lh=new LineHighlight.FullLine(translationLiner,
                translationAttributes);
        addAllHighlights( lh);
        // select the sequence
        getSequenceHighLighter().clearBag();
        RichLocation loc=RichLocation.Tools.enrich(translationLiner.getRichFeature().getLocation());
        getSequenceHighLighter().highlightSequenceLocation(loc);
    }

}
