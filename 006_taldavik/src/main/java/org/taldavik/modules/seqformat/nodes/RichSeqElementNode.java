/*
 * Presents one rich sequence as a node and keeps its circular property, display name and short
 * description in step with the sequence through three change listeners registered in the
 * constructor. The property sheet adds a circular flag for non-protein sequences and one read-only
 * property per note. Renaming and circular edits are posted to the default RequestProcessor, while
 * deletion removes the element from its source and then destroys the node. Equality and hashing
 * follow the wrapped element, and a serializable handle can rebuild the node through the default
 * factory.
 */
package org.taldavik.modules.seqformat.nodes;

import java.awt.Toolkit;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.mellavio.modules.biocore.actions.SequenceAnalysisContextAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.actions.ExportSequenceContextAction;
import org.taldavik.ibe.seqcore.actions.SequenceOperationsContextActionInline;
import org.taldavik.ibe.seqcore.datatransfer.SequencePasteContextActionInline;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.RichIdentifierEditorPropertySupport;
import org.taldavik.ibe.seqcore.sequences.SequenceProperties;
import org.taldavik.modules.seqcore.actions.refresh.RefreshSequenceAction;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.OpenAction;
import org.openide.actions.PropertiesAction;
import org.openide.actions.RenameAction;
import org.openide.actions.ToolsAction;
import org.openide.actions.ViewAction;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;

public class RichSeqElementNode extends SeqElementNode {
    
    static final Logger logger=
        Logger.getLogger(RichSeqElementNode.class.getName());
    
    /**
     * The node holds each listener in a field for as long as it lives; transient keeps them out of
     * any serialized form.
     */
    private transient ChangeListener circularListener;
    private transient ChangeListener nameListener;
    private transient ChangeListener descriptionListener;
    
    /** Creates a new instance of RichSeqElementNode */
    public RichSeqElementNode(Children children, final RichSeqElement rsel, Lookup actions, Lookup cookies) {
        super(children,rsel,actions,cookies);
        final RichSeqElement richElement = rsel;
        circularListener = new ChangeListener() {
            public void preChange(ChangeEvent ev) throws ChangeVetoException {
            }

            public void postChange(ChangeEvent ev) {
                // Fires a change of the property named after RichSequence.CIRCULAR, so an open
                // property sheet rereads the flag after a CircularSetter or any other edit of the
                // sequence.
                firePropertyChange(
                    RichSequence.CIRCULAR.getName(),
                    null,
                    richElement.getSequence().getCircular());
            }
        };
        rsel.getSequence().addChangeListener(
            circularListener,
            RichSequence.CIRCULAR);

        // listen for name changes also
        nameListener = new ChangeListener() {
            public void preChange(ChangeEvent ev) throws ChangeVetoException {
            }

            public void postChange(ChangeEvent ev) {
                // Rename goes through the sequence location (see setName), so this listener is
                // registered for Locatable.LOCATION rather than a name field, and copies the
                // sequence name into the display name.
                setDisplayName(
                    richElement.getSequence().getName());
            }
        };
        rsel.getSequence().addChangeListener(
            nameListener,
            Locatable.LOCATION);

        // listen for description changes also
        descriptionListener = new ChangeListener() {
            public void preChange(ChangeEvent ev) throws ChangeVetoException {
            }

            public void postChange(ChangeEvent ev) {
                // Keeps the display description in step with BioEntry.DESCRIPTION changes;
                // getShortDescription also reads the description live.
                setShortDescription(
                        richElement.getSequence().getDescription());
            }
        };
        rsel.getSequence().addChangeListener(
            descriptionListener,
            BioEntry.DESCRIPTION);
    }
    
    public RichSeqElementNode(RichSeqElement rsel, Lookup actions, Lookup cookies) {
        // Without a Children argument the node is a leaf with no expandable content.
        this(Children.LEAF, rsel,actions,cookies);
    }
    
    public RichSeqElementNode(RichSeqElement rsel) {
        this(rsel,null,null);
    }
    
