/*
 * Provides the explorer node for a FASTA data object. Its icon is chosen by sequence type and
 * badged for unsaved changes and parse errors, and its property sheet shows file size, sequence
 * type and element count. It also accepts pasted sequences. The node listens weakly to its data
 * object and repaints the icon on "seqtype" or modified changes, and FastaParserEnv calls
 * ParsingStatusChange when parsing status moves. Cookie lookup falls back from the data node to
 * the parsed source element, and pasted sequences reach the source inside one atomic user action.
 */
package org.taldavik.modules.fasta;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.datatransfer.SeqPasteType;
import org.taldavik.modules.fasta.nodes.FastaSrcChildren;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.seqformat.nodes.SeqElementNode;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.FileUIUtils;
import org.openide.filesystems.ImageDecorator;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.datatransfer.PasteType;

public class FastaNode extends DataNode 
    implements PropertyChangeListener, SeqPasteType.SeqPasting {

    /**
     * Default tooltip read from the resource bundle; getIcon swaps in an error hint while parse
     * errors are reported and restores this text afterwards.
     */
    private static String shortDescription = NbBundle.getMessage
	(FastaNode.class, "LBL_fastaNodeShortDescription");

    private static final Logger logger =
	Logger.getLogger(FastaNode.class.getName());

    public FastaNode(FastaDataObject obj) {
	this (obj, new FastaSrcChildren(obj));
    }

    public FastaNode(FastaDataObject obj, Children children) {
	super(obj, children);
	// Wrapping the node in a weak listener means the data object's listener list does not keep the
	// node reachable.
	obj.addPropertyChangeListener
	    (WeakListeners.propertyChange(this, obj));

	setIconBaseWithExtension
	    ("org/taldavik/modules/fasta/resources/fasta.gif");
	setShortDescription(shortDescription);
	setValue("marked", Boolean.TRUE);
    }

    /**
     * Asks DataNode first and consults the data object's parsed source element only when that
     * returns null, so cookies found by DataNode take precedence over those of the source.
     */
    public <T extends Node.Cookie>T getCookie(Class<T> type) {
	T cookie = super.getCookie(type);
	if (cookie == null) {
	    FastaDataObject obj = getFastaDataObject();
	    cookie = obj.getSource().getCookie(type);
	}

	return cookie;
    }

    protected FastaDataObject getFastaDataObject() {
	return (FastaDataObject) getDataObject();
    }

    /**
     * Firing an icon change makes the explorer call getIcon again, which reads the new parsing
     * status from the data object.
     */
    public void ParsingStatusChange () {
	fireIconChange();
    }

    public void propertyChange(PropertyChangeEvent event) {
	// Events arriving after the data object became invalid are ignored, since getIcon would query
	// a dead object.
	if (! getDataObject().isValid())
	    return;
	Object o = event.getSource();
	if (o instanceof FastaDataObject) {
	    String prop = event.getPropertyName();
	    // Both properties feed into getIcon, the type picking the base image and the modified flag
	    // the badge, so either change needs a repaint.
	    if (prop.equals ("seqtype")) {
		fireIconChange();
	    } else if (prop.equals(DataObject.PROP_MODIFIED)) {
		fireIconChange();
	    } 
	}
    }

    public Image getOpenedIcon(int type) {
	return getIcon(type);
    }

    /**
     * Picks the base image from the current sequence type (1 DNA, 2 RNA, 3 protein, anything else
     * unknown), adds a modified badge at (16,0) and an error badge at (8,8) when parsing status is
     * 1 or 2, then lets the file system decorate it. As a side effect it also resets the tooltip.
     */
    public Image getIcon(int type) {
	Image img;
	String tt = shortDescription;
	DataObject dobj = getDataObject ();
	int iconType = ((FastaDataObject)dobj).getCurrentSequenceType();
	if (iconType == 1) {
	    img = ImageUtilities.loadImage
		("org/taldavik/modules/fasta/resources/fasta_dna.gif");
	} else if (iconType == 2) {
	    img = ImageUtilities.loadImage
		("org/taldavik/modules/fasta/resources/fasta_rna.gif");
	} else if (iconType == 3) {
	    img = ImageUtilities.loadImage
		("org/taldavik/modules/fasta/resources/fasta_pro.gif");
	} else {
	    img = ImageUtilities.loadImage
		("org/taldavik/modules/fasta/resources/fasta_unk.gif");
	}

	if (dobj.isModified()) {
	    Image badge = ImageUtilities.loadImage
		("org/taldavik/modules/taldavik/resources/badgemodified.gif");
	    img = ImageUtilities.mergeImages(img, badge, 16, 0);
	}

	int bt;
	if ((bt = ((FastaDataObject)dobj).getParsingStatus()) == 2 ||
	    bt == 1) {
	    Image badge = ImageUtilities.loadImage
		("org/mellavio/modules/seqformat/resources/error-badge.gif");
	    img = ImageUtilities.mergeImages(img, badge, 8, 8);
	    // With errors and type 0 the tooltip explains the unknown type; for example type 2 with
	    // status 1 shows the parsing-errors hint instead.
	    tt = (iconType == 0 ?
		  NbBundle.getMessage (FastaNode.class, 
					     "ERR_unknownseqtype") :
		  NbBundle.getMessage (FastaNode.class, 
					     "HINT_ParsingErrors"));
	}

	// If the primary file's file system cannot be obtained the exception is only logged and the
	// undecorated image is returned.
	try {
	    ImageDecorator im = FileUIUtils.getImageDecorator
		(dobj.getPrimaryFile().getFileSystem());
	    img = im.annotateIcon(img, type, dobj.files());
	} catch (FileStateInvalidException sfe) {
	    logger.log(Level.INFO, "", sfe);
	}
        setShortDescription(tt);

	return img;
    }

    /** Accessor interface to the length of the primary file associated
     * with this data object.
     * @return length of the file in bytes
     */
    public synchronized long GetFileLength() {
	return getDataObject().getPrimaryFile().getSize();
    }

    /** Notifies listeners that the file length has changed. */
    final void fireFileLengthChange() {
        // Null old and new values make listeners reread the value; FileLengthProperty calls this
        // on every content change of the file.
        firePropertyChange(FileLengthProperty.PROP_FILELENGTH, null, null);
    }

    /**
     * Adds three entries to the default Properties set: file length, an editable sequence type and
     * the element count.
     */
    protected Sheet createSheet() {
	Sheet sheet = super.createSheet();
        Sheet.Set ss = sheet.get(Sheet.PROPERTIES);
        ss.put(new FileLengthProperty((FastaDataObject)getDataObject(), this));
        
        Node.Property<Integer> prop = new PropertySupport.ReadWrite<Integer>
	    ("seqtype", Integer.class,
	     NbBundle.getMessage(ElementProperties.class, "PROP_seqType"),
	     NbBundle.getMessage(ElementProperties.class, "HINT_seqType") ) 
	{
		public final PropertyEditor getPropertyEditor() {
		    return new SeqTypeEditor();
		}
		
		// Values that SeqType.checkTypeValue rejects throw IllegalArgumentException before the
		// data object is touched.
		public final void setValue(Integer val) 
		    throws IllegalAccessException, 
			   IllegalArgumentException, 
			   InvocationTargetException
		{
		    Integer value = val;
		    int type = (int)(value);
		    if (! SeqType.checkTypeValue(type))
			throw new IllegalArgumentException();

		    getFastaDataObject().setSequenceType(type, false);
		}

		public final Integer getValue() 
		    throws IllegalAccessException, 
			   InvocationTargetException {
		    FastaDataObject fastaData = getFastaDataObject();
		    return fastaData.getCurrentSequenceType();
		}
	    };
	ss.put(prop);

        prop = new PropertySupport.ReadOnly<Integer> 
	    ("modified", Integer.class,
	     NbBundle.getMessage(FastaNode.class, "LBL_seqnum"),
	     NbBundle.getMessage(FastaNode.class, "HINT_seqnum") ) 
	{
		// Reports how many elements the parsed source returns from getAllElements, e.g. 3 for a
		// source with three elements.
		public final Integer getValue() 
		    throws IllegalAccessException, 
			   InvocationTargetException {
		    SrcElement source =
			((FastaDataObject)getDataObject()).getSource();
		    Element[] elms = source.getAllElements();
		    return elms.length;
		}
	    };
	ss.put(prop);

	return sheet;
    }

    /**
     * Shows the integer sequence type as one of SeqType's tags and maps a chosen tag back to its
     * index.
     */
    static final class SeqTypeEditor extends PropertyEditorSupport {
        
        public final String[] getTags() {
	    return SeqType.getTags();
        }
        
        public final String getAsText() {
	    Integer val = (Integer)getValue();
	    int type = (int)val.intValue();
	    String tag;
	    // A type outside the tag table falls back to the tag of type 0 instead of failing.
	    try {
		tag = SeqType.getTagFromType(type);
	    } catch (ArrayIndexOutOfBoundsException ex) {
		tag = SeqType.getTagFromType(0);
	    }
	    return tag;
        }
        
        /**
         * Linear search over types 0 to getSize()-1; the first type whose tag matches wins, and an
         * unknown tag throws.
         */
        public final void setAsText(String tag) 
	    throws IllegalArgumentException {

	    for (int i = 0; i < SeqType.getSize(); i++) {
		if (SeqType.getTagFromType(i).equals(tag)) {
		    setValue(i);
		    return;
		}
	    }
	    throw new IllegalArgumentException();
        }
    }

    protected void createPasteTypes(final Transferable t, List<PasteType> s) {
	super.createPasteTypes(t, s);
	// Sequence pasting is offered only for writable primary files; createPasteType may return
	// null, in which case nothing is added.
	if (getDataObject ().getPrimaryFile().canWrite ()) {
            PasteType pt = SeqPasteType.createPasteType(this, t);
            if (pt != null) {
                s.add(pt);
            }
	}
    }

    public boolean pasteSequence(Sequence sequence)
	throws IOException {
	// If the source refuses the new element the user gets a status message and a beep, and false
	// is returned with the source unchanged.
	final FastaSeqElement seqElement = new FastaSeqElement(sequence);
	final SrcElement source = 
	    getFastaDataObject().getSource();
	// A one-slot array lets the anonymous Runnable hand an exception back to this method, because
	// captured locals cannot be reassigned.
	final SrcException[] failure = { null };

	if (!source.acceptSeqElement(seqElement)) {
	    StatusDisplayer.getDefault().setStatusText
		(NbBundle.getMessage
		 (SeqElementNode.class,
		  "ERR_pasting"));
	    Toolkit.getDefaultToolkit().beep();
	    return false;
	}

	Runnable action = new Runnable() {
		public final void run() {
		    try {
			Element[] elms = source.getAllElements();
			for (int ii=0; ii<elms.length; ii++) {
			    Element elm = elms[ii];
			    // Existing elements lose their current mark before the new element is added.
			    elm.markCurrent(false); //unmark all
			}
			source.addSeqElements(new SeqElement[]{seqElement});
		    } catch (SrcException ex) {
			failure[0] = ex;
		    }
		}
	    };
	try {
	    // Failures from inside the action and from runAtomicAsUser itself both end in failure[0]
	    // and are rethrown as an IOException carrying the SrcException as cause.
	    source.runAtomicAsUser(action);
	} catch (SrcException ex) {
	    failure[0] = ex;
	}
	if (failure[0] != null) {
	    throw new IOException("", failure[0]);
	}

	return true;
    }

}
