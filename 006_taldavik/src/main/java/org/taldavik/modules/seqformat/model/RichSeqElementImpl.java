/*
 * Keeps a rich sequence in a transient RichSequenceImpl binding, which is built in the constructor
 * and rebuilt in readObject. setSequence copies each part of a given RichSequence into that
 * binding under the binding's write lock, and changeSequence writes binding changes back through
 * the RichSeqBinding unless changes are suspended. The underscore methods delegate straight to the
 * inherited lock, event and commit methods. Serialization stores only the alphabet name and the
 * symbol string, and readResolve replaces the read instance with a new RichSeqElement wrapping it.
 */
package org.taldavik.modules.seqformat.model;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.BioException;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.srcgen.RichSeqBinding;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Rich sequence implementation.
 */
public class RichSeqElementImpl extends org.mellavio.modules.seqformat.model.SeqElementImpl implements RichSeqElement.Impl {

    static final long serialVersionUID = 200903180807000L;
    private static final Logger LOGGER = Logger.getLogger(RichSeqElementImpl.class.getName());
    
    /**  WARN can be null */
    private transient RichSequenceImpl binding;
    
    
    public RichSeqElementImpl(org.mellavio.modules.seqformat.model.DefaultSeqModel model) {
       super (model);
       // The binding gets this element as its owner, so it can be created only after super(model)
       // returns.
       this.binding = new RichSequenceImpl(this);
    }
    
    /**
     * Each underscore method down to release_ReadLock calls the inherited method of the same name
     * without the underscore and adds no logic of its own.
     */
    protected final Object get_ModelLock() {
        return getModelLock();
    }
    
    protected final Object take_Lock() throws org.mellavio.modules.seqformat.source.SrcException {
        return takeLock();
    }
    
    protected final Object take_MasterLock() throws org.mellavio.modules.seqformat.source.SrcException {
        return takeMasterLock();
    }
    
    protected final Object tryTake_Lock() throws org.mellavio.modules.seqformat.source.SrcException {
        return tryTakeLock();
    }
    
    protected final void release_Lock(Object secret) throws org.mellavio.modules.seqformat.source.SrcException {
        releaseLock(secret);
    }
    
    @Override
    protected void checkVetoablePropertyChange(java.beans.PropertyChangeEvent evt) throws org.mellavio.modules.seqformat.source.SrcException {
       super.checkVetoablePropertyChange(evt);
    }
    
    protected void fire_OwnPropertyChange(java.beans.PropertyChangeEvent evt) {
      fireOwnPropertyChange(evt);
    }
    
    void _commit() {
        super.commit();
    }
    
    protected void take_ReadLock() {
       takeReadLock();
    }
    
    protected void release_ReadLock() {
        releaseReadLock();
    }
    
    
    public void setIdentifier(org.mellavio.modules.biocore.sequences.Identifier identifier) throws org.mellavio.modules.seqformat.source.SrcException {
        try {
            // The cast means any Identifier that is not a RichIdentifier fails with
            // ClassCastException, which is not converted.
            this.binding.setLocation((org.mellavio.modules.biocore.sequences.RichIdentifier) identifier);
        } catch (org.biojava.utils.ChangeVetoException ex) {
           org.mellavio.modules.seqformat.source.SrcException exp = new org.mellavio.modules.seqformat.source.SrcException(ex.getLocalizedMessage());
           exp.initCause(ex);
           String msg = ex.getLocalizedMessage();
           // With a veto message "x" the annotation becomes the LBL_wrongname text plus ": x";
           // with a null or empty message it is the label alone.
           if(msg != null &&  msg.length() != 0) {
               msg = NbBundle.getMessage(RichSeqElementImpl.class, "LBL_wrongname") + ": " + msg;
           } else {
               msg = NbBundle.getMessage(RichSeqElementImpl.class, "LBL_wrongname");
           }
           org.openide.ErrorManager.getDefault().annotate(exp, msg);
           throw exp;
           
        }
    }
    
    void _CheckName(org.mellavio.modules.biocore.sequences.Identifier id) throws org.mellavio.modules.seqformat.source.SrcException {
        CheckName(id);
    }
    
    /**
     * Get sequence content.
     *
     * @return bind should be ready; null if no
     */
    @Override
    public RichSequence getSequence() {
        return binding;
    }
    