    @Override
    public String getShortDescription() {
        return ((RichSeqElement)element).getSequence().getDescription();
    }
    
    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    /**
     * One array shared by every node of this class and returned for both popup and non-popup
     * requests; the null entries are menu separators.
     */
    private static final Action[] actions=new Action[] {
        SystemAction.get(ViewAction.class),
        SystemAction.get(OpenAction.class),
        null,
        SystemAction.get(SequenceAnalysisContextAction.class),
        SystemAction.get(ExportSequenceContextAction.class),
        SystemAction.get(SequenceOperationsContextActionInline.class),
        SystemAction.get(RefreshSequenceAction.class),
        null,
        SystemAction.get(CutAction.class),
        SystemAction.get(CopyAction.class),
        SystemAction.get(SequencePasteContextActionInline.class),
        null,
        SystemAction.get(DeleteAction.class),
        SystemAction.get(RenameAction.class),
        null,
        SystemAction.get(ToolsAction.class),
        SystemAction.get(PropertiesAction.class),
    };
    
    @Override
    public Action[] getActions(boolean popup) {
        return actions;
    }
    
    @Override
    public Action getPreferredAction() {
        // Double-click or Enter runs the view action, which is also the first menu entry.
        return SystemAction.get(ViewAction.class);
    }
    
    @Override
    protected Sheet createSheet() {
        Sheet sheet=super.createSheet();
        Sheet.Set set=sheet.get(Sheet.PROPERTIES);
        
        // skip for protein sequences
        if (!SeqType.isPROTEIN(getSequence())) {
            // Its name equals the property name fired by circularListener, which is what lets the
            // sheet refresh this row.
            Property circular = new PropertySupport.ReadWrite<Boolean>(
                RichSequence.CIRCULAR.getName(), // name
                Boolean.class,
                NbBundle.getMessage(SequenceProperties.class, "PROP_circular"), // display name,
                NbBundle.getMessage(SequenceProperties.class, "HINT_circular") // description
            ) {
                private Boolean readCircular() {
                    return Boolean.valueOf(
                        ((RichSeqElement)element).
                        getSequence().
                        getCircular());
                }
                
                public void setValue(Boolean val)
                throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    // An unchanged value posts nothing. Otherwise the change runs later on the
                    // default RequestProcessor, so getValue can still return the old flag right
                    // after this call; the circular listener announces the new one.
                    if (val == readCircular())
                        return;
                    final RichSequence sequence=((RichSeqElement)element).getSequence();
                    RequestProcessor.getDefault().post(
                        new CircularSetter(this,sequence,val));
                }
                
                public Boolean getValue() {
                    return readCircular();
                }
            };
            // add to set
            set.put(circular);
        }
        
        // All notes for the rich sequence should be added as properties
        final RichSequence sequence=((RichSeqElement)element).getSequence();
        // Each note becomes a read-only property named "PROP_" + term name; a term "comment" gives
        // "PROP_comment". Further notes of the same term get "_2", "_3", ... appended, so every
        // note shows.
        Set noteSet=sequence.getNoteSet();
        // Each note's value is copied into its property when the sheet is built, so later note
        // edits show only in a sheet created afterwards.
        for (Iterator i=noteSet.iterator(); i.hasNext(); ) {
            Note note=(Note)i.next();
            String termName=note.getTerm().getName();
            final String value=note.getValue();
            final String propertyName="PROP_"+termName; // NOI18N
            String uniqueName=propertyName;
            // The probe checks every name already in the set, including inherited and circular
            // properties; a third comment note finds PROP_comment and PROP_comment_2 taken, tries
            // n=3 and becomes PROP_comment_3.
            for (int n=2; set.get(uniqueName)!=null; n++) {
                uniqueName=propertyName+"_"+n;
            }
            String propertyDisplayName=termName;
            String propertyHint=termName;
            // Lookups use propertyName, not uniqueName, so duplicate notes share one display name.
            // If the PROP_ key is missing both texts stay the term name; if only the HINT_ key is
            // missing the display name is localized and the hint stays the term name.
            try {
                propertyDisplayName=NbBundle.getMessage(
                    SequenceProperties.class, propertyName);
                propertyHint=NbBundle.getMessage(
                    SequenceProperties.class, "HINT_"+termName); // NOI18N
            } catch (MissingResourceException mre) {
                // pass
            }
            Property prop = new PropertySupport.ReadOnly<String>(
                uniqueName, // name
                String.class,
                propertyDisplayName,
                propertyHint
            ) {
                public String getValue()
                throws IllegalAccessException, InvocationTargetException {
                    return value; 
                }
            };
            set.put(prop);
        }
        
