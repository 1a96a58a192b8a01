/*
 * Swing TransferHandler that runs drag-and-drop and clipboard exchange through a
 * DataExchangeSupport, handing an import to the delegate handler only when the support declines
 * it. Each export begins in createTransferable, which records the selection and arms removal;
 * exportDone removes the source only after a MOVE and always ends the drag on the support. Mouse
 * drags go through one static gesture recognizer, whose DragHandler finds the nearest ancestor
 * handler of this class, sets the cursor and calls exportDone when the drop ends. Drops onto the
 * recorded selection are refused.
 */
package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ComponentTransferHandler extends TransferHandler implements ActiveComponentDrag {
    private TransferHandler delegator;
    private DataExchangeSupport support;
    /**
     * Armed by createTransferable and cleared after a MOVE removal, a failed creation or a drop
     * into the selection, so only exports started here can delete the source.
     */
    private boolean shouldRemove;
    
    /**
     * One recognizer for all instances, created on the first mouse drag. Its listener finds the
     * handler from the dragged component.
     */
    private static EditorDragGestureRecognizer gestureRecognizer = null;
    
    private static Logger err = Logger.getLogger(ComponentTransferHandler.class.getName());
    
    public ComponentTransferHandler(DataExchangeSupport support, TransferHandler delegator) {
        this.delegator = delegator;
        this.support = support;
    }
    
    /**
     * The allowed action is the support's source actions intersected with the requested one; for
     * example, source COPY_OR_MOVE (3) with requested MOVE (2) gives 2. A non-mouse event or a
     * headless environment forces NONE, and the export then closes at once through exportDone.
     */
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        int c_action = getSourceActions(comp);
        int g_action = (c_action & action);
        if(!(e instanceof MouseEvent)) g_action = TransferHandler.NONE;
        if(g_action != TransferHandler.NONE && !GraphicsEnvironment.isHeadless()) {
            if(gestureRecognizer == null)
                gestureRecognizer = new EditorDragGestureRecognizer(new DragHandler());
            gestureRecognizer.gestured(comp, (MouseEvent)e, c_action, g_action);
        } else {
            exportDone(comp, null, TransferHandler.NONE);
        }
    }
    
    /**
     * A MOVE reported here lets exportDone remove the recorded selection, which gives cut
     * behaviour. If the clipboard is unavailable, the export is closed with NONE before the
     * exception is rethrown.
     */
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
        int c_action = getSourceActions(comp);
        int g_action = (c_action & action);
        if(g_action != TransferHandler.NONE) {
            Transferable transferable = createTransferable(comp);
            if(transferable != null) {
                try {
                    clip.setContents(transferable, null);
                    exportDone(comp, transferable, g_action);
                    return;
                } catch (IllegalStateException ise) {
                    exportDone(comp, transferable, TransferHandler.NONE);
                    throw ise;
                }
            }
        }
        exportDone(comp, null, TransferHandler.NONE);
    }
    
    /**
     * For a paste, getDropLocation throws and the point stays null. A drop into the recorded
     * selection returns false and clears shouldRemove, so the exportDone that follows keeps the
     * source. The delegate gets the data only when the support returns false.
     */
    public boolean importData(TransferHandler.TransferSupport ts) {
        if(ts.getComponent() instanceof JComponent) {
            JComponent comp = (JComponent)ts.getComponent();
            Transferable data = ts.getTransferable();
            Point dropPoint = null;
            try {
                dropPoint = ts.getDropLocation().getDropPoint();
            } catch (IllegalStateException ise) {}
            if(support.isDropInSelection(comp, dropPoint)) {
                shouldRemove = false;
                return false;
            }            
            boolean imported = support.importData(comp, dropPoint, data);
            if(!imported) {
                return delegator.importData(comp, data);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    public boolean canImport(TransferHandler.TransferSupport ts) {
        if(ts.getComponent() instanceof JComponent) {
            Point dropPoint = ts.getDropLocation().getDropPoint();
            return support.canImport((JComponent)ts.getComponent(), dropPoint, ts.getDataFlavors());
        } else {
            return false;
        }
    }
    
    public int getSourceActions(JComponent comp) {
        return support.getSourceActions(comp);
    }
    
    public Icon getVisualRepresentation(Transferable tr) {
        return DataTransferUtil.getVisualRepresentation(tr);
    }
    
    /**
     * Called on every export path, so the support always forgets the recorded selection. Only an
     * export started here that ends as MOVE removes the source.
     */
    protected void exportDone(JComponent comp, Transferable tr, int action) {
        if(shouldRemove && action == MOVE) {
            support.removeDrag();
            shouldRemove = false;
        }
        support.terminateDrag();
    }
    
    /**
     * Recording first lets isDropInSelection reject drops onto the dragged selection. The
     * transferable is always requested as ACTION_COPY. On IOException the recording is undone and
     * null is returned, which callers treat as no export.
     */
    protected Transferable createTransferable(JComponent comp) {
        support.recordDrag();
        shouldRemove = true;
        try {
            Transferable tr = support.createTransferable(DnDConstants.ACTION_COPY);
            return tr;
        } catch (IOException ioe) {
            shouldRemove = false;
            support.terminateDrag();
        }
        return null;
    }
    
    public DataExchangeSupport handleSupport() {
        return support;
    }
    
    /**
     * One instance serves the shared recognizer. Between dragGestureRecognized and dragDropEnd it
     * keeps only the current transferable and the dragged component's autoscroll flag.
     */
    final static class DragHandler implements DragGestureListener, DragSourceListener {
        private boolean autoscrolls;
        private transient Transferable transferable;
        
        private DragHandler() {
        }
        
        /**
         * Checks the component itself, then each JComponent parent; a child without a handler
         * inside a panel that has one yields the panel's handler. Returns null when a
         * non-JComponent parent ends the chain.
         */
        private static ComponentTransferHandler findHandler(JComponent pane) {
            JComponent comp = pane;
            while(comp != null) {
                TransferHandler th = comp.getTransferHandler();
                if(th instanceof ComponentTransferHandler)
                    return (ComponentTransferHandler)th;
                Container cont = comp.getParent();
                if(cont instanceof JComponent) comp = (JComponent)cont;
                else comp = null;
            }
            return null;
        }
        
        /**
         * Autoscrolling is off during the drag and is restored in dragDropEnd, or at once if
         * startDrag throws. When there is no handler, no transferable or a failed start,
         * exportDone gets NONE so the support ends the drag.
         */
        public final void dragGestureRecognized(DragGestureEvent e1) {
            ComponentTransferHandler th;
            JComponent pane = (JComponent)e1.getComponent();
            if((th = findHandler(pane)) != null)
                transferable = th.createTransferable(pane);
            if(transferable != null) {
                autoscrolls = pane.getAutoscrolls();
                pane.setAutoscrolls(false);
                try {
                    e1.startDrag(null, transferable, this);
                    return;
                } catch (RuntimeException e) {
                    pane.setAutoscrolls(autoscrolls);
                }
            }
            if(th != null) th.exportDone(pane, transferable, TransferHandler.NONE);
        }
        
        /**
         * An ImageIcon gives its image directly, while any other icon is painted into a new
         * four-byte ABGR image of its size. Without an icon the cursor stays as it was.
         */
        public final void dragEnter(DragSourceDragEvent e1) {
            ComponentTransferHandler th;
            JComponent pane = (JComponent)e1.getDragSourceContext().getComponent();
            if((th = findHandler(pane)) != null) {
                Image image = null;
                Icon icon = th.getVisualRepresentation(transferable);
                if(icon != null) {
                    if(icon instanceof ImageIcon) {
                        image = ((ImageIcon)icon).getImage();
                    } else {
                        image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                        icon.paintIcon(pane, image.getGraphics(), 0, 0);
                    }
                }
                if(image != null) {
                    Cursor cursor = DataTransferUtil.makeCursor(image, pane, e1.getDropAction());
                    e1.getDragSourceContext().setCursor(cursor);
                }
            }
        }
        
        public final void dragOver(DragSourceDragEvent e) {
        }
        
        public final void dragExit(DragSourceEvent e1) {
            e1.getDragSourceContext().setCursor(null);
        }
        
        /**
         * Only a successful drop passes its action on, so a failed drop never removes the source.
         * The transferable is then released for the next gesture.
         */
        public final void dragDropEnd(DragSourceDropEvent e1) {
            DragSourceContext context = e1.getDragSourceContext();
            JComponent pane = (JComponent)context.getComponent();
            ComponentTransferHandler th;
            if(e1.getDropSuccess()) {
                if((th = findHandler(pane)) != null)
                    th.exportDone(pane, context.getTransferable(), e1.getDropAction());
            } else {
                if((th = findHandler(pane)) != null)
                    th.exportDone(pane, context.getTransferable(), TransferHandler.NONE);
            }
            pane.setAutoscrolls(autoscrolls);
            transferable = null;
        }
        
        public final void dropActionChanged(DragSourceDragEvent e1) {
            dragEnter(e1);
        }
        
    }
    
    static class EditorDragGestureRecognizer extends DragGestureRecognizer {
        EditorDragGestureRecognizer(DragGestureListener dgl) {
            super(DragSource.getDefaultDragSource(), null, TransferHandler.NONE, dgl);
        }
        
        /**
         * Resets the component and source actions on each call, since one recognizer serves every
         * component, then fires at the event's point.
         */
        void gestured(JComponent c, MouseEvent e, int srcActions, int action) {
            setComponent(c);
            setSourceActions(srcActions);
            appendEvent(e);
            fireDragGestureRecognized(action, ((MouseEvent)e).getPoint());
        }
        
        protected void registerListeners() {
            // no listening to register, will be controlled from outside
        }
        
        protected void unregisterListeners() {
            // no listening to unregister, will be controlled from outside
        }
    }
}
