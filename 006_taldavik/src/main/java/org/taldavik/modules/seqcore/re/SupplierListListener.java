/*
 * Listens for "supplier_list" changes and rebuilds the chooser's enzyme lists.
 */
package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

final class SupplierListListener implements PropertyChangeListener {

    final REChooserTopComponent.LoadEnzymeListsTask owner;

    SupplierListListener(REChooserTopComponent.LoadEnzymeListsTask _owner) {
        owner = _owner;
    }

    public final void propertyChange(PropertyChangeEvent e) {
        if ("supplier_list".equals(e.getPropertyName())) {
            // Deferred with invokeLater, so the rebuild runs on the Swing event thread whatever
            // thread fired the event.
            SwingUtilities.invokeLater(new Runnable() {

                public final void run() {
                    // owner.owner is the component held by the loading task; false is passed
                    // through to buildEnzymeLists.
                    REChooserTopComponent.buildEnzymeLists(owner.owner, false);
                }
            });
        }
    }
}
