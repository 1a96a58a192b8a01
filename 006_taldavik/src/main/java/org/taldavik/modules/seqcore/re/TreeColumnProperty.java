/*
 * Column property for a TreeTableView that carries only column metadata and has no value of its
 * own.
 */
package org.taldavik.modules.seqcore.re;

import org.openide.nodes.PropertySupport;

/**
 * Read-only column property of a tree table view.
 */
final class TreeColumnProperty<T> extends PropertySupport.ReadOnly<T> {

    public int columnIndex;

    public TreeColumnProperty(boolean sheetColumn, String name, Class<T> type, String displayName, String description, boolean readable, int columnIndex) {
        super(name, type, displayName, description);
        this.columnIndex = columnIndex;
        // TreeTableView reads these keys to show the description as the column tooltip, mark the
        // tree column, and make the column sortable.
        setValue("ColumnDescriptionTTV", description);
        setValue("TreeColumnTTV", Boolean.TRUE);
        setValue("ComparableColumnTTV", Boolean.TRUE);
    }

    public final T getValue() {
        // Always null; the column's cell values are not supplied through this property.
        return null;
    }
}
