package org.taldavik.modules.seqformat.model;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.nodes.Node;

/**
 * Implementation of rich source element.
 */
public class RichSrcElementImpl extends org.mellavio.modules.seqformat.model.SrcElementImpl implements org.taldavik.modules.seqformat.source.RichSrcElement.Impl {
    private transient RichSeqElementCollection elementCollection;
    private static final long serialVersionUID = 200607310947000L;
    
    /**
     * Constructor is called by the model to create a new entity.
     *
     * @param model that owns this entity, will not change
     */
    public RichSrcElementImpl(org.mellavio.modules.seqformat.model.DefaultSeqModel model) {
	   super (model);
    }
    
    
    /**
     * Return entity elements.
     *
     * <p>Advanced: The returned array must not contain <code>null</code>.</p>
     *
     * @return acctually any array - can even be empty array; but never <code>null</code>
     */
    public Element[] getElements() {
      // With no collection yet, the shared empty array is returned, so callers never get null.
      if(elementCollection == null) return RichSeqElementCollection.EMPTY;
      return elementCollection.getElements();
    }
    
    public SeqElement[] getAllSeqElements() {
        // This cast works because the collection builds RichSeqElement arrays, including EMPTY.
        return (SeqElement[])getElements();
    }
    
    /**
     * Utility method to convert element to sequence.
     */
    private static Sequence toSequence(SeqElement sel) {
        if(sel instanceof org.taldavik.modules.seqformat.source.RichSeqElement) {
           return ((org.taldavik.modules.seqformat.source.RichSeqElement)sel).getSequence();
        } else {
           org.mellavio.modules.biocore.sequences.SeqProvider sp = (org.mellavio.modules.biocore.sequences.SeqProvider)sel.getCookie(
               org.mellavio.modules.biocore.sequences.SeqProvider.class);
           if(sp != null) {
              // Only the first sequence of a provider is used; any others are ignored.
              return sp.getSequences()[0];
           }
        }
        return null;
    }
    
    /**
     * Warning: Performance issues!
     *
     * @return true is the sequence will fit into current container format
     */
    public boolean acceptSeqElement(SeqElement sel)  {
        Sequence seq = toSequence(sel);
        if(seq == null) return false;
        // The alphabet format is tested as a bit mask against the formats the container supports;
        // if they share any bit, the element fits.
        int modelformat = org.mellavio.modules.biocore.sequences.SeqType.getFormatFromAlphabet(seq.getAlphabet());
        org.mellavio.modules.biocore.sequences.SequenceCookie sc = (org.mellavio.modules.biocore.sequences.SequenceCookie)getCookie(
              org.mellavio.modules.biocore.sequences.SequenceCookie.class);
         // no sequence cookie
        if(sc == null) return false;
        int formats = sc.getSequenceFormat();
         // no format supported
        if(formats == 0) return false;
        // some format supported
        return ( (formats & modelformat) != 0 ? true : false);
    }
    
