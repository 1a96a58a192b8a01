package org.taldavik.modules.seqfiles.editor;

import org.netbeans.editor.EditorUI;
import org.netbeans.editor.StatusBar;
import org.netbeans.modules.editor.NbEditorUI;

public class SeqEditorUI
extends NbEditorUI
{
    private StatusBar seqStatusBar;

    /**
     * The first call builds the status bar whose only cell is the main one; later calls return the same one.
     */
    public StatusBar getStatusBar() {
        if (seqStatusBar == null) {
            seqStatusBar = new SeqStatusBar(this);
        }
        return seqStatusBar;
    }
    
    // INNER CLASS
    
    public class SeqStatusBar extends StatusBar {
        public SeqStatusBar(EditorUI ui) {
            super(ui);
        }
        
        /**
         * Only CELL_MAIN is added, so none of the other default status bar cells appear.
         */
        protected void initPanel() {
            addCell(CELL_MAIN, null);
        }
        
       
    }
    
    // END INNER CLASS
 
}
