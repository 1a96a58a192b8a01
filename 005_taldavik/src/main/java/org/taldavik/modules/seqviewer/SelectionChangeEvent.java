/*
 * Event holding a source and the selected objects; the array reference passed in is kept and
 * returned as it is, without copying.
 */
package org.taldavik.modules.seqviewer;

import java.util.EventObject;

public class SelectionChangeEvent extends EventObject{
 
    private Object[] selection;
 
    public SelectionChangeEvent(Object source, Object[] selection){
         
        super(source);
         
        this.selection = selection;
         
    }
     
    public Object[] getSelection(){
         
        return this.selection;
         
    }
     
}