        return sheet;
    }
    
    @Override
    protected Property createSeqNameProperty() {
        // Replaces the inherited name property with an editor-backed one built on the sequence
        // itself rather than on the element.
        return new RichIdentifierEditorPropertySupport(
            ((RichSeqElement)element).getSequence(),
            true);
    }
    
    @Override
    public boolean canRename() {
        // Rename and delete are both allowed only when SrcEditSupport reports the element
        // writeable.
        return SrcEditSupport.isWriteable(element);
    }
    
    // change name in elements
    @Override
	public void setName(final String name) {
        final RichSequence sequence=((RichSeqElement)element).getSequence();
        // Names are stored through the sequence location, so a sequence that is not Locatable
        // cannot be renamed; the attempt is logged at INFO and beeps instead of throwing.
        if (!(sequence instanceof Locatable)) {
            String message = "Cannot set the name of this sequence/element: {0}";
            logger.log(Level.INFO, message, element.toString());
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The edit runs on the default RequestProcessor, so setName returns before anything
        // changes; the name listener later updates the display name.
        RequestProcessor.getDefault().post
            (new Runnable() {
                @Override
				public void run() {
                    try {
                        SeqEditSupport.invokeAtomicOnSequence(
                            sequence,
                            new SeqEditSupport.BioExceptionalRunnable() {
                                @Override
								public void run()
                                throws ChangeVetoException {
                                    // The new identifier keeps the old namespace, accession,
                                    // version, identifier and description and changes only the
                                    // name. It is applied as the location only when isLocatable
                                    // reports true; otherwise the atomic edit changes nothing.
                                    RichIdentifier oldId=(RichIdentifier)element.getIdentifier();
                                    RichIdentifier newId=RichIdentifier.create(
                                        oldId.getNamespace(),
                                        name,
                                        oldId.getAccession(),
                                        oldId.getVersion());
                                    newId.setIdentifier(oldId.getIdentifier());
                                    newId.setDescription(oldId.getDescription());
                                    Locatable loc=(Locatable)sequence;
                                    if (loc.isLocatable())
                                        loc.setLocation(newId);
                                }
                            });
                    } catch (IOException ioe) {
                        // An IOException from the atomic edit is logged at INFO with the bundle
                        // message and answered with a beep, not rethrown.
                        String message=NbBundle.getMessage(
                                RichSeqElementNode.class,
                                "MES_cannotrename");
                        logger.log(Level.INFO, message, ioe);
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            });
    }
    
    public boolean canDestroy() {
        return SrcEditSupport.isWriteable(element);
    }
    
    public void destroy() throws IOException {
        // The element is first removed from its source in one atomic user edit; an exception
        // thrown from it leaves the method before super.destroy runs.
        SrcEditSupport.invokeAtomicAsUser(element,
                                          new SrcEditSupport.ExceptionalRunnable() {
                public void run() throws SrcException {
                    SeqElement se = (SeqElement)element;
                    se.getSource().removeSeqElement(se);
                }
        });
        
        super.destroy();
    }
    
    // Must get equal/hashcode right
    public boolean equals(Object o) {
        // Two nodes are equal when they wrap equal elements, whatever their children or lookups;
        // hashCode uses the same element, so the two stay consistent.
        if (o instanceof RichSeqElementNode && element.equals(((RichSeqElementNode)o).element))
            return true;
        return false;
    }
    
    public int hashCode() {
        return element.hashCode();
    }
    
    public Node.Handle getHandle() {
        // The inherited handle is preferred; only when it is null does the node fall back to a
        // handle holding its element and current rename permission.
        Node.Handle h = super.getHandle();
        if (h != null) return h;
        return new SeqNodeHandle(element, canRename());
    }
    
    static final class SeqNodeHandle implements Node.Handle {
        
        /** serialVersionUID */
        private static final long serialVersionUID = 1L;
        
        /** Element - the key for this handle. */
        private final Element element;
        
        /** writable - whether created node should be writable or not */
        private final boolean writable;
        
        /** Create a new handle.
         * @param element the key for this node
         * @param writable whether created node should be writable or not
         */
        public SeqNodeHandle (Element element, boolean writable) {
            this.element = element;
            this.writable = writable;
        }
        
        /**
         * Only RichSeqElement keys are rebuilt through DEFAULT_FACTORY; any other element type
         * ends in an IOException naming the element.
         */
        public Node getNode () throws java.io.IOException {
            SeqNodeFactory factory = DefaultSeqNodeFactory.DEFAULT_FACTORY;
            if (element instanceof RichSeqElement)
                return factory.createSeqNode((RichSeqElement) element);
            // else
            throw new IOException("This element "+element+" cannot restore its node"); // NOI18N
        }
        
        /** String representation. */
        @Override
		public String toString () {
            return "ElementNodeHandle[" + element + "]"; // NOI18N
        }
        
    }

}
