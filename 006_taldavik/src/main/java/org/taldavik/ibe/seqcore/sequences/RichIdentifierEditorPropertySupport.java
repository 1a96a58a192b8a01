/*
 * Exposes a sequence's rich identifier as a node property that is edited with
 * RichIdentifierEditor. Each read builds the identifier from the sequence. A write checks
 * writability and input, copies identifier and description from the current value, and applies the
 * new location to the sequence as an atomic edit posted to a background request processor. Because
 * of that, the change may complete only after setValue has returned.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.awt.Toolkit;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.nodes.PropertySupport;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/** Property exposing the rich identifier of a sequence
 */
public class RichIdentifierEditorPropertySupport extends PropertySupport<RichIdentifier> {

    static final Logger logger = Logger.getLogger(RichIdentifierEditorPropertySupport.class.getName());
    /** editor cached here */
    private Reference<PropertyEditor> editorRef;
    
    private RichSequence sequence;
    
    public RichIdentifierEditorPropertySupport(RichSequence seq, boolean em) {
        // The read flag is true and em becomes the write flag, which canWrite checks in setValue.
        super("seqname", RichIdentifier.class,
                NbBundle.getMessage (RichIdentifierEditorPropertySupport.class, "PROP_name"),
                NbBundle.getMessage (RichIdentifierEditorPropertySupport.class, "HINT_name"),
                true, em);
        this.sequence = seq;
        // With canEditAsText off, the property sheet offers no inline text editing, so edits go
        // through the custom editor.
        setValue("canEditAsText",Boolean.FALSE); // NOI18N
    }
    
    public PropertyEditor getPropertyEditor() {
        // The editor is held softly and recreated once the garbage collector has cleared it, so a
        // new instance starts with none of the earlier field state.
        PropertyEditor ed = (editorRef == null ? null : editorRef.get ());
        if (ed == null) {
            ed = new RichIdentifierEditor();
            editorRef = new SoftReference<PropertyEditor>(ed);
        }
        return ed;
    }
        
    public RichIdentifier getValue() {
        return RichIdentifier.create(sequence);
    }
    
    public void setValue(RichIdentifier val) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // A read-only property beeps and ignores the value without an exception, while a null
        // value beeps and throws.
        if (!canWrite()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (val == null) {
            Toolkit.getDefaultToolkit().beep();
            throw new IllegalArgumentException();
        }
                        
        if (sequence instanceof Locatable) {
            final RichIdentifier target = val;
            final RichIdentifier current = RichIdentifier.create(sequence);
            // An identifier equal to the current one causes no write at all.
            if (!target.equals(current)) {
                // need to copy over the fields that PropertyEditor isn't
                // setting, since otherwise they'll be lost on reset

                target.setIdentifier(current.getIdentifier());
                target.setDescription(current.getDescription());

                // The update runs later on the default request processor inside SeqEditSupport's
                // atomic edit. It is applied only if the sequence still reports itself locatable
                // at that time, and an IOException is logged at INFO level with a beep instead of
                // reaching the caller.
                RequestProcessor.getDefault().post(new Runnable() {
                    public void run() {
                        try {
                            SeqEditSupport.invokeAtomicOnSequence(sequence, new SeqEditSupport.BioExceptionalRunnable() {
                                public void run() throws ChangeVetoException {
                                    Locatable lseq = (Locatable) sequence;
                                    if (lseq.isLocatable()) {
                                        lseq.setLocation(target);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            logger.log(Level.INFO,"Exception trying to set the name of this property editor",e);
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }
                });
                
            }
            
        } else {
            // A sequence that is not Locatable cannot take a new identifier, and this is signalled
            // as an IllegalAccessException.
            throw new IllegalAccessException("This sequence is not locatable!");
        }
    }
}
