/*
 * Drop target listener that decides, on drag enter, drag over and action change, whether the
 * component under the cursor accepts the drag. It asks the component's TransferHandler. When that
 * handler also exposes a DataExchangeSupport, the support judges the drop point and all flavors,
 * including those nested in multi-object transferables. Otherwise the plain Swing canImport check
 * is used. The drag is accepted with the user's current action only when import is possible and
 * that action includes copy, move or link.
 */
package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.Serializable;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ComponentDropHandler implements DropTargetListener, Serializable {
    public static final int NONE = DnDConstants.ACTION_NONE;
    public static final int COPY = DnDConstants.ACTION_COPY;
    public static final int MOVE = DnDConstants.ACTION_MOVE;
    public static final int COPY_OR_MOVE = DnDConstants.ACTION_COPY_OR_MOVE;
    
    private static Logger err = Logger.getLogger(ComponentDropHandler.class.getName());
    
    /**
     * Assumes the drop target component is a JComponent, since the cast fails otherwise. A null
     * handler leaves canImport false, so the drag is rejected.
     */
    private void updateDropAction(DropTargetDragEvent evt) {
        JComponent comp = (JComponent)evt.getDropTargetContext().getComponent();
        TransferHandler orh = comp.getTransferHandler();
        boolean canImport = false;
        if(orh instanceof ActiveComponentDrag) {
            ActiveComponentDrag drag = (ActiveComponentDrag)orh;
            DataExchangeSupport sup = drag.handleSupport();            
            DataFlavor[] flavors = DataTransferUtil.getFlavors(evt.getTransferable());
            canImport = sup.canImport(comp, evt.getLocation(), flavors);
        } else {
            if(orh != null) {
                canImport = orh.canImport(comp, evt.getCurrentDataFlavors());
            }
        }
        
        int act = evt.getDropAction();
        // Example: ACTION_NONE (0) masks to 0 and is rejected even when import is possible, while
        // ACTION_COPY (1) masks to 1 and is accepted.
        if(canImport && (act & (COPY_OR_MOVE | DnDConstants.ACTION_LINK)) != 0) {
            evt.acceptDrag(act);
        } else {
            evt.rejectDrag();
        }
    }
    
    public void dragEnter(DropTargetDragEvent evt) {
        updateDropAction(evt);
    }
    
    public void dragOver(final DropTargetDragEvent evt) {
        updateDropAction(evt);
    }
    
    public void dropActionChanged(DropTargetDragEvent evt) {
        updateDropAction(evt);
    }
    
    public void dragExit(DropTargetEvent dte) {
    }
    
    public void drop(final DropTargetDropEvent evt) {
    }
}
