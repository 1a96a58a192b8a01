/*
 * Wraps a BioJava ChangeEvent in an EventObject, so DocumentSequenceListeners get the underlying
 * change along with the source that fired it.
 */
package org.taldavik.modules.seqviewer;

import java.util.EventObject;

import org.biojava.utils.ChangeEvent;

public class DocumentSequenceChangeEvent extends EventObject {
    
  private final ChangeEvent changeEvent;
  
  public DocumentSequenceChangeEvent(Object source,ChangeEvent changeEvent) {
    super(source);
    this.changeEvent=changeEvent;
  }
  
  public ChangeEvent getChangeEvent() {
    return changeEvent;
  }
    

}
