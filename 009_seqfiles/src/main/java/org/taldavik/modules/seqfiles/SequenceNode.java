/*
 * Shows a sequence file as a node in the IDE tree, picking its icon, tooltip and default action
 * from an integer kind and from the data object's state. The constructor registers the node as a
 * weak property listener on its data object. A change of the "modified" property or a
 * parsing-status callback then calls fireIconChange, and getIcon rebuilds the icon with its badges
 * and resets the tooltip. Cookies the node lacks are looked up on the data object's source
 * element. Pasting a sequence enriches it, checks that the source accepts it, and adds it inside
 * an atomic user action, reporting failures as an IOException.
 */
package org.taldavik.modules.seqfiles;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.datatransfer.SeqPasteType;
import org.taldavik.modules.seqfiles.editor.SequenceEditorSupport;
import org.taldavik.modules.seqfiles.nodes.SequenceSrcChildren;
import org.taldavik.modules.seqfiles.source.SequenceElement;
import org.openide.actions.OpenAction;
import org.openide.actions.ViewAction;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.FileUIUtils;
import org.openide.filesystems.ImageDecorator;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

/**
 * This class is the node visualizing sequences.
 *  
 */
public class SequenceNode extends DataNode implements PropertyChangeListener, SeqPasteType.SeqPasting {

    /**
     * Kind of file representation   
     */    
    private int kind=0;
        
    /**
     * Logger 
     */
    private final static Logger logger = Logger.getLogger(SequenceNode.class.getName());

    /**
     * Constructor.
     * @param obj data object
     * @param k kind of file representation
     */
    public SequenceNode(SequenceDataObject obj, int k) {
        // Children are built from the same data object, so the child list reflects that object's
        // source.
        this(obj, new SequenceSrcChildren(obj), k);
               
    }

    /**
     * Constructor.
     * @param obj data object
     * @param ch children of this node
     * @param k kind of file representation
     */
    public SequenceNode(SequenceDataObject obj, Children ch, int k) {
        super(obj, ch);
        
        kind=k;
        
        // The weak wrapper means the data object holds the node only weakly, so this registration
        // alone does not keep the node alive.
        obj.addPropertyChangeListener(WeakListeners.propertyChange(this, obj));
        
        // icon depends on the kind of file representation
        setIconBaseWithExtension(SequenceDataObject.getIconString(kind));
        // This tooltip is only a starting value; each later getIcon call overwrites it.
        setShortDescription(shortDescriptionFor(kind));

        setValue("marked", Boolean.TRUE);
    }

    
      /**
       * Kinds 1 to 5 each map to a bundle key; any other value, including the field's default of
       * 0, gets the unknown description.
       */
      private static String shortDescriptionFor(int k) {
        switch (k) {
            case 1:
                return NbBundle.getMessage(SequenceNode.class, "LBL_GenbankShortDescription"); // [NOI18N]
            case 2:
                return NbBundle.getMessage(SequenceNode.class, "LBL_EMBLShortDescription"); // [NOI18N]
            case 3:

                return NbBundle.getMessage(SequenceNode.class, "LBL_GenpeptNodeShortDescription"); // [NOI18N]
            case 4:
                return NbBundle.getMessage(SequenceNode.class, "LBL_UniProtShortDescription"); // [NOI18N]
            case 5:
                return NbBundle.getMessage(SequenceNode.class, "LBL_INSDShortDescription"); // [NOI18N]

            default:
                return NbBundle.getMessage(SequenceNode.class, "LBL_UnknownShortDescription"); // [NOI18N]
        }
    }

    /**
     * Returns the cookie of the node or, if none, the one of the source element.
     * @param c designated class
     */
    @Override
    public <T extends Cookie> T getCookie(Class<T> c) {
    	// particular cookie
        Cookie retValue = super.getCookie(c);
        // other source element's cookie
        if (retValue == null) {
            // The source element is consulted only when the node's own lookup returns null, and it
            // may return null as well.
            retValue = getSeqDataObject().getSource().getCookie(c);
        }
       
        // Unchecked cast: it relies on whichever lookup answered returning an instance of c.
        return (T) retValue;
       
    }

