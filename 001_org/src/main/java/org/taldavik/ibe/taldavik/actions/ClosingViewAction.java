/*
 * Swing action that keeps the DataObject passed to its constructor and hands it back through
 * getSeqDataObject.
 */
package org.taldavik.ibe.taldavik.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.loaders.DataObject;

public class ClosingViewAction extends AbstractAction {
    /**
     * Fixed at construction; the constructor stores whatever it is given, null included.
     */
    private final DataObject seqobj;
    
    /**
     * Creates a new instance of ClosingViewAction
     */
    public ClosingViewAction(DataObject seqobj) {
        this.seqobj = seqobj;
    }
    
    public DataObject getSeqDataObject() {
        return seqobj;
    }

    public void actionPerformed(ActionEvent e) {        
    }
}
