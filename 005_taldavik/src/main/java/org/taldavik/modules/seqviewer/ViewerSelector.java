package org.taldavik.modules.seqviewer;

import java.util.EventListener;

/**
 * Viewer-aware selector.
 * Selector informs the listeners about its selection using SelectionChangeEvent.
 * The listeners recieves SelectionChangeEvent on selection and processes the
 * list of selected objects accordingly.
 */

public interface ViewerSelector {
    
    /**
     * The listener both receives change notifications and exposes the resulting selection. Callers
     * read getSelectedObjects after SelectionChanged has been delivered.
     */
    public interface Listener extends EventListener {
        
        /**
         * This method is invoked on selection change.
         * The received SelectionChangeEvent contains the selected objects.
         * @see getSelectedObjects
         */
        public void SelectionChanged(SelectionChangeEvent event);
        
        /**
         * Get the selected objects.
         * This function will be normally invoked after the listener has been informed
         * about selection change.
         */
        public Object[] getSelectedObjects();
    }
    
    
    public void addSelectionChangeListener(Listener listener);
    public void removeSelectionChangeListener(Listener listener);
}
