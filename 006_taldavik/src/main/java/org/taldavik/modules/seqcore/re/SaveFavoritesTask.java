/*
 * Saves the enzymes of the chooser's selection pane as the content of the one FileList selected in
 * the tree pane, replacing that list's leaves and writing the enzymes, sorted by name, to its
 * file. It stops with no change unless exactly one node is selected and its lookup yields a
 * FileList.
 */
package org.taldavik.modules.seqcore.re;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

final class SaveFavoritesTask implements Runnable {

    final REChooserTopComponent owner;

    SaveFavoritesTask(final REChooserTopComponent component) {
        owner = component;
    }

    public final void run() {

        // builds a list of enzymes to save

        REContainer model = owner.selectionPane.getModel();
        java.util.Collection allEnzymes = model.getAllLeafContainers();

        ExplorerManager manager = owner.treePane.getExplorerManager();
        Node[] result = manager.getSelectedNodes();

        if (result.length != 1) {
            return;
        }

        REContainer target = (REContainer)result[0].getLookup().
                lookup(REContainer.class);

        if (target == null) {
            return;
        }

        if (!(target instanceof REList.FileList)) {
            return;
        }

        // addRemove removes before it adds, so enzymes present in both the old and new content
        // stay in the list.
        java.util.Collection remove = target.getAllLeafContainers();
        ((REList)target).addRemove(allEnzymes, remove);

        String fileName = ((REList.FileList)target).getFileName();

        // Sorting by name also drops an enzyme whose name is already present, and leaves that are
        // not REItem are left out of the file.
        TreeSet toSave = new TreeSet(new Comparator() {

            public final boolean equals(Object obj) {
                return true;
            }

            public final int compare(Object o1, Object o2) {
                return ((RestrictionEnzyme)o1).getName().compareTo(
                        ((RestrictionEnzyme)o2).getName());
            }

        });
        
        for (Iterator iterator = allEnzymes.iterator(); iterator.hasNext(); ) {
            Object enzyme = iterator.next();
            if (enzyme instanceof REItem) {
                toSave.add(((REItem)enzyme).getRE());
            }
        }

        DefaultRestrictionManager.saveREtoFile(fileName, toSave);

    }
}
