package org.taldavik.modules.seqformat.source;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.nodes.Node;

/**
 * A rich source that can contain rich elements.
 */
public class RichSrcElement extends SrcElement {
  private static final long serialVersionUID = 200607310514000L;

  private transient SeqModifier modifier;

  private SeqProvider provider = new SeqProvider.ElementLevel() {
    @Override
    public final Sequence[] getSequences() {
      // One sequence per element, in the order the implementation returns the elements.
      RichSeqElement[] elements = getAllRichSeqElements();
      Sequence[] sequences = new Sequence[elements.length];
      for (int i = 0; i < sequences.length; i++) {
        sequences[i] = elements[i].getSequence();
      }
      return sequences;
    }
  };

  //******************************************** Constructor & Initializers ***
  /**
   * Creates a rich source.
   *
   * @param impl The implementation.
   */
  public RichSrcElement(Impl impl) {
    super(impl);
  }

  //******************************************************* Cookie getters ***
  @SuppressWarnings("unchecked")
  @Override
  public <T extends Node.Cookie> T getCookie(Class<T> type) {
    if (SeqProvider.class == type) {
      return type.cast(provider);
    } else if (SeqModifier.class == type) {
      // This modifier never allows modifications.
      if (modifier == null) {
        // Source-level modification is never offered; transform commands passed here are silently
        // dropped.
        modifier = new SeqModifier() {
          @Override
          public final boolean canModify(int fmt) {
            return false;
          }

          @Override
          public final void ModifySequences(Transformer cmd) {
          }
        };
      }
      return type.cast(modifier);
    }

    return super.getCookie(type);
  }

  /**
   * Finds the RichSeqElement with the given ID.
   *
   * @param id The ID of the element to find.
   * @return The RichSeqElement.
   */
  public RichSeqElement getSeqElement(Identifier id) {
    return ((Impl) getSourceImpl()).getSeqElement(id);
  }

  /**
   * Returns all Rich seq elements.

   * @return The elements.
   */
  public RichSeqElement[] getAllRichSeqElements() {
    return ((Impl) getSourceImpl()).getAllRichSeqElements();
  }

  //**************************************************************************
  /**
   * The implementation interface.
   */
  public interface Impl extends SrcElement.Impl {
    static final long serialVersionUID =200607310515000L;

    /**
     * Retrieves the sequence with the given ID.
     *
     * @param id The ID.
     * @return The sequence.
     */
    public RichSeqElement getSeqElement(Identifier id);

    /**
     * Retrieves all the sequences.
     *
     * @return The array containing all the RichSeqElements.
     */
    public RichSeqElement[] getAllRichSeqElements();
  }
}
