package org.taldavik.modules.seqfiles.editor;

import org.netbeans.editor.EditorUI;
import org.netbeans.editor.StatusBar;
import org.netbeans.modules.editor.NbEditorUI;

public class SeqEditorUI
extends NbEditorUI
{
    /**
     * Every call builds a new status bar whose only cell is the main one.
     */
    public StatusBar getStatusBar() {
        return new SeqStatusBar(this);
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