    /**
     * Returns the data object as a {@link SeqDataObject}.
     */
    protected SeqDataObject getSeqDataObject() {
    	return (SeqDataObject) getDataObject();
    }
    
    /**
     * Called by the parser environment when the parsing status changes.
     */
    public void ParsingStatusChange() {
        fireIconChange();
    }
    
    /**
     * Listens on modified status.
     * 
     */
    public void propertyChange(PropertyChangeEvent evt) {
    	// Events that arrive after the data object has been invalidated are ignored.
    	if (!getDataObject().isValid()) {
    		return;
    	}
    	Object src = evt.getSource();
    	if (!getDataObject().isValid()) {
    		return;
    	}
    	
    	// updates the icon when the modified state changes
        if (src instanceof SequenceDataObject) {
        	String prop = evt.getPropertyName();
        	// Only the "modified" property triggers a repaint; every other property of the data
        	// object is ignored.
        	if (prop.equals("modified")) {
        		fireIconChange();
        	}
        }
    }

    /**
     * Called by openide.
     */
    @Override
    public Image getOpenedIcon(int type) {
        // The opened and closed states share one icon, so both carry the same badges.
        return getIcon(type);
    }

    /**
     * Called by openide. Node's icon retriever.
     * @param type icon type
     */
    @Override
    public Image getIcon(int type) {
        Image badge;
        
        Image original;
        // The tooltip stays as the kind description unless the parsing-error branch below replaces
        // it.
        String tooltip = shortDescriptionFor(kind);
        
        original =
             ImageUtilities.loadImage(SequenceDataObject.getIconString(kind));
            
        DataObject obj = getDataObject();
        
        // annotates icon
        if (obj.isModified()) {
            // The modified badge is merged at x=16, y=0 of the base icon.
            badge = ImageUtilities.loadImage(
                "org/taldavik/modules/taldavik/resources/badgemodified.gif"); //NOI18N
            original = ImageUtilities.mergeImages(original, badge, 16, 0);
        }
        
        // parsing status 1 or 2: the source has parsing errors
        switch (((SequenceDataObject) obj).getParsingStatus()) {
            // Status 1 or 2 adds the error badge at (8,8) and a parsing-errors hint; any other
            // status leaves the icon and tooltip as they are.
            case 2:
            case 1:
                badge = ImageUtilities.loadImage(
                    "org/mellavio/modules/seqformat/resources/error-badge.gif"); //NOI18N
                original = ImageUtilities.mergeImages(original, badge, 8, 8);
                tooltip = NbBundle.getMessage(SequenceNode.class,
                                              "HINT_ParsingErrors");
                break;
            
        }

        // lets the file system annotate the icon
        try {
            // File-system decoration is applied last, so it draws over both badges. If the file
            // state is invalid, the exception is logged and the icon is returned undecorated.
            ImageDecorator deco = FileUIUtils.getImageDecorator(
                    obj.getPrimaryFile().getFileSystem());

            original = deco.annotateIcon(original, type, obj.files());
        } catch (FileStateInvalidException e) {
            logger.log(Level.INFO, "", e);
        }

        // The tooltip is set on every icon request, so it always matches the badges just drawn.
        setShortDescription(tooltip);
        return original;
    }

    /**
     * Called by openide.
     */
    @Override
    protected Sheet createSheet() {
        // No properties are added beyond those the DataNode sheet already provides.
        Sheet s = super.createSheet();

        return s;
    }


