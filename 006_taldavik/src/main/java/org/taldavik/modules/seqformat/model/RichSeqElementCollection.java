package org.taldavik.modules.seqformat.model;

import java.util.Arrays;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * All sequences.
 */
final class RichSeqElementCollection extends org.mellavio.modules.seqformat.model.ObjectCollection implements org.mellavio.modules.seqformat.model.Positioner.Acceptor {

    static final RichSeqElement[] EMPTY = new RichSeqElement[] {
    };
    
    public RichSeqElementCollection(org.mellavio.modules.seqformat.model.Binding.Container binding, org.mellavio.modules.seqformat.model.ElementCreator creator, 
           org.mellavio.modules.seqformat.model.ElementEvents evp) {
        super(binding, creator, evp, "seqelement");
    }

    protected final org.mellavio.modules.seqformat.model.ElementImpl createElement(Element el) {
          // The element is cast through Object because Element and SrcElement are not directly
          // convertible here.
          return creator.createSeqElement((SrcElement) (Object) el);
    }
    
     /**
     * Creates an empty array required for the entity.
     */
    protected final Element[] createEmpty(int length) {
      // Zero-length requests share the single EMPTY instance, so callers must never write into the
      // result.
      if(length == 0) return EMPTY;
      return new RichSeqElement[length];
    }

    
    
    /**
     * Returns an array of the same length as the given one, filled with
     * the last marked element, or with Positioner.FIRST if none is marked.
     *
     * @param el elements to position
     *
     * @return position for each given element
     */
    public final Element[] findPositions(Element[] el) {
        Element[] ret = new Element[el.length];
        // If no element is marked, every position is FIRST; if several are marked, the last marked
        // one wins.
        Element elm = org.mellavio.modules.seqformat.model.Positioner.FIRST;
        Element[] parr = getElements();
        for (int i = 0; i < parr.length; i++) {
            if(parr[i].isMarked()) {
               elm = parr[i];
            }
        }
        Arrays.fill(ret, elm);
        return ret;
    }
    
    /**
     * Returns false by default UI really can not insert sequences
     * anywhere.
     *
     * @param e sequence after which we try to insert
     * @return false.
     */
    public final boolean canInsertAfter(Element e) {
        // Always false, so nothing can be inserted after a given sequence.
        return false;
    }
    
}
