/*
 * Static helpers shared by the transfer code: choosing the clipboard, one shared drop listener,
 * flavor listing that opens multi-object transferables, drag cursors and icons, and lazily created
 * paste actions. getFlavors feeds both ComponentDropHandler's import check and
 * getVisualRepresentation, whose icon ComponentTransferHandler turns into a cursor with
 * makeCursor. Cached objects live in static fields that are created on first use with no locking.
 */
package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.JTextComponent;

import org.netbeans.editor.BaseKit;
import org.openide.text.CloneableEditor;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;
import org.openide.windows.TopComponent;

/**
 * Class contains utility methods for data transfer
 */
public class DataTransferUtil {

    /*Hidden constructor*/
    private DataTransferUtil() {}

    /**
     * Created on the first request and then handed to every caller.
     */
    private static DropTargetListener dropListener = null;
    
    /**
     * Returns the clipboard source.
     */
    public static Clipboard getClipboard() {
        Clipboard clip;
        // Prefers a Clipboard registered in the default Lookup over the system clipboard.
        clip = (Clipboard)Lookup.getDefault().lookup(Clipboard.class);
        // last chance, use AWT clipboard
        if(clip == null) clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        return clip;
    }
    
    /**
     * Returns one propriate drag listener.
     */
    public static DropTargetListener getDropTargetListener() {
        if(dropListener == null) dropListener = new ComponentDropHandler();
        return dropListener;
    }

    /**
     * Return flavors of the transferable including all multiflavors.
     */
    public static DataFlavor[] getFlavors(Transferable t) {
        // Put it into set first, so can't be duplicate flavors.
        Collection s = new HashSet(10);
        s.addAll(Arrays.asList(t.getTransferDataFlavors()));
        // Nested transferables are opened recursively, so every leaf of a multi-object contributes
        // its flavors. For example, two entries offering string and file flavors yield the outer
        // flavors plus those two, each once. A failure while reading nested data keeps only the
        // flavors gathered so far.
        if (t.isDataFlavorSupported(ExTransferable.multiFlavor)) {
            try {
                MultiTransferObject mto = (MultiTransferObject)t.getTransferData(ExTransferable.multiFlavor);
                for (int i = 0; i < mto.getCount(); i++) {
                    Transferable one = mto.getTransferableAt(i);
                    s.addAll(Arrays.asList(getFlavors(one)));
                }
            } catch (Exception e) {
            }
        }
        return (DataFlavor[])s.toArray(new DataFlavor[s.size()]);
    }
    
    /**
     * Makes corresponding cursor.
     */
    public static Cursor makeCursor(Image image, Component comp, int action) {
        // Maps the drag action first to a cursor name, then to an image. COPY_OR_MOVE is shown as
        // a move, and an unlisted action such as NONE gets the none image. Only copy and move
        // merge the drag image at the origin onto the arrow; link uses a plain image.
        Image cursimg = null;
        String name = "ACTION_NONE";
        int op = 0;
        switch(action) {
            case DnDConstants.ACTION_COPY:
            name = "ACTION_COPY";
            op = 1;
            break;
            case DnDConstants.ACTION_MOVE:
            case DnDConstants.ACTION_COPY_OR_MOVE:
            name = "ACTION_MOVE";
            op = 2;
            break;
            case DnDConstants.ACTION_LINK:
            name = "ACTION_LINK";
            op = 3;
            break;
        }
        switch (op) {
            case 1:
            cursimg = ImageUtilities.mergeImages(
            ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/arrowcopysingle.gif"),
            image, 0, 0);
            break;
            case 2:
            cursimg = ImageUtilities.mergeImages(
            ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/arrowmovesingle.gif"),
            image, 0, 0);
            break;
            case 3:
            cursimg = ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/cursorunknownsingle.gif");
            break;
            default:
            cursimg = ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/cursornone.gif");
            break;
        }
        return Utilities.createCustomCursor(comp, cursimg, name);
    }
    
    
    /**
     *@returns icon representing Transferable's content
     */
    public static Icon getVisualRepresentation(Transferable transferable) {
        // Uses the image of the highest-ranked VisualDataFlavor. Starting from the first rank
        // rather than 0 handles negatives: ranks -3 and -1 give -1. When ranks tie, the first in
        // the set-ordered array wins. Without visual flavors, a text flavor gives the cached text
        // image, then the multi-object flavor gives the multi image; otherwise null is returned
        // and the cursor stays unchanged.
        int max = 0;
        boolean fitted = false;
        DataFlavor[] flavors = getFlavors(transferable);
        for(int i = 0; i < flavors.length; i++) {
            if(flavors[i] instanceof VisualDataFlavor) {
                if(!fitted) {
                    max = ((VisualDataFlavor)flavors[i]).getRank();
                    fitted = true;
                } else {
                    int j;
                    if((j = ((VisualDataFlavor)flavors[i]).getRank()) > max) {
                        max = j;
                    }
                }
            }
        }
        if(fitted) {
            for(int i = 0; i < flavors.length; i++) {
                if(flavors[i] instanceof VisualDataFlavor && ((VisualDataFlavor)flavors[i]).getRank() == max)
                    return new ImageIcon(((VisualDataFlavor)flavors[i]).getVisualRepresentation());
            }
        }
        for(int i = 0; i < flavors.length; i++) {
            if(flavors[i].isFlavorTextType()) {
                if(textCursorImage == null) {
                    textCursorImage = ImageUtilities.loadImage("org/taldavik/modules/taldavik/resources/txtcursor.gif");
                }
                return new ImageIcon(textCursorImage);
            }
        }
        for(int i = 0; i < flavors.length; i++) {
            // Compared by identity, so only the library's own multiFlavor instance matches, not an
            // equal copy.
            if(flavors[i] == ExTransferable.multiFlavor) {
                if(multiCursorImage == null) {
                    multiCursorImage = ImageUtilities.loadImage("org/taldavik/modules/taldavik/resources/multicursor.gif");
                }
                return new ImageIcon(multiCursorImage);
            }
        }
        return null;
    }            
    