    /**
     * Default actions for this node.
     */
    @Override
    public Action getPreferredAction() {

        // View is the starting choice; each check below can only switch it to Open.
        Class defaultActionClass = ViewAction.class;

        SequenceEditorSupport seqedsupport = (SequenceEditorSupport) getLookup().lookup(SequenceEditorSupport.class);

        if (seqedsupport != null) {
            int index = seqedsupport.getSelectedViewIndex();

            // If the editor support reports view index 0 as selected, the default becomes Open.
            if (index == 0) {
                defaultActionClass = OpenAction.class;
            }
        }

        // For kinds 1 and 2, View survives only if the first sequence exists, has a length above
        // zero and an alphabet that is neither null nor empty. For example, kind 2 with a first
        // sequence of length 0 gets Open. With no cookie or an empty array, the earlier choice
        // stands. Every other kind always gets Open.
        if ((kind == 1) ||
                (kind == 2)) {

            // check for valid seq cookie
            // this avoids throwing an error message if no sequence is present
            SequenceCookie seqc = (SequenceCookie) getDataObject().getLookup().
                    lookup(SequenceCookie.class);

            if (seqc != null) {
                org.biojava.bio.seq.Sequence[] seqs =
                        seqc.getSequences();

                if (seqs.length > 0) {
                    org.biojava.bio.seq.Sequence seq = seqs[0];

                    if (seq != null) {
                        Alphabet al = seq.getAlphabet();

                        if ((seq.length() == 0) || (al == null) ||
                                (al == Alphabet.EMPTY_ALPHABET)) {
                            defaultActionClass = OpenAction.class;
                        }
                    } else {
                        defaultActionClass = OpenAction.class;
                    }
                }
            }
        } else {
            defaultActionClass = OpenAction.class;
        }

        return SystemAction.get(defaultActionClass);
    }

    /**
     * Adds a sequence paste type when the file is writable.
     */
    @Override
    protected void createPasteTypes(Transferable t, 
                                           final List<PasteType> s) {
        super.createPasteTypes(t, s);

        // Sequence pasting is offered only for a writable primary file, and only if
        // createPasteType returns a type.
        if (getDataObject().getPrimaryFile().canWrite()) {
            PasteType pt =
                    SeqPasteType.createPasteType(this, t);

            if (pt != null) {
                s.add(pt);
            }
        }
    }

    /**
     * Returns false if enrichment is vetoed or the source rejects the element, and true once the
     * element has been added. A SrcException thrown while adding is rethrown as an IOException.
     */
    public boolean pasteSequence(org.biojava.bio.seq.Sequence seq) throws IOException {
        
    	RichSequence newseq = null;
    	try {
			newseq = org.biojavax.bio.seq.RichSequence.Tools.enrich(seq);
		} catch (ChangeVetoException e) {
			return false;
		}
    	
    	SequenceElement tb = new SequenceElement(newseq);
    	
        // A one-element array lets the anonymous Runnable pass its exception out, since a captured
        // local must be effectively final.
        final SrcException[] exc={null};
        
        final SrcElement elem=getSeqDataObject().getSource();
        
    	// On rejection, only a status-bar message is shown and the source is left unchanged.
    	if (!elem.acceptSeqElement(tb)) {
    		StatusDisplayer.getDefault().setStatusText(
    				 NbBundle.getMessage(SequenceNode.class,"ERR_pasting"));
    		return false;
    	}
        
        Runnable ao = new Runnable() {
            public final void run() {
               try {
                    // The current mark is cleared on every existing element before the new element
                    // is added.
                    Element[] elements = elem.getAllElements();
                    for (int i = 0; i < elements.length; i++) {
                        elements[i].markCurrent(false);
                    }
                    
                    elem.addSeqElements(new SeqElement[] {tb});
                } catch (SrcException ex) {
                    exc[0] = ex;
                    return;
                }
            }
        };
        
        try {
            // An exception caught inside run and one thrown by runAtomicAsUser itself both land in
            // exc[0]; the later one overwrites the earlier.
            elem.runAtomicAsUser(ao);
        } catch (SrcException ex) {
        	exc[0] = ex;
        }
        if (exc [0] != null) {
        	// The message is empty; the wrapped SrcException carries the detail.
        	throw new IOException("",exc[0]); // [NOI18N]
        }
        
    	return true;
    }
}
