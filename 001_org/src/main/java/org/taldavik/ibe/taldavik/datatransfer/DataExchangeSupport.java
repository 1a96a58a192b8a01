package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;

import org.openide.util.datatransfer.ExTransferable;

/**
 * Contract between an editable view and the drag, drop and clipboard machinery.
 */
public interface DataExchangeSupport {
  /**
   * Flavor under which a SupportTransferable hands over the support object itself.
   */
  public static DataFlavor transfer = new DataFlavor("application/x-java-serialized-object; class=org.taldavik.ibe.taldavik.datatransfer.DataExchangeSupport",
  "DataExchangeSupport");
  
  /**
   *@param t is the transferable which could be used
   *@return a list of paste types which can be done in active view (using action or paste types)
   */
  public Object[] getPasteTypesOrActions(Transferable t);
  
  /**
   * Tests whether it is possible to copy into the clipboard.
   */
  public boolean canCopy();

  /**
   * Copies selection into the clipboard.
   * @return the transferable that will be put into the clipbard
   */
  public Transferable clipboardCopy() throws IOException;

    /**
   * Test whether it is possible to cut into the clipboard.
   */
  public boolean canCut();
  
  /**
   * Cuts selection into the clipboard. The implementation should
   * delete the selection after the operation if it wants to support
   * cut to be actually performed. Note the caller of this
   * method won't do anything after this method returns.
   * @return the transferable that will be put into the clipbard
   */
  public Transferable clipboardCut() throws IOException;
  
  /**
   * Which action are used in case of dragging from this support.
   */
  public int getSourceActions(JComponent comp);
  
  /**
   * Create a transferable that will be sent to the asker.
   * @return an Object, which should implement somehow Transferable
   */  
  public Transferable createTransferable(int action) throws IOException;
  
  /**
   *@param flavors indicates which content is in Transferable
   *@param dropPoint where the drop was done
   *@param comp is the component, which asks for the decision
   *@return weather the flavors are appropriate for drop in active component
   */
  public boolean canImport(JComponent comp, Point dropPoint, DataFlavor[] flavors);
  
  /**
   *@param transferable is the transferable of it will be taken the data
   *@param dropPoint where the drop was done
   *@param comp is the component, which asks for the decision
   *@return weather the import operation was successful
   */ 
  public boolean importData(JComponent comp, Point dropPoint, Transferable transferable);
  
  /**
   * Remembers current selection and makes appropriate steps
   * whether it is possible to drop into the selection.
   */
  public void recordDrag();
  
  /**
   * Tests whether the point is in the selection or not.
   */
  public boolean isDropInSelection(JComponent comp, Point point);
  
  /** remove dragged component */
  public void removeDrag() ;

  /**
   * Forgets previous selection.
   */
  public void terminateDrag();

    /**
     * The transferable which is transported.
     */
    public static class SupportTransferable extends ExTransferable.Single {
        /**
         * getData returns this support object itself under the transfer flavor.
         */
        private DataExchangeSupport support;
        
        public SupportTransferable(DataExchangeSupport support) {
            super(transfer);
            this.support = support;
        }
        
        protected Object getData() throws IOException, UnsupportedFlavorException {
            return support;
        }
    }
}