    /**
     * Change elements to contain given SeqElements.
     *
     * @throw IllegalArgumentException on bad mode
     *
     * @see ChangeEvent
     */
    public void changeSeqElements(SeqElement[] nels, int mode) throws SrcException{
       java.util.Collection acceptedArr = new java.util.ArrayList();
       for(int i = 0; i < nels.length; i++) {
           // mode 1 only takes elements that fit the container format
           if(mode == 1) {
               if(acceptSeqElement(nels[i]) == false) continue;
           }
           org.taldavik.modules.seqformat.source.RichSeqElement rsl = null;
           if(nels[i] instanceof org.taldavik.modules.seqformat.source.RichSeqElement) {
              rsl =  (org.taldavik.modules.seqformat.source.RichSeqElement)nels[i];
           } else {
              // A non-rich element is wrapped only when its sequence is a RichSequence; otherwise it is skipped.
              Sequence seq = toSequence(nels[i]);
              if(seq instanceof org.biojavax.bio.seq.RichSequence) {
                 rsl =  new org.taldavik.modules.seqformat.source.RichSeqElement((org.biojavax.bio.seq.RichSequence)seq);
              }
           }
           if(rsl != null) acceptedArr.add(rsl);
       }
       
       org.taldavik.modules.seqformat.source.RichSeqElement[] nels2 = 
          (org.taldavik.modules.seqformat.source.RichSeqElement[])acceptedArr.toArray(new org.taldavik.modules.seqformat.source.RichSeqElement[acceptedArr.size()]);
       Object secret = takeLock();
       ParserEnv penv = null;
       try {
           if(elementCollection == null) {
               // An absent collection is created only for mode -1 or a non-empty input; otherwise
               // there is nothing to change and the method returns early.
               if(mode == -1 || nels.length != 0) createElementCollection(); else return;
           }
           
           Node.Cookie cookie = getCookie(SrcCookie.Env.class);
           if(cookie == null || !(cookie instanceof ParserEnv)) {
               throw new IllegalStateException("Parsing environement not found");
           }
           penv = (ParserEnv)cookie;
           // Document updates are suspended while the members change and the commit runs, then
           // resumed in finally before the lock is released.
           penv.suspendDocumentChanges();
           
           elementCollection.changeMembers(nels2, mode);
           
           commit();
       } finally {
           if(penv != null) penv.resumeDocumentChanges();
           releaseLock(secret);
       }
     }

    @Override
    public RichSeqElement[] getAllRichSeqElements() {
        Element[] el  = getElements();
        RichSeqElement[] rel = new RichSeqElement[el.length];
        for (int i = 0; i < el.length; i++) {
            rel[i] = (RichSeqElement)el[i];
        }
        return rel;
    }
    
    @Override
    public RichSeqElement getSeqElement(Identifier id) {
        if(elementCollection == null) return null;
        RichSeqElementCollection elc = elementCollection;
        Element[] el  = elc.getElements();
        for (int i = 0; i < el.length; i++) {
            RichSeqElement rel = (RichSeqElement)el[i];
            // The first element with an equal identifier is returned; an element with a null
            // identifier would throw here.
            if(rel.getIdentifier().equals(id)) return rel;
        }
        return null;
    }
    
    
    /**
     * Realize that the entity was just created and shall appear
      * in the model.
     */
    @Override
    public void notifyCreate() {
        // Child elements are told of the creation before the entity itself.
        if(elementCollection != null) {
          Element[] el  = elementCollection.getElements();
          for (int i = 0; i < el.length; i++) {
              ElementImpl reli =  (ElementImpl)el[i].getCookie(ElementImpl.class);
              reli.notifyCreate();
           }
        }
        super.notifyCreate();
    }
    
    /**
     * Realize that the entity was just removed from the model.
     */
    @Override
    public void notifyRemove() {
        // Child elements are told of the removal before the entity itself.
        if(elementCollection != null) {
          Element[] el  = elementCollection.getElements();
          for (int i = 0; i < el.length; i++) {
              ElementImpl reli = elementCollection.getElementImpl(el[i]);
              reli.notifyRemove();
          }
        }
        super.notifyRemove();
    }
    
    
    /** Changes the content of entity in one collection.
    *
    * @param prop property name to change
    * @param arr of Syntax elements to modify
    * @param indexes which elements modify
    * @param numarr to assign to the elements
    */
    public void updateMembers(String prop, Element[] arr, int[] indexes, int[] numarr) {
      if(! prop.equals("seqelement")) {
         throw  new IllegalArgumentException("Unsupported property: " + prop);
      }
      if(elementCollection == null) {
        // Updating with no elements does not create an empty collection.
        if(arr.length == 0) {
            return;
        }
        createElementCollection();
      }
      elementCollection.updateMembers(arr, numarr);
    }
    
    private void createElementCollection() {
       elementCollection = new RichSeqElementCollection(
               ((org.mellavio.modules.seqformat.model.Binding.Source)getRawBinding()).getSeqElementContainer(),
               getModelImpl(), this);
    }
    
}
