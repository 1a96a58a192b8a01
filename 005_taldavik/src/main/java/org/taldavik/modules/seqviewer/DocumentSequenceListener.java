package org.taldavik.modules.seqviewer;

import java.util.EventListener;

/**
 * A class that wants to be notified of changes to a document's
 * sequence should implement this interface so it can be registered
 * as a listener.
 */
public interface DocumentSequenceListener extends EventListener {
  
  /**
   * Called whenever a change occurs to the document's sequence.
   *
   * @param ev the change event describing the change
   **/
  public void sequenceChange(DocumentSequenceChangeEvent ev);
  
}
