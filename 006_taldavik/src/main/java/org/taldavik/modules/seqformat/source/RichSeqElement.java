package org.taldavik.modules.seqformat.source;

import java.io.IOException;
import java.util.Iterator;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.RankedDocRef;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Represents a rich element in a seq source.
 */
public class RichSeqElement extends SeqElement {
  static final long serialVersionUID =200607310421000L;

  private transient SeqModifier modifier;

  /**
   * Element-level provider that always exposes exactly one sequence, this element's own.
   */
  private transient SeqProvider provider = new SeqProvider.ElementLevel() {
    @Override
    public final Sequence[] getSequences() {
      return new Sequence[] { RichSeqElement.this.getSequence() };
    }
  };

  //******************************************** Constructor & Initializers ***
  /**
   * Constructs a new rich SeqElement without a sequence.
   */
  public RichSeqElement() {
    this(new Memory(), null);
  }

  /**
   * Constructs a new rich SeqElement from a given sequence.
   * 
   * @param seq The sequence of the SeqElement.
   */
  public RichSeqElement(RichSequence seq) {
    this(new Memory(seq), null);
  }

  /**
   * Constructs a new rich SeqElement from an implementation and a source.
   *
   * @param impl A rich SeqElement implementation.
   * @param source A source.
   */
  public RichSeqElement(Impl impl, SrcElement source) {
    super(impl, source);
  }

  //******************************************************* Cookie getters ***
  @Override
  @SuppressWarnings("unchecked")
  public <T extends Node.Cookie> T getCookie(Class<T> type) {
    if (SeqProvider.class == type) {
      return type.cast(provider);
    } else if (SeqModifier.class == type) {
      if (modifier == null) {
        modifier = new SeqModifier() {
          @Override
          public final boolean canModify(int fmt) {
            // In-memory and unbacked elements are never modifiable.
            if (impl == null || impl instanceof Element.Memory) {
              return false;
            }

            Alphabet alpha = getSequence().getAlphabet();
            // fmt is a bit mask; modification is allowed when it shares any bit with the format of
            // the sequence's alphabet.
            if ((fmt & SeqType.getFormatFromAlphabet(alpha)) != 0) {
              return true;
            }

            return false;
          }

          @Override
          public final void ModifySequences(final Transformer cmd) {
            final SrcEditSupport.ExceptionalRunnable task = new SrcEditSupport.ExceptionalRunnable() {
              @Override
              @SuppressWarnings(value="rawtypes")
              public final void run() throws SrcException {

                org.biojava.bio.seq.Sequence[] from =
                        new org.biojava.bio.seq.Sequence[] {
                  getSequence()
                };

                org.biojava.bio.seq.Sequence[] to;
                try {
                  // A transform failure is only reported in the status line and leaves the
                  // sequence unchanged.
                  to = cmd.Transform(from);
                } catch (BioException e) {
                  Dialogs.notifyStatus(
                          NbBundle.getMessage(RichSeqElement.class, "ERR_modifier"));
                  return;
                }

                // Check if something has really changed.
                if (getSequence() == to[0]) {
                  return;
                }

                RichSequence seq;
                if (to[0] instanceof RichSequence) {
                  seq = (RichSequence) to[0];
                } else {
                  // Plain results are wrapped as rich sequences before storing.
                  seq = RichSequence.Tools.enrich(to[0]);
                }

                try {
                  setSequence(seq);
                } catch (SrcException e) {
                  Dialogs.notifyStatus(
                          NbBundle.getMessage(RichSeqElement.class, "ERR_modifier"));
                }
              }
            };

            final Runnable posted = new Runnable() {
              @Override
              public final void run() {
                try {
                  SrcEditSupport.invokeAtomicAsUser(RichSeqElement.this, task);
                } catch (IOException e) {
                  Dialogs.notifyStatus(
                          NbBundle.getMessage(RichSeqElement.class, "ERR_modifier"));
                }
              }
            };

            // The edit runs on the processor, so ModifySequences returns before the change is
            // applied.
            Processor.get().post(posted);
          }
        };
      }
      return type.cast(modifier);
    }

    return super.getCookie(type);
  }

  //******************************************************** Public Methods ***
  @Override
  public Object clone() {
    // The clone is an in-memory copy with no source attached.
    RichSeqElement newImpl = new RichSeqElement(
            new Memory(this),
            null);
    return newImpl;
  }