    /**
     * Set sequence content.
     *
     * @param seq a valid Sequence
     */
    @Override
    public synchronized void setSequence(RichSequence seq) throws org.mellavio.modules.seqformat.source.SrcException  {
        // Starts as null so the finally block still has a value to pass if writeLock itself
        // throws.
        Object secret =  null;
        LOGGER.log(Level.FINE,"SetSequence: {0}",toString());
        try {
           secret = binding.writeLock();
           // For an element not yet created, the modified flag is cleared and changes are
           // suspended, so changeSequence returns early during the bulk copy; afterwards the flag
           // is set to true.
           if(!isCreated()) {
              binding.setModified(false);
              binding.suspendChanges(true);
           }
           // The identifier is set first, so a vetoed name stops the copy before any other field
           // of the binding changes.
           setIdentifier(org.mellavio.modules.biocore.sequences.RichIdentifier.create(seq));
           binding.setNoteSet(seq.getNoteSet());
           binding.setTaxon(seq.getTaxon());
           binding.setIdentifier(seq.getIdentifier());
           binding.setDivision(seq.getDivision());
           binding.setDescription(seq.getDescription());
           binding.setRankedCrossRefs(seq.getRankedCrossRefs());
           binding.setComments(seq.getComments());
           binding.updateRelationships(seq.getRelationships());
           binding.setSeqVersion(seq.getSeqVersion());
           binding.setRankedDocRefs(seq.getRankedDocRefs());
           binding.setFeatureSet(seq.getFeatureSet());
           binding.copyFrom(seq);
           binding.setCircular(seq.getCircular());
           if(!isCreated()) {
              binding.suspendChanges(false);
              binding.setModified(true);
           }
        } catch (org.mellavio.modules.seqformat.source.SrcException ex) {
              throw ex;
        } catch (Exception ex)  {
           LOGGER.log(Level.SEVERE,NbBundle.getMessage(RichSeqElementImpl.class,"ERR_setsequence"), ex);
        } finally {
            // Runs on every path, so changes are resumed even for created elements that were never
            // suspended, and only then is the write lock released.
            binding.suspendChanges(false);
            binding.releaseWriteLock(secret);
        }
    }
    
    org.mellavio.modules.seqformat.ParserEnv getParserEnv() {
        // A null cookie also fails the instanceof test, so both cases raise IllegalStateException.
        Node.Cookie cookie = getCookie(org.mellavio.modules.seqformat.source.SrcCookie.Env.class);
        if(cookie == null || !(cookie instanceof org.mellavio.modules.seqformat.ParserEnv)) {
            throw new IllegalStateException("Parsing environement not found");
        } else {
            return (org.mellavio.modules.seqformat.ParserEnv)cookie;
        }
    }
    
    /**
     * These two calls act on the same ParserEnv and are meant to be used as a pair around edits.
     */
    void suspendDocumentChanges() {
        getParserEnv().suspendDocumentChanges();
    }
    
    void resumeDocumentChanges() {
        getParserEnv().resumeDocumentChanges();
    }
    
    /**
     * Sequence has changed. Rewrite it to source model.
     */
    protected void changeSequence() throws SrcException {
        // While the binding has changes suspended, for example inside setSequence on an element
        // not yet created, nothing is written to the source binding.
        if(binding.isChangeSuspended()) return;
        try {
            ((RichSeqBinding)getSeqBinding()).changeSequence();
        } catch (SrcException ex) {
            throw ex;
        }
    }
    
    /**
     * Create a copy of the entity element.
     */
    protected org.mellavio.modules.seqformat.source.Element cloneSelf() {
        RichSeqElement nel =  new RichSeqElement();
        try {
             // The new element receives this element's binding object itself, and a SrcException
             // from either setter is ignored, so the copy may lack the sequence or the identifier.
             nel.setSequence(getSequence());
             nel.setIdentifier(getIdentifier());
        } catch (SrcException ex) {
        }
        return nel;
    }
    
    /**
     * Debug version.
     */
    @Override
    public String toString() {
        // An element with no identifier prints as RichSeqElement[nullID].
        StringBuilder sb = new StringBuilder();
        sb.append("RichSeqElement[");
        org.mellavio.modules.biocore.sequences.Identifier id = getIdentifier();
        sb.append(id != null ? id.toString() : "nullID");
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Initialize entity bindings from the given element and copy its sequence.
     *
     * @param el element to create from.
     * @throws SrcException on failure.
     */
    @Override
    protected void createFromModel(org.mellavio.modules.seqformat.source.Element el) throws SrcException {
        super.createFromModel(el);
        // The superclass state is copied first; the sequence passed here is the result of
        // RichSequenceFactory.cloneSequence, not the other element's sequence object.
        setSequence(RichSequenceFactory.cloneSequence( ((RichSeqElement)el).getSequence()));
    }

    
    
    /**
     * Replaces this implementation with a new element when deserialized.
     */
    public Object readResolve() {
        // Passes this deserialized implementation to the new RichSeqElement, so readers get an
        // element rather than the bare implementation.
        return new RichSeqElement(this, null);
    }
    
    /**
     * Store the alphabet name and the sequence string in serialized state.
     *
     * @param out is stream that is already open
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // Only the alphabet name and the symbols are written; notes, features, identifier and the
        // other fields copied by setSequence are not kept across serialization.
        out.writeObject(getSequence().getAlphabet().getName());
        out.writeObject(getSequence().seqString());
    }

    /**
     * Reads the alphabet name and the sequence string that writeObject wrote into a new binding.
     *
     * @param in is stream that is already open
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        String alphabet = (String) in.readObject();
        String seq = (String) in.readObject();
        // The field is transient and was not restored by default reading, so a fresh binding is
        // made before the symbols are put back.
        binding = new RichSequenceImpl(this);
        try {
            // The name is resolved through AlphabetManager and must name a FiniteAlphabet; its
            // "token" tokenization parses the stored string, and a BioException becomes an
            // InvalidObjectException that keeps the cause.
            binding.restoreSymbolList(new SimpleSymbolList(((FiniteAlphabet) AlphabetManager
                    .alphabetForName(alphabet)).getTokenization("token"), seq));
        } catch (BioException ex) {
            throw (InvalidObjectException) new InvalidObjectException(
                    "Cannot read the sequence back").initCause(ex);
        }
    }
    
}
