/*
 * Implements one FASTA record, holding its symbol list beside the identifier kept by
 * SeqElementImpl. A name or symbol change compares with the current value and stops if nothing
 * differs. Otherwise it builds an event, lets vetoable listeners check it, changes the binding and
 * then fires the event; an element still in the created state only stores the value. Serialization
 * writes the identifier, alphabet name and symbol text, and readResolve puts a FastaSeqElement
 * around the result.
 */
package org.taldavik.modules.fasta.model;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.BioException;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.srcgen.FastaSeqBinding;

public class FastaSeqElementImpl extends SeqElementImpl implements FastaSeqElement.Impl {

    private static final long serialVersionUID = 200702270831000L;
    /**
     * Null until setSymbols first runs; once the element has left the created state, CheckSymbols
     * calls methods on it, so it must be set by then.
     */
    private FastaSymbolList sym;

    public FastaSeqElementImpl(DefaultFastaModel model) {
        super(model);
    }


    public FastaSymbolList getSymbols() {
        return sym;
    }

    /**
     * The lock is released in the finally block, so it is freed even when a veto or a binding
     * failure throws SrcException and commit is skipped.
     */
    public void setSymbols(FastaSymbolList sym) throws SrcException {
        Object l = takeLock();
        try {
            CheckSymbols(sym);
            commit();
        }
        finally {
            releaseLock(l);
        }
    }

    protected void CheckName(Identifier newSeqName) throws SrcException {
        //if is created ignore the other test
        if (isCreated() == false) {
            // Both identifiers are cast to RichIdentifier, so any other Identifier here throws
            // ClassCastException.
            RichIdentifier oldRichName = (RichIdentifier) getIdentifier();
            RichIdentifier newRichName = (RichIdentifier) newSeqName;

            //Checks the new _name is different to old _name. It is the same ignore it
            //Name + descriptions + identifier
            boolean isdifferent = false;
            // Description and identifier strings are checked only when name and identifier already
            // compare equal. A null on one side and a value on the other counts as different, for
            // example old description null and new "x". If nothing differs, no event is sent.
            if (getIdentifier().getName().compareTo(newSeqName.getName()) == 0 && oldRichName.equals(newSeqName)) {
                String oldDesc;
                String newDesc;
                oldDesc = oldRichName.getDescription();
                newDesc = newRichName.getDescription();
                if (oldDesc == null && newDesc != null) {
                    isdifferent = true;
                } else {
                    if (oldDesc != null && newDesc == null) {
                        isdifferent = true;
                    } else {
                        if (oldDesc != null && newDesc != null && oldDesc.equals(newDesc) == false) {
                            isdifferent = true;
                        }
                    }
                }

                if (isdifferent == false) {
                    String oldIdent;
                    String newIdent;
                    oldIdent = oldRichName.getIdentifier();
                    newIdent = newRichName.getIdentifier();
                    if (oldIdent == null && newIdent != null) {
                        isdifferent = true;
                    } else {
                        if (oldIdent != null && newIdent == null) {
                            isdifferent = true;
                        } else {
                            if (oldIdent != null && newIdent != null && oldIdent.equals(newIdent) == false) {
                                isdifferent = true;
                            }
                        }
                    }
                }

                if (isdifferent == false) {
                    return;
                }
            }

            // The vetoable check runs before the binding changes, and the same event is fired only
            // after changeName returns.
            PropertyChangeEvent pce = new PropertyChangeEvent(getElement(), "seqname", oldRichName, newSeqName);
            checkVetoablePropertyChange(pce);

            changeName(newSeqName);

            fireOwnPropertyChange(pce);
        } else {
            changeName(newSeqName);
        }
    }

    protected void CheckSymbols(FastaSymbolList sym) throws SrcException {
        if (isCreated() == false) {
            // Equal lists with equal alphabets, or with both alphabets null, are a no-op that also
            // leaves this.sym untouched.
            if (this.sym.equals(sym) && (this.sym.getAlphabet() != null && this.sym.getAlphabet().equals(sym.getAlphabet()) || this.sym.getAlphabet() == null && sym.getAlphabet() == null)) {
                return;
            }

            // Describes the change as one edit replacing every old symbol from position 1; an old
            // list of 10 symbols gives Edit(1, 10, sym).
            ChangeEvent change = new ChangeEvent(this, SymbolList.EDIT, new Edit(1, this.sym.length(), sym));
            PropertyChangeEvent pce = new PropertyChangeEvent(getElement(), "sequence", null, change);
            checkVetoablePropertyChange(pce);

            changeSeq(sym);

            fireOwnPropertyChange(pce);
        }

        this.sym = sym;
    }

    /**
     * Helper method to change the symbols through the binding.
     */
    protected void changeSeq(FastaSymbolList seq) throws SrcException {
        // this.sym still holds the previous list here, because CheckSymbols assigns the field only
        // after this method returns. On failure that list is pushed back through the binding
        // before the exception is rethrown.
        FastaSymbolList old = this.sym;
        try {
            ((FastaSeqBinding) getSeqBinding()).changeSymbols(seq);
        } catch (SrcException ex) {
            ((FastaSeqBinding) getSeqBinding()).changeSymbols(old);
            throw ex;
        }
    }

    protected Element cloneSelf() {
        FastaSeqElement clone = new FastaSeqElement();
        try {
            clone.setIdentifier(getIdentifier());
            // A SrcException from either setter is dropped, and the clone is returned with
            // whatever values were set before it.
            clone.setSymbols(getSymbols());
        } catch (SrcException ex) { /* ignore */ }
        return clone;
    }

    public String toString() {
        StringBuffer toRet = new StringBuffer();
        toRet.append("FastaSeqElement[");
        toRet.append(getIdentifier().toString());
        toRet.append("]");
        return toRet.toString();
    }

    protected void createFromModel(org.mellavio.modules.seqformat.source.Element seqElement) throws SrcException {
        // The superclass copies the shared properties first; the source element must be a
        // FastaSeqElement for its symbols to be read.
        super.createFromModel(seqElement);
        setSymbols(((FastaSeqElement) seqElement).getSymbols());
    }

    public Object readResolve() {
        // A deserialized implementation is handed out only inside a new FastaSeqElement.
        return new FastaSeqElement(this, null);
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Only these three objects go to the stream, with no default fields. The symbols and their
        // alphabet must not be null.
        s.writeObject(getIdentifier());
        s.writeObject(getSymbols().getAlphabet().getName());
        s.writeObject(getSymbols().seqString());
    }

    /**
     * Reads what writeObject wrote, in its order. The identifier is already back with the
     * superclass's fields, so its second copy is skipped; the symbols are parsed from the text.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.readObject();
        String alphabet = (String) s.readObject();
        String seq = (String) s.readObject();
        try {
            // The alphabet is looked up by the stored name and must be finite, and its "token"
            // tokenization parses the whole text. A BioException becomes an InvalidObjectException
            // with the original as its cause.
            sym = new FastaSymbolList(((FiniteAlphabet) AlphabetManager.alphabetForName(alphabet))
                    .getTokenization("token"), seq.toCharArray(), 0, seq.length());
        } catch (BioException ex) {
            throw (InvalidObjectException) new InvalidObjectException(
                    "Cannot read the symbols back").initCause(ex);
        }
    }


}
