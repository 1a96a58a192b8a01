/*
 * Tree table view that draws grid lines, sizes each row to one line of label text, and exposes the
 * inner table's header.
 */
package org.taldavik.modules.seqcore.re;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;

import org.openide.explorer.view.TreeTableView;

/**
 * Fix API limitations of NB Platform here. Ignore access restrics of
 * org.openide.explorer.view.TreeTableView<br/>
 *
 */
public class RETableView extends TreeTableView {

    private static final long serialVersionUID = 200412281235000L;

    public RETableView() {
        super();
        treeTable.setShowHorizontalLines(true);
        treeTable.setShowVerticalLines(true);
        
        // Zero horizontal spacing lets adjacent cells touch, while the vertical spacing follows
        // the table's row margin.
        treeTable.setIntercellSpacing(new Dimension(0, treeTable.getRowMargin()));        
        // The row height is taken from a JLabel's preferred height, so it follows the current
        // look-and-feel font.
        JLabel label = new JLabel("A");
        double pixels = label.getPreferredSize().getHeight();
        treeTable.setRowHeight((int)pixels);
        this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Gives callers the header of the protected inner table.
     */
    public JTableHeader getTableHeader() {
        return treeTable.getTableHeader();
    }
}
