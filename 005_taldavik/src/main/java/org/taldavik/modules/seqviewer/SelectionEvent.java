/*
 * Event that carries only its source, with no selection data.
 */
package org.taldavik.modules.seqviewer;

import java.util.EventObject;

public class SelectionEvent extends EventObject{
     
    public SelectionEvent(Object source){
         
        super(source);
         
    }
     
}