  /**
   * Returns the sequence.
   * 
   * @return The sequence.
   */
  public RichSequence getSequence() {
    return ((Impl) getSeqImpl()).getSequence();
  }

  /**
   * Sets a new sequence.
   *
   * @param seq A new sequence.
   */
  public void setSequence(RichSequence seq) throws SrcException {
    ((Impl) getSeqImpl()).setSequence(seq);
  }

  //**************************************************************************
  /**
   *  A simple in memory implementation for Rich SeqElement that uses a
   *  sequence.
   */
  public static class Memory extends SeqElement.Memory implements Impl {
    static final long serialVersionUID =200607310427000L;
    /**
     * The sequence is transient, so a deserialized Memory has a null sequence until one is set.
     */
    private transient RichSequence sequence;

    public Memory() {}

    /**
     *  Creates a new Rich Seq element in memory.
     *
     *  @param seq A sequence.
     */
    public Memory(RichSequence seq) {
      super(RichIdentifier.create(seq));
      sequence = seq;
    }

    public Memory(RichSeqElement rse) {
      super(rse);
      sequence = rse.getSequence();
    }

    /**
     *  Returns the stored sequence.

     *  @return The sequence as a rich sequence  object.
     */
    @Override
    public final RichSequence getSequence() {
      return sequence;
    }

    /**
     *  Sets the stored sequence.
     *
     *  @param rs The new rich sequence.
     */
    @Override
    public void setSequence(RichSequence rs) throws SrcException {
      RichSequence oldRs = sequence;
      sequence = rs;
      firePropertyChange("sequence", oldRs, rs);
    }

    /**
     * Sets a new id on the element. This method should be called from a
     * atomic block so that no other elements are created from the same
     * source when the method is running.
     * 
     * @param id A new id.
     */
    @Override
    public synchronized void setIdentifier(Identifier id) {
      assert sequence != null;
      // A new sequence object is built under the new identifier, because rich sequence identity is
      // fixed at construction.
      sequence = copyWithIdentifier(sequence, (RichIdentifier) id);
      super.setIdentifier(id);
    }

    /**
     * Deserialization yields a RichSeqElement that wraps this Memory rather than the Memory
     * itself.
     */
    public Object readResolve() {
      return new RichSeqElement(this, null);
    }

    private static RichSequence copyWithIdentifier(RichSequence seq,
            RichIdentifier id) {
      RichIdentifier seqID = RichIdentifier.create(seq);
      // A null or unchanged identifier returns the same sequence object.
      if (id == null || id.equals(seqID)) {
        return seq;
      }

      RichSequence ns = new SimpleRichSequence(id.getNamespace(),
            id.getName(),
            id.getAccession(),
            id.getVersion(),
            new SimpleSymbolList(seq),
            seq.getSeqVersion());
      
      // A veto stops the copying at that point, and the partly filled sequence is still returned.
      try {
        ns.setCircular(seq.getCircular());

        ns.setFeatureSet(seq.getFeatureSet());
        ns.setDescription(seq.getDescription());
        ns.setDivision(seq.getDivision());
        ns.setIdentifier(seq.getIdentifier());
        ns.setTaxon(seq.getTaxon());
        ns.setNoteSet(seq.getNoteSet());
        ns.setRankedCrossRefs(seq.getRankedCrossRefs());
        for (Iterator i = seq.getRankedDocRefs().iterator(); i.hasNext();) {
          ns.addRankedDocRef((RankedDocRef) i.next());
        }

        for (Iterator i = seq.getRelationships().iterator(); i.hasNext();) {
          ns.addRelationship((BioEntryRelationship) i.next());
        }

        for (Iterator i = seq.getComments().iterator(); i.hasNext();) {
          ns.addComment((Comment) i.next());
        }
      } catch (ChangeVetoException e) {
      }

      return ns;
    }
  }

  /**
   *  An interface for internal implementations.
   */
  public interface Impl extends SeqElement.Impl {
    static final long serialVersionUID =200607310422000L;

    /**
     *  Returns the stored sequence in the element.
     *
     *  @return The stored sequence.
     */
    public RichSequence getSequence();

    /**
     *  Sets the stored sequence in the element.
     *
     *  @param rs The new sequence.
     */
    public void setSequence(RichSequence rs) throws SrcException;
  }
}