    //icon caching
    private static Image textCursorImage;
    /**
     * Loaded once by getVisualRepresentation and reused for every later multi-object drag.
     */
    private static Image multiCursorImage;
    
    /**
     * Accessor and convenient class for StringFlavor
     */
    public static class StringTransferable extends ExTransferable.Single {
        private String text = null;
        
        /** Creates new StringTransferable */
        public StringTransferable(String text) {
            // Registers the single string flavor this transferable offers; getData returns the
            // stored text unchanged, null included.
            super(DataFlavor.stringFlavor);
            this.text = text;
        }    
        
        protected Object getData() throws IOException, UnsupportedFlavorException {
            return text;
        }        
    }
    
    private static Action pasteTextAction;
    /**
     * Return default implementation of PasteAction.
     */
    public static Action getDefaultPasteTextAction() {
        // Created once and shared, so every caller gets the same action and label.
        if(pasteTextAction == null) {
            pasteTextAction = new SimplePasteTextAction();
            pasteTextAction.putValue(Action.NAME, NbBundle.getMessage(DataTransferUtil.class, "LBL_pasteasText"));
        }
        return pasteTextAction;
    }    
    
    static class SimplePasteTextAction extends BaseKit.PasteAction {
        public SimplePasteTextAction() {
            super(false);
        }
        
        public void actionPerformed(ActionEvent e, JTextComponent component) {
            super.actionPerformed(e, component);
        }
    }    

    public static String multiplepasteDisplayName() {
        return NbBundle.getMessage(DataTransferUtil.class, "LBL_multipastename");
    }

    static class MultiPasteAction extends AbstractAction {
        private MultiPasteAction(String name) {
            super(name);
        }
        
        public boolean isEnabled() {
            return true;
        }
        
        public void actionPerformed(ActionEvent e) {
        }
        
        /**
         * Answers the delegates key with the paste types or actions that the active window's
         * DataExchangeSupport offers for the clipboard contents; all other keys use the stored
         * values. The window itself is tried first, then the support in its lookup. Both branches
         * also require a CloneableEditor, and null results when neither matches or the clipboard
         * is empty.
         */
        public Object getValue(String key) {
             if ("delegates".equals(key)) {
                TopComponent.Registry r = TopComponent.getRegistry();
                TopComponent c = r.getActivated();
                DataExchangeSupport support;
                if(
                 c != null && c instanceof DataExchangeSupport 
                 && c instanceof CloneableEditor
                ) {
                    support = (DataExchangeSupport)c;
                    Transferable t = DataTransferUtil.getClipboard().getContents(this);
                    if(t != null) {
                        return support.getPasteTypesOrActions(t);
                    }
                }
                if (c != null
                     && (support = (DataExchangeSupport)c.getLookup().lookup(DataExchangeSupport.class)) != null
                     && support instanceof CloneableEditor
                ) {
                    Transferable t = DataTransferUtil.getClipboard().getContents(this);
                    if(t != null) {
                        return support.getPasteTypesOrActions(t);
                    }
                }
                return null;
            }
            return super.getValue(key);
        }
    }
    
    private static MultiPasteAction multiPasteAction;
    public static Action getMultiPasteAction() {
      // Built once with the bundle display name, so its label is fixed after the first call.
      if(multiPasteAction == null) {
          multiPasteAction = new MultiPasteAction(multiplepasteDisplayName());
      }
      return multiPasteAction;
    }
    
}
